/*
 * Inbox top bar with Edit/Done text buttons, a new-message icon, a settings icon and a title,
 * styled from the toolbar.inbox_toolbar section of the session theme JSON, with icon files loaded
 * from the theme directory. A private isEditing flag drives edit mode: Edit enters it, and Done or
 * a host call to performEditDoneClick leaves it. Each change notifies the
 * OnInboxToolbarClickListener first and then runs updateUI, which cross-fades the two buttons.
 * Repeated taps in the same mode are ignored by the flag check, and a new cross-fade cancels any
 * unfinished one held in viewAnimator.
 */
package com.sms.mms.message.messenger.s9theme.xtheme.custom;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;
import com.sms.mms.message.messenger.s9theme.xtheme.ContextSessionData;
import com.sms.mms.message.messenger.s9theme.xtheme.R;
import com.sms.mms.message.messenger.s9theme.xtheme.ultility.Ultility;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class MyInboxToolbar extends FrameLayout {
    private View rootView;

    private FrameLayout fl_content_container;
    private TextView tv_edit;
    private ImageView imv_new_message;
    private TextView tv_edit_done;
    private ImageView imv_setting;
    private TextView tv_title;
    private View divider;
    /**
     * Receives toolbar_background.png from the theme folder when the theme uses a toolbar
     * background.
     */
    private ImageView imv_overlay;
    /**
     * The running Edit/Done cross-fade, or null once its second half has stopped.
     */
    ViewAnimator viewAnimator;

    public MyInboxToolbar(@NonNull Context context) {
        super(context);
        initView();
    }

    public MyInboxToolbar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MyInboxToolbar(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        removeAllViews();
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.inbox_custom_layout, MyInboxToolbar.this, true);
        // The returned root is this toolbar, so this listener consumes every touch on it that no
        // child handles, and taps on empty toolbar space never reach the parent; the buttons still
        // get their own clicks first.
        rootView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        fl_content_container = (FrameLayout) rootView.findViewById(R.id.fl_content_container);
        tv_edit = (TextView) rootView.findViewById(R.id.tv_edit);
        imv_new_message = (ImageView) rootView.findViewById(R.id.imv_new_message);
        tv_edit_done = (TextView) rootView.findViewById(R.id.tv_edit_done);
        imv_setting = (ImageView) rootView.findViewById(R.id.imv_setting);
        tv_title = (TextView) rootView.findViewById(R.id.tv_title);
        divider = rootView.findViewById(R.id.divider);
        imv_overlay = (ImageView) rootView.findViewById(R.id.imv_overlay);

        tv_edit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Ultility.log("tv_edit clicked");
                // Already in edit mode: ignore
                if (isEditing) {
                    return;
                }
                // The flag is set before the listener and updateUI run, so updateUI fades Edit out
                // and Done in.
                isEditing = true;
                if (onInboxToolbarClickListener != null) {
                    onInboxToolbarClickListener.onEditClick();
                }

                updateUI();
            }
        });

        tv_edit_done.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares one exit path with hosts that end edit mode from code.
                performEditDoneClick();
            }
        });

        imv_new_message.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onInboxToolbarClickListener != null) {
                    onInboxToolbarClickListener.onNewMessageClick();
                }
            }
        });

        imv_setting.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onInboxToolbarClickListener != null) {
                    onInboxToolbarClickListener.onSettingClick();
                }

            }
        });

        JSONObject jObject = null;
        // A missing key throws JSONException and skips every later styling step, leaving the
        // layout defaults for those views.
        try {
            jObject = ContextSessionData.getInstance().jsonThemeFile.getJSONObject("toolbar").getJSONObject("inbox_toolbar");
            String theme_path = ContextSessionData.getInstance().theme_path;
            tv_edit.setTextColor(Color.parseColor(jObject.getString("tv_edit_color")));
            tv_edit_done.setTextColor(Color.parseColor(jObject.getString("tv_edit_done_color")));
            // Icon paths are theme_path joined directly to the JSON file name with no separator
            // added, so theme_path must end with its own separator.
            Glide.with(getContext()).load(Uri.fromFile(new File(theme_path + jObject.getString("imv_setting_icon")))).into(imv_setting);
            Glide.with(getContext()).load(Uri.fromFile(new File(theme_path + jObject.getString("imv_new_message_icon")))).into(imv_new_message);
            tv_title.setTextColor(Color.parseColor(jObject.getString("tv_title_color")));

            // When the theme supplies a toolbar background image, the container colour is made
            // transparent and the image is loaded into imv_overlay below; otherwise the JSON
            // background_color is used.
            if(!ContextSessionData.getInstance().usedToolbarBackground()){
                fl_content_container.setBackgroundColor(Color.parseColor(jObject.getString("background_color")));
            }else{
                fl_content_container.setBackgroundColor(Color.TRANSPARENT);
            }

            if(ContextSessionData.getInstance().usedToolbarBackground()){
                Glide.with(getContext()).load(Uri.fromFile(new File(theme_path + "toolbar_background.png"))).into(imv_overlay);
            }

            // When a main background is in use the divider is hidden instead of coloured.
            if(!ContextSessionData.getInstance().usedMainBackground()){
                divider.setBackgroundColor(Color.parseColor(jObject.getString("divider_background_color")));
            }else{
                divider.setVisibility(View.GONE);
            }



        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * True between an Edit tap and the matching Done; both handlers check it so that repeats do
     * nothing.
     */
    private boolean isEditing = false;

    /**
     * Public so a host can leave edit mode without a tap. It does nothing unless editing;
     * otherwise it clears the flag, calls onFinishEditClick, then cross-fades back to Edit.
     */
    public void performEditDoneClick() {
        Ultility.log("tv_edit_done clicked");
        if (!isEditing) {
            return;
        }
        isEditing = false;
        if (onInboxToolbarClickListener != null) {
            onInboxToolbarClickListener.onFinishEditClick();
        }

        updateUI();
    }

    /**
     * Picks the direction from isEditing at call time. Each branch fades the visible button from
     * alpha 1 to 0 over 300 ms and sets it GONE, then fades the other from 0 to 1 over 300 ms, so
     * one full switch takes about 600 ms.
     */
    private void updateUI() {
        Ultility.log("k vao day");
        // Cancelling the previous chain first keeps a quick Edit-then-Done from leaving two chains
        // working on the same two views.
        if (viewAnimator != null) {
            viewAnimator.cancel();
            viewAnimator = null;
        }

        if (isEditing) {
            viewAnimator = ViewAnimator
                    .animate(tv_edit)
                    .alpha(1, 0)
                    .onStart(new AnimationListener.Start() {
                        @Override
                        public void onStart() {
                            // Made visible at the start so the fade-out is seen even if the button
                            // was GONE.
                            tv_edit.setVisibility(VISIBLE);
                        }
                    }).onStop(new AnimationListener.Stop() {
                        @Override
                        public void onStop() {
                            tv_edit.setVisibility(GONE);
                        }
                    })
                    .duration(300)
                    .thenAnimate(tv_edit_done)
                    .alpha(0, 1)
                    .duration(300)
                    .onStart(new AnimationListener.Start() {
                        @Override
                        public void onStart() {
                            tv_edit_done.setVisibility(VISIBLE);
                        }
                    }).onStop(new AnimationListener.Stop() {
                        @Override
                        public void onStop() {
                            // Releases the finished chain, so the next updateUI has nothing to
                            // cancel.
                            viewAnimator = null;
                        }
                    })
                    .start();
        } else {
            // Mirror of the branch above: Done fades out and is removed, then Edit fades in.
            viewAnimator = ViewAnimator
                    .animate(tv_edit_done)
                    .alpha(1, 0)
                    .onStart(new AnimationListener.Start() {
                        @Override
                        public void onStart() {
                            tv_edit_done.setVisibility(VISIBLE);
                        }
                    }).onStop(new AnimationListener.Stop() {
                        @Override
                        public void onStop() {
                            tv_edit_done.setVisibility(GONE);
                        }
                    })
                    .duration(300)
                    .thenAnimate(tv_edit)
                    .alpha(0, 1)
                    .duration(300)
                    .onStart(new AnimationListener.Start() {
                        @Override
                        public void onStart() {
                            tv_edit.setVisibility(VISIBLE);
                        }
                    }).onStop(new AnimationListener.Stop() {
                        @Override
                        public void onStop() {
                            viewAnimator = null;
                        }
                    })
                    .start();
        }
        Ultility.log("updateUI + " + isEditing);
    }


    /**
     * Optional, since every call site checks for null; without a listener, Edit and Done still
     * switch modes and the two icons do nothing.
     */
    private OnInboxToolbarClickListener onInboxToolbarClickListener;

    public void setOnInboxToolbarClickListener(OnInboxToolbarClickListener onInboxToolbarClickListener) {
        this.onInboxToolbarClickListener = onInboxToolbarClickListener;
    }

    /**
     * onEditClick and onFinishEditClick fire only on real mode changes, before the cross-fade
     * starts; the other two fire on every tap.
     */
    public interface OnInboxToolbarClickListener {
        void onEditClick();

        void onFinishEditClick();

        void onNewMessageClick();

        void onSettingClick();
    }
}
