/*
 * Shows a preview of a web link (image, title and description) that LinkPreviewTask fetches in the
 * background for a URL. makePreview starts the task, and the task's listener callbacks switch
 * between the spinner and the content views, load the image with Glide and report success or
 * failure to an optional callback. The running task is held in previewAsyncTask, and a new request
 * or detaching from the window cancels it. completeUrl keeps the last URL that loaded
 * successfully, which lets a repeat request skip the fetch.
 */
package com.sms.mms.message.messenger.s9theme.xtheme.custom.message_item;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.sms.mms.message.messenger.s9theme.xtheme.R;
import com.sms.mms.message.messenger.s9theme.xtheme.ultility.Ultility;

import es.costular.androidurlpreview.LinkListener;
import es.costular.androidurlpreview.LinkPreviewTask;
import es.costular.androidurlpreview.Web;

public class PreviewLinkView extends FrameLayout{
    private ProgressBar loading;
    private ImageView preview_image;
    private TextView preview_title, preview_description;
    private FrameLayout fl_content_container;

    /**
     * The pending fetch, or null when none is held; it is cleared after a successful load and on
     * detach.
     */
    private AsyncTask<Void, Void, Web> previewAsyncTask;
    /**
     * Starts empty, so a real URL never matches it on the first call; it is compared with the
     * requested URL in makePreview.
     */
    private String completeUrl = "";

    public PreviewLinkView(@NonNull Context context) {
        super(context);
        initView();
    }

    public PreviewLinkView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public PreviewLinkView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Every constructor calls this, so the view fields are set before any other method runs;
     * attachToRoot is true, so the returned view is this FrameLayout and the lookups search its
     * inflated children.
     */
    private void initView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.preview_link_layout,this,true);
        loading = (ProgressBar) view.findViewById(R.id.loading);
        preview_image = (ImageView) view.findViewById(R.id.preview_image);
        preview_title = (TextView) view.findViewById(R.id.preview_title);
        preview_description = (TextView) view.findViewById(R.id.preview_description);
        fl_content_container = (FrameLayout) view.findViewById(R.id.fl_content_container);
    }

    /**
     * color must be a string Color.parseColor accepts, such as "#RRGGBB", or it throws
     * IllegalArgumentException; only the two text views are tinted.
     */
    public void setColor(String color) {
        preview_title.setTextColor(Color.parseColor(color));
        preview_description.setTextColor(Color.parseColor(color));
    }

    public void makePreview(final String url, final OnPreviewLoadCompleteCallback onPreviewLoadCompleteCallback) {
        // completeUrl is set only after a successful load, so a repeat call for a URL already
        // shown does nothing, while a URL that failed is fetched again. Another URL replaces the
        // shown preview, so it is no longer complete.
        if (completeUrl.equals(url))
            return;
        completeUrl = "";

        // Cancels the earlier fetch so only the newest URL's task is kept; cancel(true) also asks
        // AsyncTask to interrupt its worker thread.
        if (previewAsyncTask!=null) {
            previewAsyncTask.cancel(true);
            previewAsyncTask = null;
        }

        previewAsyncTask = new LinkPreviewTask(new LinkListener() {
            @Override
            public void onWebLoading() {
                Ultility.log("onWebLoading ..");
                // Shows only the spinner while fetching; fl_content_container is not touched here,
                // so after an earlier error it stays hidden until onWebLoaded shows it.
                try {
                    loading.setVisibility(VISIBLE);
                    preview_image.setVisibility(GONE);
                    preview_description.setVisibility(GONE);
                    preview_title.setVisibility(GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onWebFinishedLoading() {
                Ultility.log("onWebFinishedLoading ..");
            }

            @Override
            public void onWebLoaded(Web web) {
                try {
                    completeUrl = url;
                    Ultility.log("onWebLoaded ..");
                    fl_content_container.setVisibility(VISIBLE);
                    loading.setVisibility(GONE);
                    preview_image.setVisibility(VISIBLE);
                    preview_description.setVisibility(VISIBLE);
                    preview_title.setVisibility(VISIBLE);
                    // Glide loads the image asynchronously, centre-cropped into preview_image.
                    Glide.with(getContext()).load(web.getImageURL()).centerCrop().into(preview_image);
                    // An empty title or description hides its TextView instead of leaving a blank
                    // line.
                    if (!web.getTitle().equals("")) {
                        preview_title.setText(web.getTitle());
                    } else {
                        preview_title.setVisibility(GONE);
                    }

                    if (!web.getDescription().equals("")) {
                        preview_description.setText(web.getDescription());
                    } else {
                        preview_description.setVisibility(GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Cleared so onDetachedFromWindow does not cancel a task that has already
                // finished.
                previewAsyncTask = null;
                // Reports true even when updating the views threw, because this call sits outside
                // the try block.
                if (onPreviewLoadCompleteCallback!=null) {
                    onPreviewLoadCompleteCallback.onPreviewCompleteListener(true);
                }
            }

            @Override
            public void onWebError(String s) {
                Ultility.log("onWebError");
                try {
                    // On error the whole content container is hidden along with the spinner and
                    // texts.
                    fl_content_container.setVisibility(GONE);
                    loading.setVisibility(GONE);
                    preview_description.setVisibility(GONE);
                    preview_title.setVisibility(GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (onPreviewLoadCompleteCallback!=null) {
                    onPreviewLoadCompleteCallback.onPreviewCompleteListener(false);
                }
            }
        }, url);
        previewAsyncTask.execute();
    }

    /**
     * success is true when called from onWebLoaded and false when called from onWebError.
     */
    public interface OnPreviewLoadCompleteCallback {
        void onPreviewCompleteListener(boolean success);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (previewAsyncTask!=null) {
            previewAsyncTask.cancel(true);
            previewAsyncTask = null;
        }
    }
}
