/*
 * Builds the message-detail toolbar: a back icon, an info icon and a sender title, styled from the
 * current theme and filled from one conversation. `initView` inflates the layout and applies
 * colors and icon images from the theme JSON held in `ContextSessionData`. `setData` stores the
 * conversation and builds the title text. Clicks go to an `OnMessageDetailClickCallback`
 * registered by the host, and the info click only fires after `setData` has run.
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
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.sms.mms.message.messenger.s9theme.xtheme.ContextSessionData;
import com.sms.mms.message.messenger.s9theme.xtheme.R;
import com.sms.mms.message.messenger.s9theme.xtheme.bean.ItemThreadMessage;
import com.sms.mms.message.messenger.s9theme.xtheme.ultility.Ultility;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class MyMessageDetailToolbar extends FrameLayout {
    private ImageView imv_back;
    private ImageView imv_info;
    private TextView tv_sender;
    private View rootView;
    private OnMessageDetailClickCallback onMessageDetailClickCallback;
    private FrameLayout fl_content_container;
    private ImageView imv_overlay;
    private View divider;
    /**
     * Set only by `setData`; while it is null, taps on the info icon are ignored.
     */
    private ItemThreadMessage smsEntity;

    public MyMessageDetailToolbar(@NonNull Context context) {
        super(context);
        this.initView();
    }

    public MyMessageDetailToolbar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.initView();
    }

    public MyMessageDetailToolbar(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initView();
    }

    private void initView() {
        // Clears any existing children so the inflated layout is the only content of this frame.
        removeAllViews();
        // With attachToRoot true, inflate returns this toolbar, so the lookups below search the
        // layout children just added to it.
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.message_detail_custom_layout, this, true);

        this.imv_back = (ImageView) rootView.findViewById(R.id.imv_back);
        this.imv_info = (ImageView) rootView.findViewById(R.id.imv_info);
        this.tv_sender = (TextView) rootView.findViewById(R.id.tv_sender);
        this.fl_content_container = (FrameLayout) rootView.findViewById(R.id.fl_content_container);
        this.divider = rootView.findViewById(R.id.divider);
        this.imv_overlay = (ImageView) rootView.findViewById(R.id.imv_overlay);

        imv_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onMessageDetailClickCallback != null) {
                    onMessageDetailClickCallback.onBackClick();
                }
            }
        });

        imv_info.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against a tap that arrives before `setData`, so the callback never gets a
                // null conversation.
                if (smsEntity == null) {
                    return;
                }

                if (onMessageDetailClickCallback != null) {
                    onMessageDetailClickCallback.onImvInfoClick(smsEntity);
                }
            }
        });

        JSONObject jsonMessageDetailFile = null;
        try {
            // Styling values come from the theme JSON under "toolbar" then
            // "message_detail_toolbar"; if either object is missing, the catch below runs and none
            // of the styling is applied.
            jsonMessageDetailFile = ContextSessionData.getInstance().jsonThemeFile.getJSONObject("toolbar").getJSONObject("message_detail_toolbar");

            String themePath = ContextSessionData.getInstance().theme_path;

            tv_sender.setTextColor(Color.parseColor(jsonMessageDetailFile.getString("tv_sender")));

            // The icon path is `theme_path` plus the file name from the JSON with no separator
            // added, so `theme_path` must already end with one.
            Glide.with(getContext())
                    .load(Uri.fromFile(new File(themePath + jsonMessageDetailFile.getString("imv_back_icon"))))
                    .into(imv_back);
            Glide.with(getContext())
                    .load(Uri.fromFile(new File(themePath + jsonMessageDetailFile.getString("imv_info_icon"))))
                    .into(imv_info);

            // When the theme supplies a toolbar image, the container is made transparent so that
            // the image loaded into `imv_overlay` below shows through; otherwise a flat JSON color
            // is used.
            if (ContextSessionData.getInstance().usedToolbarBackground() == false) {
                fl_content_container.setBackgroundColor(Color.parseColor(jsonMessageDetailFile.getString("background_color")));
            } else {
                fl_content_container.setBackgroundColor(Color.TRANSPARENT);
            }

            if (ContextSessionData.getInstance().usedToolbarBackground() == true) {
                Glide.with(getContext())
                        .load(Uri.fromFile(new File(themePath + "toolbar_background.png")))
                        .into(imv_overlay);
            }

            // With a main background in use, the divider is removed from layout rather than
            // colored.
            if (ContextSessionData.getInstance().usedMainBackground() == false) {
                divider.setBackgroundColor(Color.parseColor(jsonMessageDetailFile.getString("divider_background_color")));
            } else {
                divider.setVisibility(GONE);
            }
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    public void setOnMessageDetailClickCallback(OnMessageDetailClickCallback onMessageDetailClickCallback) {
        this.onMessageDetailClickCallback = onMessageDetailClickCallback;
    }

    /**
     * Requires `names` and `numbers` to be at least as long as `recipient_ids`, because each
     * recipient index is read from both arrays.
     */
    public void setData(ItemThreadMessage smsEntity) {
        this.smsEntity = smsEntity;
        String senderText = "";

        // For each recipient, a name is preferred, then a number, then a placeholder. With no
        // recipients, the title is left empty.
        if (smsEntity.recipient_ids.length == 1) {
            if (!smsEntity.names[0].equals("")) {
                senderText += smsEntity.names[0];
            } else if (!smsEntity.numbers[0].equals("")) {
                senderText += smsEntity.numbers[0];
            } else {
                senderText += "Anonymous";
            }
        } else if (smsEntity.recipient_ids.length > 1) {
            for (int i = 0; i < smsEntity.recipient_ids.length; i++) {
                if (!smsEntity.names[i].equals("")) {
                    // Recipients after the first are joined with " & ". For example, names {"Ann",
                    // ""} and numbers {"", "555"} give "Ann & 555".
                    senderText += i == 0 ? "" + smsEntity.names[i] : (" & " + smsEntity.names[i]);
                } else if (!smsEntity.numbers[i].equals("")) {
                    senderText += i == 0 ? "" + smsEntity.numbers[i] : (" & " + smsEntity.numbers[i]);
                } else {
                    // Placeholders are numbered from 1 by position. An unnamed third recipient
                    // with no number becomes "Anonymous3", while a lone recipient gets plain
                    // "Anonymous".
                    senderText += i == 0 ? ("Anonymous" + (i + 1)) : (" & Anonymous" + (i + 1));
                }
            }
        }

        tv_sender.setText(senderText);
        Ultility.log("senderText = " + senderText);
    }

    public interface OnMessageDetailClickCallback {
        void onBackClick();

        void onImvInfoClick(ItemThreadMessage smsEntity);
    }
}
