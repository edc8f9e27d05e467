/*
 * Bottom bar with Read and Delete actions for the inbox, inflated into this FrameLayout and
 * coloured from the toolbar.bottom_inbox_view section of the session theme JSON. Clicks are
 * forwarded to an OnBottomInboxClick listener set by the host. showView and hideView slide the bar
 * in and out along Y over 300 ms, sharing one viewAnimator so that a new slide cancels the running
 * one. The bar hides itself 500 ms after construction, and updateUI switches the labels and the
 * Delete enabled state from the count of selected ids.
 */
package com.sms.mms.message.messenger.s9theme.xtheme.custom;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;
import com.sms.mms.message.messenger.s9theme.xtheme.ContextSessionData;
import com.sms.mms.message.messenger.s9theme.xtheme.R;
import com.sms.mms.message.messenger.s9theme.xtheme.bean.ItemThreadMessage;
import com.sms.mms.message.messenger.s9theme.xtheme.ultility.Ultility;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BottomInboxView extends FrameLayout {

    TextView tv_read;
    TextView tv_delete;
    FrameLayout fl_container;
    View divider;
    View rootView;
    private OnBottomInboxClick onBottomInboxClick;
    /**
     * The current slide animation, kept so that showView and hideView can cancel it before
     * starting another.
     */
    ViewAnimator viewAnimator;

    public BottomInboxView(@NonNull Context context) {
        super(context);
        initView();
    }

    public BottomInboxView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    public BottomInboxView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {

        // With attachToRoot true the layout is added as a child of this view and the call returns
        // this view, so the findViewById calls below search the inflated children.
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.layout_bottom_inbox, BottomInboxView.this, true);
        tv_read = (TextView) rootView.findViewById(R.id.tv_read);
        tv_delete = (TextView) rootView.findViewById(R.id.tv_delete_all);
        fl_container = (FrameLayout) rootView.findViewById(R.id.fl_container);
        divider = rootView.findViewById(R.id.divider);

        tv_read.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, the tap is dropped.
                if (onBottomInboxClick != null) {
                    onBottomInboxClick.onReadClick();
                }
            }
        });
        tv_delete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Ultility.log("onDeleteClick");
                if (onBottomInboxClick != null) {
                    onBottomInboxClick.onDeleteClick();
                }
            }
        });

        // Hidden initially
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Running this later lets the view be laid out first, so getHeight gives a real
                // slide distance; during construction the height is still 0.
                hideView();
            }
        }, 500);


        JSONObject jObject = null;
        // A missing key throws JSONException, which skips every later colour setting and leaves
        // the layout defaults for those views.
        try {
            jObject = ContextSessionData.getInstance().jsonThemeFile.getJSONObject("toolbar").getJSONObject("bottom_inbox_view");
            tv_read.setTextColor(Color.parseColor(jObject.getString("tv_read_color")));
            tv_delete.setTextColor(Color.parseColor(jObject.getString("tv_delete_all_color")));
            fl_container.setBackgroundColor(Color.parseColor(jObject.getString("background_color")));
            divider.setBackgroundColor(Color.parseColor(jObject.getString("divider_background_color")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void showView() {
        // Cancel any slide still running so two animations never drive translationY at once.
        if (viewAnimator != null) {
            viewAnimator.cancel();
            viewAnimator = null;
        }
        // Slides from one full height below its resting place up to 0; visibility is set to
        // VISIBLE when the slide starts, because hideView leaves the bar GONE.
        viewAnimator = ViewAnimator.animate(BottomInboxView.this)
                .translationY(getHeight(), 0)
                .onStart(new AnimationListener.Start() {
                    @Override
                    public void onStart() {
                        setVisibility(VISIBLE);
                    }
                })
                .duration(300)
                .start();
    }

    public void hideView() {
        if (viewAnimator != null) {
            viewAnimator.cancel();
            viewAnimator = null;
        }
        // Slides down by its own height and sets GONE only when the slide stops, so the bar stays
        // visible while it moves out.
        viewAnimator = ViewAnimator.animate(BottomInboxView.this)
                .translationY(0, getHeight())
                .onStop(new AnimationListener.Stop() {
                    @Override
                    public void onStop() {
                        setVisibility(GONE);
                    }
                })
                .duration(300)
                .start();
    }


    /**
     * Only idDones decides the state; messages is not read. With no ids the left action reads
     * "Read All" and Delete turns grey (#cdcdcd) and disabled. With one or more ids it reads
     * "Read" and Delete turns #007aff and enabled. Both colours replace the theme colour set in
     * initView.
     */
    public void updateUI(ArrayList<ItemThreadMessage> messages, ArrayList<Long> idDones) {
        if (idDones.size() == 0) {
            tv_read.setText("Read All");
            tv_delete.setTextColor(Color.parseColor("#cdcdcd"));
            tv_delete.setEnabled(false);
        } else {
            tv_read.setText("Read");
            tv_delete.setTextColor(Color.parseColor("#007aff"));
            tv_delete.setEnabled(true);
        }
    }

    /**
     * Callbacks for the two buttons, called from their click listeners on the UI thread.
     */
    public interface OnBottomInboxClick {
        void onReadClick();

        void onDeleteClick();
    }

    public void setOnBottomInboxClick(OnBottomInboxClick onBottomInboxClick) {
        this.onBottomInboxClick = onBottomInboxClick;
    }
}
