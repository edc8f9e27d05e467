/*
 * Implements the "new message" screen as a panel that slides up over the main activity. It holds a
 * recipient chip field, a message box and a bottom panel that hosts one feature fragment at a
 * time: gallery, handwriting, delay, map, YouTube or emoji. Those fragments report back through
 * the four listener interfaces, and map and YouTube links arrive through EventBus. Together they
 * set shared state: an attached media Uri, an emoji asset path, handwriting points and a delay in
 * minutes. updateUI colours the send button from that state, and performSendSMS chooses one of
 * three routes: an immediate SMS, a delayed SMS handed to the activity's service, or an MMS sent
 * on a background task. The setup steps in onViewCreated run in a fixed order, and showView and
 * hideView animate the screen in and out.
 */
package com.sms.mms.message.messenger.s9theme.xtheme.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.ex.chips.BaseRecipientAdapter;
import com.android.ex.chips.RecipientEditTextView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;
import com.joooonho.SelectableRoundedImageView;
import com.klinker.android.send_message.ApnUtils;
import com.klinker.android.send_message.Message;
import com.klinker.android.send_message.Transaction;
import com.klinker.android.send_message.Utils;
import com.sms.mms.message.messenger.s9theme.xtheme.ContextSessionData;
import com.sms.mms.message.messenger.s9theme.xtheme.R;
import com.sms.mms.message.messenger.s9theme.xtheme.activity.MainActivity;
import com.sms.mms.message.messenger.s9theme.xtheme.custom.handwriting.MyHandWritingCanvas;
import com.sms.mms.message.messenger.s9theme.xtheme.custom.handwriting.PointPaint;
import com.sms.mms.message.messenger.s9theme.xtheme.fragment.base.BaseFragment;
import com.sms.mms.message.messenger.s9theme.xtheme.fragment.emoji.EmojiFragment;
import com.sms.mms.message.messenger.s9theme.xtheme.fragment.morefeature.MyDelayFragment;
import com.sms.mms.message.messenger.s9theme.xtheme.fragment.morefeature.MyGalleryFragment;
import com.sms.mms.message.messenger.s9theme.xtheme.fragment.morefeature.MyHandWritingFragment;
import com.sms.mms.message.messenger.s9theme.xtheme.smsUltils.SMSUltils;
import com.sms.mms.message.messenger.s9theme.xtheme.smsUltils.Settings;
import com.sms.mms.message.messenger.s9theme.xtheme.ultility.FileUltils;
import com.sms.mms.message.messenger.s9theme.xtheme.ultility.Ultility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the four callbacks so that each feature fragment placed in the bottom panel can pass
 * its result back to this fragment: a picked gallery item, a handwriting drawing, an emoji asset
 * path or a delay in minutes.
 */
public class NewSMSFragment extends BaseFragment implements MyGalleryFragment.OnSelectedListener, MyHandWritingFragment.SendHandWritingListener, EmojiFragment.OnEmojiClickCallback, MyDelayFragment.SetDelay {

    /**
     * Takes no arguments; all setup happens once the view exists, in onViewCreated.
     */
    public static NewSMSFragment newInstance() {
        return new NewSMSFragment();
    }
    /**
     * Default send_message settings used only by sendTransaction for immediate SMS. The MMS route
     * builds its own settings, with the MMSC, proxy and port, for every send.
     */
    private com.klinker.android.send_message.Settings sendSettings;
    /**
     * Created in initSMS and given the explicit sent-status broadcast in onViewCreated. It is used
     * by performSendSMS for SMS sent without a delay.
     */
    private Transaction sendTransaction;
    private View divider;
    private FrameLayout fl_content_container;
    private LinearLayout ll_message_input_bottom_view;
    /**
     * Non-null only while the slide-in or slide-out animation runs, and cleared in each
     * animation's stop callback. Both showView and hideView return early while it is set, so a
     * second call during a running animation starts no new animation.
     */
    private ViewAnimator viewAnimator;
    /**
     * Becomes true only when the slide-in animation ends, and false when the slide-out animation
     * ends. initData also sets it to false.
     */
    private boolean isShow;
    private LinearLayout ll_recipient;
    private TextView tv_new_message_title;
    private TextView tv_recipient_to;
    private LinearLayout ll_main_content_container;
    private TextView tv_cancel;
    private RecipientEditTextView edt_contact;
    private LinearLayout ll_plugin_container;
    private ImageView imv_camera;
    private ImageView imv_more_and_draw;
    private EditText edt_message_input;
    private ImageView imv_send_btn;
    private FrameLayout more_feature_view;
    private LinearLayout ll_bottom_view_container;
    private LinearLayout ll_more_feature_view_ultility_container;
    private RelativeLayout rlMmsImage;
    private SelectableRoundedImageView imvMMS;
    private ImageView imvCloseImMms;
    private RelativeLayout rlMmsPaint;
    private MyHandWritingCanvas handWritingCanvas;
    private ImageView imvCloseCanvas;
    /**
     * Media attached from the gallery, or the GIF generated from a handwriting drawing. When it is
     * non-null, performSendSMS takes the MMS route.
     */
    private Uri currentUri;
    /**
     * True while the MMS background task is running; set in sendMMS and cleared in onPostExecute.
     */
    public boolean isSendingMMS = false;
    private boolean isImage;
    private FrameLayout fl_toolbar;
    private LinearLayout ll_ultility_container;
    private RelativeLayout rlDelay;
    private TextView tv_time_set;
    /**
     * The app's own copy of the handwriting points from MyHandWritingFragment. When it is
     * non-null, the send is an MMS, and checkGenGIFandSendMMS first turns the points into a GIF.
     */
    private ArrayList<PointPaint> arrPointPaint;
    /**
     * The item last shown in the bottom panel. updateMoreFeature compares the new item with it so
     * that selecting the same item twice does not recreate the fragment. HIDE_WITH_SAVE returns
     * before this field is assigned, so closing the panel keeps the previous item for the next
     * time it opens.
     */
    private MORE_FEATURE_SELECTED_ITEM moreFeatureSelectedItem;

    private Settings mmsSettings;
    /**
     * Asset-relative path of the chosen emoji. sendMMS reads it from the AssetManager and attaches
     * it to the message as a bitmap.
     */
    private String currentEmoji;
    private ImageView imv_delay;
    private ImageView imv_map;
    private ImageView imv_youtube;
    private ImageView imv_emoji;
    private ImageView imv_hand_draw;

    // path
    private Uri imv_more_icon_path;
    /**
     * File Uris built from the theme folder plus a name taken from the theme JSON or a fixed file
     * name. updateMoreFeature swaps each plain icon for its "selected" variant.
     */
    private Uri imv_delay_icon_path;
    private Uri imv_delay_selected_icon_path;
    private Uri imv_camera_icon_path;
    private Uri imv_camera_selected_icon_path;
    private Uri imv_draw_icon_path;
    private Uri imv_draw_selected_icon_path;
    private Uri imv_send_btn_green_icon_path;
    private Uri imv_send_btn_brown_icon_path;
    private Uri ic_delay;
    private Uri ic_delay_selected;
    private Uri ic_emoji;
    private Uri ic_emoji_selected;
    private Uri ic_google_map;
    private Uri ic_google_map_selected;
    private Uri ic_youtube;
    private Uri ic_youtube_selected;
    private Uri ic_hand_draw;
    private Uri ic_hand_draw_selected;

    /**
     * Delay in minutes from MyDelayFragment. A value of 0 means send now; removeDelay resets it to
     * 0. onSetDelay accepts a delay only when nothing is attached.
     */
    private int currentDelay;

    /**
     * States of the bottom panel. NONE empties the panel container, HIDE_WITH_SAVE hides the panel
     * but keeps the last selection, and the other values each select one feature fragment.
     */
    public enum MORE_FEATURE_SELECTED_ITEM{
        CAMERA(1),
        HAND_WRITING(2),
        NONE(0),
        HIDE_WITH_SAVE(6),
        GOOGLE_MAP(3),
        YOUTUBE(4),
        EMOJI(5),
        DELAY(7);
        int id;
        MORE_FEATURE_SELECTED_ITEM(int id) {
            this.id = id;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stores the inflated layout in the rootView field inherited from BaseFragment; every init
        // step and animation reads that field.
        rootView = inflater.inflate(R.layout.fragment_new_message, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The order matters: initSMS creates sendTransaction, which the last statement here
        // configures; initView looks up the views before initEvent and initData use them;
        // doWithData moves the screen off-screen only after the theme has been applied.
        initSettings();
        initSMS();
        initView();
        initEvent();
        initData();
        doWithData();
        // Sent-status results of SMS sent through sendTransaction are delivered as this explicit
        // broadcast action.
        Intent intent = new Intent("com.sms.mms.message.messenger.s9theme.xtheme.sms_status");
        sendTransaction.setExplicitBroadcastForSentSms(intent);
    }

    private void initSettings(){
        // Loads the stored MMS settings. Below Lollipop, when no MMSC is stored, the default APNs
        // are loaded asynchronously.
        mmsSettings = Settings.get(getActivity());
        if (TextUtils.isEmpty(mmsSettings.getMmsc()) && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            initApns();
        }
    }

    private void initApns() {
        // When the APN setup finishes, the settings are loaded again with get(..., true). Until
        // then, mmsSettings keeps the values loaded before.
        ApnUtils.initDefaultApns(getActivity(), new ApnUtils.OnApnFinishedListener() {
            @Override
            public void onFinished() {
                mmsSettings = Settings.get(getActivity(), true);
            }
        });
    }

    private void initSMS(){
        // A fresh default settings object; the transaction below sends with it.
        sendSettings = new com.klinker.android.send_message.Settings();
        sendTransaction = new Transaction(getContext(), sendSettings);
    }

    private void initView(){
        divider = rootView.findViewById(R.id.divider);
        fl_content_container = (FrameLayout) rootView.findViewById(R.id.fl_content_container);
        ll_message_input_bottom_view = (LinearLayout) rootView.findViewById(R.id.ll_message_input_bottom_view);
        ll_recipient = (LinearLayout) rootView.findViewById(R.id.ll_recipient);
        tv_new_message_title = (TextView) rootView.findViewById(R.id.tv_new_message_title);
        tv_recipient_to = (TextView) rootView.findViewById(R.id.tv_recipient_to);
        ll_main_content_container = (LinearLayout) rootView.findViewById(R.id.ll_main_content_container);
        tv_cancel = (TextView) rootView.findViewById(R.id.tv_cancel);
        edt_contact = (RecipientEditTextView) rootView.findViewById(R.id.edt_contact);
        ll_plugin_container = (LinearLayout) rootView.findViewById(R.id.ll_plugin_container);
        imv_camera = (ImageView) rootView.findViewById(R.id.imv_camera);
        imv_more_and_draw = (ImageView) rootView.findViewById(R.id.imv_more_and_draw);
        edt_message_input = (EditText) rootView.findViewById(R.id.edt_message_input);
        imv_send_btn = (ImageView) rootView.findViewById(R.id.imv_send_btn);
        more_feature_view = (FrameLayout) rootView.findViewById(R.id.more_feature_view);
        ll_bottom_view_container = (LinearLayout) rootView.findViewById(R.id.ll_bottom_view_container);
        ll_more_feature_view_ultility_container = (LinearLayout) rootView.findViewById(R.id.ll_more_feature_view_ultility_container);

        rlMmsImage = (RelativeLayout) rootView.findViewById(R.id.rl_mms_image);
        imvMMS = (SelectableRoundedImageView) rootView.findViewById(R.id.imTabTextMms);
        imvCloseImMms = (ImageView) rootView.findViewById(R.id.imTabTextClose);

        rlMmsPaint = (RelativeLayout) rootView.findViewById(R.id.rl_mms_paint);
        handWritingCanvas = (MyHandWritingCanvas) rootView.findViewById(R.id.view_mms_paint);
        // The preview canvas only replays a finished drawing; turning touch off stops the user
        // from drawing on it.
        handWritingCanvas.setTouchActive(false);
        imvCloseCanvas = (ImageView) rootView.findViewById(R.id.imTabTextClosePaint);

        fl_toolbar = (FrameLayout) rootView.findViewById(R.id.fl_toolbar);

        ll_ultility_container = (LinearLayout) rootView.findViewById(R.id.ll_ultility_container);

        rlDelay = (RelativeLayout) rootView.findViewById(R.id.rl_mms_delay);
        tv_time_set = (TextView) rootView.findViewById(R.id.tv_time_delay);
        imv_delay = (ImageView) rootView.findViewById(R.id.imv_delay);
        imv_map = (ImageView) rootView.findViewById(R.id.imv_map);
        imv_youtube = (ImageView) rootView.findViewById(R.id.imv_youtube);
        imv_emoji = (ImageView) rootView.findViewById(R.id.imv_emoji);
        imv_hand_draw = (ImageView) rootView.findViewById(R.id.imv_hand_draw);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initEvent() {
        // Returning true consumes every touch that reaches the root, so taps on empty parts of
        // this overlay do not pass through to views behind it.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Tapping the delay badge drops the delay, and the next send then goes out at once.
        rlDelay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeDelay();
            }
        });

        imv_more_and_draw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the panel is closed, it opens and shows the last item unless that was NONE or
                // CAMERA, in which case it shows handwriting. For example, a last item of EMOJI
                // reopens the emoji panel. If the panel is open, it closes, except that when the
                // camera is shown it switches to handwriting.
                if(isMoreFeatureModeEnable==false){
                    showMoreFeatureBottomView(false);
                    updateMoreFeature(moreFeatureSelectedItem != MORE_FEATURE_SELECTED_ITEM.NONE && moreFeatureSelectedItem != MORE_FEATURE_SELECTED_ITEM.CAMERA ? moreFeatureSelectedItem : MORE_FEATURE_SELECTED_ITEM.HAND_WRITING);
                } else {
                    if(moreFeatureSelectedItem != MORE_FEATURE_SELECTED_ITEM.CAMERA) {
                        hideMoreFeatureBottomView();
                    } else {
                        updateMoreFeature(MORE_FEATURE_SELECTED_ITEM.HAND_WRITING);
                    }
                }
            }
        });

        imv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the panel if it is closed, then selects the camera. If the camera was
                // already selected, updateMoreFeature only refreshes the icons.
                if(isMoreFeatureModeEnable==false){
                    showMoreFeatureBottomView(false);
                }
                updateMoreFeature(MORE_FEATURE_SELECTED_ITEM.CAMERA);
            }
        });

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the MMS task runs, tapping cancel does nothing. Otherwise it slides the
                // screen away and leaves the typed text and attachments in place; showView clears
                // them through resetState.
                if(isSendingMMS){
                    return;
                }
                if(edt_message_input.getText().toString().equalsIgnoreCase("")){
                }
                hideView();

            }
        });

        imv_send_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performSendSMS();
            }
        });

        // Focusing either text field collapses the bottom panel, which keeps the last selection,
        // so that the keyboard and the panel are not shown together.
        edt_contact.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    hideMoreFeatureBottomView();
                }
            }
        });

        edt_message_input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    hideMoreFeatureBottomView();
                }
            }
        });

        // Returning false lets the EditText still handle the touch itself, for example to place
        // the cursor and open the keyboard.
        edt_message_input.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideMoreFeature();
                return false;
            }
        });

        // The image preview serves both gallery media and an emoji, so closing it clears both, and
        // the send button is then re-evaluated.
        imvCloseImMms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rlMmsImage.setVisibility(View.GONE);
                currentUri = null;
                currentEmoji = null;
                updateUI();
            }
        });

        // Dropping the points means the next send becomes plain SMS unless other media is
        // attached.
        imvCloseCanvas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rlMmsPaint.setVisibility(View.GONE);
                arrPointPaint = null;
                updateUI();
            }
        });

        // Every edit re-checks whether the send button should turn green.
        edt_message_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateUI();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Recipient edits also count, because updateUI needs a non-empty recipient field before
        // the button can turn green.
        edt_contact.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateUI();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // This and the next four buttons follow the same pattern: open the panel if it is closed,
        // then select their own item.
        imv_delay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isMoreFeatureModeEnable==false){
                    showMoreFeatureBottomView(false);
                }
                updateMoreFeature(MORE_FEATURE_SELECTED_ITEM.DELAY);
            }
        });

        imv_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isMoreFeatureModeEnable==false){
                    showMoreFeatureBottomView(false);
                }
                updateMoreFeature(MORE_FEATURE_SELECTED_ITEM.GOOGLE_MAP);
            }
        });

        imv_youtube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isMoreFeatureModeEnable==false){
                    showMoreFeatureBottomView(false);
                }
                updateMoreFeature(MORE_FEATURE_SELECTED_ITEM.YOUTUBE);
            }
        });

        imv_emoji.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isMoreFeatureModeEnable==false){
                    showMoreFeatureBottomView(false);
                }
                updateMoreFeature(MORE_FEATURE_SELECTED_ITEM.EMOJI);
            }
        });

        imv_hand_draw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isMoreFeatureModeEnable==false){
                    showMoreFeatureBottomView(false);
                }
                updateMoreFeature(MORE_FEATURE_SELECTED_ITEM.HAND_WRITING);
            }
        });
    }

    /**
     * Resets the delay to 0 and hides the badge; performSendSMS treats 0 as an immediate send.
     */
    private void removeDelay(){
        currentDelay = 0;
        tv_time_set.setText("");
        rlDelay.setVisibility(View.GONE);
    }

    private void initData() {
        isShow = false;
        // Recipients are separated by commas, and performSendSMS splits the text on those same
        // commas.
        edt_contact.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        // Suggests phone contacts; setShowMobileOnly(false) also offers numbers that are not
        // mobile.
        BaseRecipientAdapter adapter = new BaseRecipientAdapter(BaseRecipientAdapter.QUERY_TYPE_PHONE, getContext());
        adapter.setShowMobileOnly(false);
        edt_contact.setAdapter(adapter);
        moreFeatureSelectedItem = MORE_FEATURE_SELECTED_ITEM.NONE;
        // Any missing theme key throws a JSONException, which is caught once at the end. All
        // styling after the failing key is then skipped, and the icon Uris not yet assigned stay
        // null.
        try {
            // load data
            JSONObject json = ContextSessionData.getInstance().jsonThemeFile.getJSONObject("fragment").getJSONObject("new_message_fragment");
            // set up theme
            String theme_path = ContextSessionData.getInstance().theme_path;

            // The background image is a fixed bg.jpg in the theme folder, loaded only when the
            // theme uses a main background.
            if (ContextSessionData.getInstance().usedMainBackground()) {
                Glide.with(getContext()).load(Uri.fromFile(new File(theme_path + "bg.jpg"))).into((ImageView) rootView.findViewById(R.id.imv_overlay));
            }
            if (ContextSessionData.getInstance().usedToolbarBackground()) {
                Glide.with(getContext()).load(Uri.fromFile(new File(theme_path + "toolbar_background.png"))).into((ImageView) rootView.findViewById(R.id.imv_toolbar));
            } else {
                fl_toolbar.setBackgroundColor(Color.parseColor(json.getString("toolbar_background_color")));
            }
            // The input container's background is a GradientDrawable. Over a main background its
            // stroke is 1dp white; otherwise it is 1dp #c7c7cc, with the same fill colour either
            // way.
            GradientDrawable drawable = (GradientDrawable) ((LinearLayout)rootView.findViewById(R.id.ll_message_input_container)).getBackground();
            if (ContextSessionData.getInstance().usedMainBackground()) {
                drawable.setColor(Color.parseColor(json.getString("ll_message_input_bottom_view_bg_color")));
                drawable.setStroke(Ultility.dpToPx(getContext(), 1), Color.WHITE);
            }
            else {
                drawable.setColor(Color.parseColor(json.getString("ll_message_input_bottom_view_bg_color")));
                drawable.setStroke(Ultility.dpToPx(getContext(), 1), Color.parseColor("#c7c7cc"));
            }
            edt_message_input.setHintTextColor(Color.parseColor(json.getString("edt_colorx")));
            edt_message_input.setTextColor(Color.parseColor(json.getString("edt_colorx")));

            tv_time_set.setTextColor(Color.parseColor(json.getString("edt_colorx")));
            // This call runs after the one above, so the delay text ends up white.
            tv_time_set.setTextColor(Color.WHITE);

            // set up icons
            imv_more_icon_path = Uri.fromFile(new File(theme_path + json.getString("imv_more_icon")));
            imv_delay_icon_path = Uri.fromFile(new File(theme_path + json.getString("imv_delay_icon")));
            imv_delay_selected_icon_path = Uri.fromFile(new File(theme_path + json.getString("imv_delay_selected_icon")));
            imv_camera_icon_path = Uri.fromFile(new File(theme_path + json.getString("imv_camera_icon")));
            imv_camera_selected_icon_path = Uri.fromFile(new File(theme_path + json.getString("imv_camera_selected_icon")));
            imv_draw_icon_path = Uri.fromFile(new File(theme_path + json.getString("imv_draw_icon")));
            imv_draw_selected_icon_path = Uri.fromFile(new File(theme_path + json.getString("imv_draw_selected_icon")));
            imv_send_btn_brown_icon_path = Uri.fromFile(new File(theme_path + json.getString("imv_send_brown_icon")));
            imv_send_btn_green_icon_path = Uri.fromFile(new File(theme_path + json.getString("imv_send_btn_green_icon")));


            // draw view
            ll_message_input_bottom_view.setBackgroundColor(Color.parseColor(json.getString("ll_message_input_bottom_view_bg_color")));

            Glide.with(getContext()).load(imv_draw_icon_path).into(imv_more_and_draw);
            // The camera icon is loaded as a bitmap into a SimpleTarget and set by hand, not
            // through into(ImageView).
            Glide.with(getContext()).load(imv_camera_icon_path).asBitmap().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    imv_camera.setImageBitmap(resource);
                }
            });
            Glide.with(getContext()).load(imv_send_btn_brown_icon_path).into(imv_send_btn);
            // Sets the toolbar colour from the theme regardless of the usedToolbarBackground
            // branch above.
            fl_toolbar.setBackgroundColor(Color.parseColor(json.getString("toolbar_background_color")));
            tv_cancel.setTextColor(Color.parseColor(json.getString("tv_cancel_text_color")));
            tv_new_message_title.setTextColor(Color.parseColor(json.getString("tv_new_message_title_text_color")));
            ll_recipient.setBackgroundColor(Color.parseColor(json.getString("ll_recipient_background_color")));
            tv_recipient_to.setTextColor(Color.parseColor(json.getString("tv_recipient_to_text_color")));
            if (!ContextSessionData.getInstance().usedMainBackground()) {
                fl_content_container.setBackgroundColor(Color.parseColor(json.getString("background_color")));
            } else {
                fl_content_container.setBackgroundColor(Color.TRANSPARENT);
            }
            divider.setBackgroundColor(Color.parseColor(json.getString("divider_background_color")));
            edt_contact.setTextColor(Color.parseColor(json.getString("edt_contact_text_color")));

            // The feature icons use fixed file names in the theme folder rather than names from
            // the JSON; each one has a "_selected" variant.
            ic_delay =  Uri.fromFile(new File(theme_path + "ic_delay.png"));
            ic_delay_selected =  Uri.fromFile(new File(theme_path + "ic_delay_selected.png"));
            ic_emoji =  Uri.fromFile(new File(theme_path + "ic_emoji.png"));
            ic_emoji_selected =  Uri.fromFile(new File(theme_path + "ic_emoji_selected.png"));
            ic_google_map =  Uri.fromFile(new File(theme_path + "ic_google_map.png"));
            ic_google_map_selected =  Uri.fromFile(new File(theme_path + "ic_google_map_selected.png"));
            ic_youtube =  Uri.fromFile(new File(theme_path + "ic_youtube.png"));
            ic_youtube_selected =  Uri.fromFile(new File(theme_path + "ic_youtube_selected.png"));
            ic_hand_draw =  Uri.fromFile(new File(theme_path + "ic_hand_draw.png"));
            ic_hand_draw_selected =  Uri.fromFile(new File(theme_path + "ic_hand_draw_selected.png"));

            Glide.with(getActivity()).load(ic_hand_draw).dontAnimate().into(imv_hand_draw);
            Glide.with(getActivity()).load(ic_delay).dontAnimate().into(imv_delay);
            Glide.with(getActivity()).load(ic_youtube).dontAnimate().into(imv_youtube);
            Glide.with(getActivity()).load(ic_google_map).dontAnimate().into(imv_map);
            Glide.with(getActivity()).load(ic_emoji).dontAnimate().into(imv_emoji);

            // A top-level theme key, when present, takes precedence over the fragment's own input
            // background colour.
            if(ContextSessionData.getInstance().jsonThemeFile.has("utilities_container_background_color")){
                ll_ultility_container.setBackgroundColor(Color.parseColor(ContextSessionData.getInstance().jsonThemeFile.getString("utilities_container_background_color")));
            } else {
                ll_ultility_container.setBackgroundColor(Color.parseColor(json.getString("ll_message_input_bottom_view_bg_color")));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void doWithData(){
        // All three steps are posted so that they run after layout. The first two move the screen
        // and its content one screen-height below the top, which is the starting point for
        // showView. The third records the panel's natural height, which showMoreFeatureBottomView
        // opens to; resetState reads a value of 0 as "not measured yet".
        final int screenHeight = Ultility.getScreenHeight(getContext());
        rootView.post(new Runnable() {
            @Override
            public void run() {
                rootView.setY(screenHeight);
            }
        });
        ll_main_content_container.post(new Runnable() {
            @Override
            public void run() {
                ll_main_content_container.setY(screenHeight);
            }
        });

        rootView.post(new Runnable() {
            @Override
            public void run() {
                ll_more_feature_view_ultility_containerHeight = ll_more_feature_view_ultility_container.getHeight();
            }
        });

    }

    @Override
    public void updateUI(){
        if(edt_contact.getText().toString().equals("") || (currentUri==null && edt_message_input.getText().toString().equals("") && arrPointPaint==null && currentEmoji == null)){
            Glide.with(getActivity()).load(imv_send_btn_brown_icon_path).dontAnimate().into(imv_send_btn);
        } else {
            Glide.with(getActivity()).load(imv_send_btn_green_icon_path).dontAnimate().into(imv_send_btn);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop means the map and YouTube share
        // events are received only while the fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    private void showMoreFeature() {
        edt_message_input.clearFocus();
    }

    /**
     * With no handwriting points, the MMS is sent at once. Otherwise a non-cancellable progress
     * dialog stays up while the GIF is generated. On success the GIF becomes currentUri and is
     * sent; on failure a toast appears and nothing is sent or cleared. The dialog is dismissed in
     * both cases.
     */
    private void checkGenGIFandSendMMS(final String[] tos){
        if(arrPointPaint == null || arrPointPaint.size() == 0){
            sendMMS(tos);
            return;
        }
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Generating GIF ...");
        progressDialog.show();
        MyHandWritingCanvas.generateGIF(arrPointPaint, new MyHandWritingCanvas.OnGIFGenerateCallback() {
            @Override
            public void onGIFGenerateComplete(Uri file) {
                if(file!=null){
                    currentUri = file;
                    sendMMS(tos);
                } else {
                    Toast.makeText(getContext(), "Error occurs, please try again later", Toast.LENGTH_LONG).show();
                }
                progressDialog.dismiss();
            }
        });
    }

    @SuppressLint("StaticFieldLeak")
    private void sendMMS(String[] tos) {
        // The text is captured before the input is cleared below; the background task sends this
        // copy.
        final String messageToSend = edt_message_input.getText().toString();
        // The previews are hidden at once, but currentUri, currentEmoji and arrPointPaint are kept
        // until onPostExecute, because the background task still reads them.
        if(currentUri != null || currentEmoji != null){
            rlMmsImage.setVisibility(View.GONE);
        }
        if(arrPointPaint != null){
            rlMmsPaint.setVisibility(View.GONE);
        }

        edt_message_input.setText("");
        updateUI();
        final String[] addresses = tos;
        // Set before the task starts; while true, the cancel button does nothing. It is cleared
        // in onPostExecute.
        isSendingMMS = true;
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                // A new settings object per send, taking the MMSC, proxy and port from
                // mmsSettings, with system sending turned on.
                com.klinker.android.send_message.Settings sendSettings = new com.klinker.android.send_message.Settings();
                sendSettings.setMmsc(mmsSettings.getMmsc());
                sendSettings.setProxy(mmsSettings.getMmsProxy());
                sendSettings.setPort(mmsSettings.getMmsPort());
                sendSettings.setUseSystemSending(true);
                for (String address : addresses) {
                    // Each address gets its own transaction and message, with the same text and
                    // the same attachments.
                    Transaction sendTransaction = new Transaction(getActivity(), sendSettings);
                    Message message = new Message(messageToSend, address);
                    // The media is labelled with its type from the content resolver or the file
                    // extension, else image/gif. A failed read is only logged, and the message is
                    // still sent without media.
                    if(currentUri != null){
                        try {
                            String type = getContext().getContentResolver().getType(currentUri);
                            if (type == null) type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(currentUri.toString()));
                            InputStream media = getContext().getContentResolver().openInputStream(currentUri);
                            // FileUltils.getBytes turns the stream into the media bytes.
                            message.setMedia(FileUltils.getBytes(media), type != null ? type : "image/gif");
                            media.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The emoji is read from the assets by path and decoded into a bitmap. If both
                    // currentUri and currentEmoji are set, the message carries both.
                    if(currentEmoji != null){
                        try {
                            InputStream emoji = getContext().getAssets().open(currentEmoji);
                            message.setImage(BitmapFactory.decodeStream(emoji));
                            emoji.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Sent with a thread id of 0, as on the SMS route.
                    sendTransaction.sendNewMessage(message, 0L);
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                super.onProgressUpdate(values);
                isSendingMMS = false;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                isSendingMMS = false;
                arrPointPaint = null;
                currentUri = null;
                currentEmoji = null;
                hideView();
            }
        }.execute();

    }

    /**
     * Checks run in order: recipients first, then that this app is the default SMS app, then the
     * choice of route. Any attachment selects MMS; otherwise non-empty text is sent now or after
     * currentDelay minutes.
     */
    private void performSendSMS() {
        // A picked contact's chip text can be "Name" <number> and a typed one is the number alone;
        // each token keeps only its number, then spaces are removed. For example
        // "A" <123>, 456 becomes "123,456".
        String numbers = edt_contact.getText().toString().trim().replaceAll("[^,<]*<([^>]*)>", "$1").replace(" ", "");
        Log.e("res", numbers);
        // String.split drops trailing empty strings, so input made entirely of commas gives a
        // length of 0 here; empty input gives one empty address, so it is checked on its own.
        String[] addresses = numbers.split(",");
        if (addresses.length == 0 || numbers.isEmpty()) {
            Toast.makeText(getActivity(), "No recipient ...", Toast.LENGTH_LONG).show();
            return;
        }
        // If this app is not the default SMS app, the user is asked to make it so, using
        // MessageDetailFragment's request code. The send is abandoned and must be tapped again.
        if(!SMSUltils.isDefaultSmsApp(getContext())){
            SMSUltils.askForDefaultSmsApp(getActivity(), MessageDetailFragment.REQUEST_DEFAULT_SMS_PERMISSION);
            return;
        }
        // Any attachment takes the MMS route, and currentDelay is not read there. onSetDelay
        // refuses a delay while an attachment exists, and attaching gallery media or a drawing
        // clears the delay.
        if (currentUri != null || arrPointPaint != null || currentEmoji != null) {
            checkGenGIFandSendMMS(addresses);
        } else {
            // Empty text with no attachment: nothing is sent and the screen stays open.
            if (edt_message_input.getText().toString().equals("")) {
                return;
            }
            String send_string = edt_message_input.getText().toString();
            Ultility.log("send string = " + send_string);

            if(currentDelay==0){
                // Immediate send: one separate SMS per address, through the shared
                // sendTransaction.
                for (int i = 0; i < addresses.length; i++) {
                    Ultility.log("send message_sound to " + addresses[i]);
                    Message message = new Message(send_string, addresses[i]);
                    sendTransaction.sendNewMessage(message, 0L);
                }

                // With more than one recipient, one extra row is also written: the body, the
                // current time, read=1 and outbox type, in the thread for the whole recipient set.
                // The HashSet removes duplicates, so "123,123,456" resolves the thread for
                // {123,456}.
                if (addresses.length > 1) {
                    // tao 1 group chat
                    Calendar cal = Calendar.getInstance();
                    ContentValues values = new ContentValues();
                    values.put("body", send_string);
                    values.put("date", "" + cal.getTimeInMillis());
                    values.put("read", 1);
                    values.put("type", Telephony.TextBasedSmsColumns.MESSAGE_TYPE_OUTBOX);

                    HashSet<String> recipients = new HashSet<>();
                    for (int i = 0; i < addresses.length; i++)
                        recipients.add(addresses[i]);

                    long threadId = Utils.getOrCreateThreadId(getContext(), recipients);
                    values.put("thread_id", threadId);
                    Uri uri = Uri.parse("content://sms");
                    //Insert the new row, returning a Uri
                    getContext().getContentResolver().insert(uri, values);
                }
            } else {
                // The delayed route needs the activity's headlessSmsSendService; without it a
                // toast is shown and nothing is stored. Each message is first inserted with
                // pushToSql. The last path segment of the returned Uri is parsed as the row id, so
                // a Uri ending in "/42" gives id 42. That id is queued with the delay in minutes.
                MainActivity mainActivity = (MainActivity) getActivity();
                if(mainActivity.headlessSmsSendService==null){
                    Toast.makeText(getContext(), "Error: service!, please try again latter!", Toast.LENGTH_SHORT).show();
                    return;
                }
                for (int i = 0; i < addresses.length; i++) {
                    String[] uriSegments = SMSUltils.pushToSql(getContext(), addresses[i], send_string).toString().split("/");
                    mainActivity.headlessSmsSendService.addMessDelay(Integer.parseInt(uriSegments[uriSegments.length-1]), addresses[i], send_string, currentDelay);
                }
                Toast.makeText(getContext(), "Success set delay!", Toast.LENGTH_SHORT).show();
            }
            // Both SMS routes end by clearing the text and the delay and sliding the screen away;
            // the MMS route does this in onPostExecute.
            edt_message_input.setText("");
            removeDelay();
            hideView();
        }


    }

    public void showView() {
        // Resets all inputs before animating, then slides the root and the content from their
        // current Y up to 0. When the animation ends, it focuses the recipient field, opens the
        // keyboard and sets isShow.
        if (viewAnimator != null) return;
        resetState();
        viewAnimator =
                ViewAnimator.animate(rootView)
                        .duration(350)
                        .translationY(rootView.getY(), 0)
                        .andAnimate(ll_main_content_container)
                        .translationY(rootView.getY(), 0)
                        .duration(400)
                        .onStop(new AnimationListener.Stop() {
                            @Override
                            public void onStop() {
                                viewAnimator = null;
                                edt_contact.requestFocus();
                                Ultility.showKeyboard(getContext(), edt_contact);
                                isShow = true;
                            }
                        })
                        .decelerate()
                        .start();
    }
    public void hideView() {
        // The activity's updateSMSData runs before the animator guard, so it runs even while an
        // animation is in progress. It runs again once the slide-out ends.
        if (getActivity() != null)
             ((MainActivity) getActivity()).updateSMSData();
        if (viewAnimator != null) return;
        // Slides the root and the content from their current Y down to the screen height, the same
        // off-screen position that doWithData sets. When it ends, it hides the keyboard and clears
        // isShow.
        viewAnimator =
                ViewAnimator.animate(rootView)
                        .duration(350)
                        .translationY(rootView.getY(), Ultility.getScreenHeight(getContext()))
                        .andAnimate(ll_main_content_container)
                        .translationY(rootView.getY(), Ultility.getScreenHeight(getContext()))
                        .duration(400)
                        .onStop(new AnimationListener.Stop() {
                            @Override
                            public void onStop() {
                                viewAnimator = null;
                                Ultility.hideKeyboard(getContext(), edt_contact);
                                isShow = false;
                                if (getActivity() != null)
                                    ((MainActivity) getActivity()).updateSMSData();
                            }
                        })
                        .accelerate()
                        .start();
    }

    /**
     * Clears recipients, text, previews, attachments and the delay, and sets the send button to
     * brown. Opening and closing the panel animates the container's height, so when the natural
     * height is known, the layout params are reset to wrap content. The posted step then closes
     * the panel and selects NONE, which empties the feature container.
     */
    private void resetState(){
        edt_contact.setText("");
        edt_message_input.setText("");
        rlMmsImage.setVisibility(View.GONE);
        rlMmsPaint.setVisibility(View.GONE);
        currentUri = null;
        currentEmoji = null;
        arrPointPaint = null;
        removeDelay();
        Glide.with(getActivity()).load(imv_send_btn_brown_icon_path).dontAnimate().into(imv_send_btn);
        hideMoreFeature();

        // A height of 0 means doWithData's posted measurement has not run yet, so the panel reset
        // is skipped.
        if(ll_more_feature_view_ultility_containerHeight != 0){
            more_feature_view.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ll_more_feature_view_ultility_container.setLayoutParams(params);
            ll_more_feature_view_ultility_container.post(new Runnable() {
                @Override
                public void run() {
                    isMoreFeatureModeEnable = false;
                    more_feature_view.setVisibility(View.GONE);
                    updateMoreFeature(MORE_FEATURE_SELECTED_ITEM.NONE);
                }
            });

        }
        updateUI();
    }

    public boolean isShow() {
        return isShow;
    }

    private ViewAnimator currentMoreFeatureBottomViewAnimator;
    private boolean isMoreFeatureModeEnable = false;
    /**
     * The panel container's natural height, measured after the first layout; the panel opens to
     * this height.
     */
    private float ll_more_feature_view_ultility_containerHeight;
    private void showMoreFeatureBottomView(boolean useGone){
        // A running open or close animation is cancelled first, so the two animations never fight
        // over the height.
        if (currentMoreFeatureBottomViewAnimator != null) {
            currentMoreFeatureBottomViewAnimator.cancel();
            currentMoreFeatureBottomViewAnimator = null;
        }

        more_feature_view.setVisibility(View.VISIBLE);
        // If the panel is already open, it is only made visible; no animation runs and the
        // keyboard state is left as it is.
        if(isMoreFeatureModeEnable){
            return;
        }
        isMoreFeatureModeEnable = true;
        Ultility.hideKeyboard(getContext(), edt_contact);
        edt_contact.clearFocus();
        edt_message_input.clearFocus();
        // Animates from the current height up to the measured height. useGone=true would make this
        // instant, but every call shown passes false.
        currentMoreFeatureBottomViewAnimator = ViewAnimator.animate(ll_more_feature_view_ultility_container)
                .height(ll_more_feature_view_ultility_containerHeight)
                .duration(useGone?0:300)
                .onStop(new AnimationListener.Stop() {
                    @Override
                    public void onStop() {
                        currentMoreFeatureBottomViewAnimator = null;
                    }
                }).start();
    }

    /**
     * Closes the panel: cancels any running animation, does nothing if the panel is already
     * closed, and otherwise keeps the selection through HIDE_WITH_SAVE and animates the height
     * from its current value to 0. more_feature_view itself stays visible.
     */
    private void hideMoreFeatureBottomView(){
        if (currentMoreFeatureBottomViewAnimator != null) {
            currentMoreFeatureBottomViewAnimator.cancel();
            currentMoreFeatureBottomViewAnimator = null;
        }

        if(!isMoreFeatureModeEnable){
            return;
        }

        isMoreFeatureModeEnable = false;
        updateMoreFeature(MORE_FEATURE_SELECTED_ITEM.HIDE_WITH_SAVE);
        currentMoreFeatureBottomViewAnimator = ViewAnimator.animate(ll_more_feature_view_ultility_container)
                .height(ll_more_feature_view_ultility_container.getHeight(), 0)
                .duration(300)
                .onStop(new AnimationListener.Stop() {
                    @Override
                    public void onStop() {
                        currentMoreFeatureBottomViewAnimator = null;
                    }
                }).start();
    }

    private void updateMoreFeature(MORE_FEATURE_SELECTED_ITEM item){
        // All icons are first reset to their plain look; the chosen case then highlights its own
        // icon. Every feature except the camera also highlights the shared draw toggle.
        // HIDE_WITH_SAVE returns after the reset, so all icons end up plain.
        Glide.with(getActivity()).load(imv_draw_icon_path).dontAnimate().into(imv_more_and_draw);
        Glide.with(getActivity()).load(imv_camera_icon_path).dontAnimate().into(imv_camera);
        Glide.with(getActivity()).load(ic_delay).dontAnimate().into(imv_delay);
        Glide.with(getActivity()).load(ic_youtube).dontAnimate().into(imv_youtube);
        Glide.with(getActivity()).load(ic_google_map).dontAnimate().into(imv_map);
        Glide.with(getActivity()).load(ic_emoji).dontAnimate().into(imv_emoji);
        Glide.with(getActivity()).load(ic_hand_draw).dontAnimate().into(imv_hand_draw);
        switch (item) {
            case DELAY:
                // The fragment is replaced only when the item changes, so the delay fragment keeps
                // its state when it is selected again.
                if(moreFeatureSelectedItem != item){
                    MyDelayFragment fragment = MyDelayFragment.newIntance();
                    // The callback field is set before commit, so the fragment's result comes back
                    // to this fragment's onSetDelay.
                    fragment.setDelay = this;
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.more_feature_view, fragment).commit();
                }

                Glide.with(getActivity()).load(ic_delay_selected).dontAnimate().into(imv_delay);
                Glide.with(getActivity()).load(imv_draw_selected_icon_path).dontAnimate().into(imv_more_and_draw);
                break;
            case CAMERA:
                if(moreFeatureSelectedItem != item){
                    MyGalleryFragment fragment = MyGalleryFragment.newInstance();
                    // Gallery picks come back through onSelected; camera shots come back through
                    // sentImage.
                    fragment.onSelectedListener = this;
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.more_feature_view, fragment).commit();
                }

                Glide.with(getActivity()).load(imv_camera_selected_icon_path).dontAnimate().into(imv_camera);
                break;
            case HAND_WRITING:
                if(moreFeatureSelectedItem != item){
                    MyHandWritingFragment fragment = MyHandWritingFragment.newInstance();
                    // The handwriting fragment calls sentMedia here when the user sends a drawing.
                    fragment.sendHandWritingListener = this;
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.more_feature_view, fragment).commit();
                }

                Glide.with(getActivity()).load(ic_hand_draw_selected).dontAnimate().into(imv_hand_draw);
                Glide.with(getActivity()).load(imv_draw_selected_icon_path).dontAnimate().into(imv_more_and_draw);
                break;
            case NONE:
                // Empties the container's views directly, without a fragment transaction. Because
                // the stored item becomes NONE, the next selection always creates a new fragment.
                more_feature_view.removeAllViews();
                break;
            case GOOGLE_MAP:
                if(moreFeatureSelectedItem != item){
                    MapFragment fragment = MapFragment.newInstance();
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.more_feature_view, fragment).commit();
                }

                Glide.with(getActivity()).load(ic_google_map_selected).dontAnimate().into(imv_map);
                Glide.with(getActivity()).load(imv_draw_selected_icon_path).dontAnimate().into(imv_more_and_draw);
                break;
            case YOUTUBE:
                if(moreFeatureSelectedItem != item){
                    YoutubeFragment fragment = YoutubeFragment.newInstance();
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.more_feature_view, fragment).commit();
                }

                Glide.with(getActivity()).load(ic_youtube_selected).dontAnimate().into(imv_youtube);
                Glide.with(getActivity()).load(imv_draw_selected_icon_path).dontAnimate().into(imv_more_and_draw);
                break;
            case EMOJI:
                if(moreFeatureSelectedItem != item){
                    // The emoji fragment receives this fragment as its callback at creation, and
                    // chosen emoji arrive in onEmojiChoose.
                    EmojiFragment fragment = EmojiFragment.newInstance(this);
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.more_feature_view, fragment).commit();
                }

                Glide.with(getActivity()).load(ic_emoji_selected).dontAnimate().into(imv_emoji);
                Glide.with(getActivity()).load(imv_draw_selected_icon_path).dontAnimate().into(imv_more_and_draw);
                break;
            case HIDE_WITH_SAVE:
                // Returns before the assignment below, so the previous selection survives for the
                // next time the panel opens.
                return;
        }
        moreFeatureSelectedItem = item;
    }

    @Override
    public void onSelected(Uri uri, boolean isImage) {
        // A null Uri attaches nothing; see updateMultiMedia.
        updateMultiMedia(uri, isImage);
    }

    @Override
    public void sentMedia(ArrayList<PointPaint> listPaintPoint, int idBackground, final MyHandWritingFragment handWritingFragment) {
        // Puts the handwriting fragment's own controls into their post-send state and clears its
        // canvas.
        handWritingFragment.imBigPaint.setVisibility(View.VISIBLE);
        handWritingFragment.imSentTabMedia.setVisibility(View.GONE);
        handWritingFragment.imClearPaint.setVisibility(View.GONE);

        handWritingFragment.handWritingCanvas.removeImage();


        isImage = true;
        rlMmsPaint.setVisibility(View.VISIBLE);
        rlMmsImage.setVisibility(View.GONE);
        // The points are copied into a new list, which is what the send path reads; the preview
        // canvas gets the list as passed in.
        arrPointPaint = new ArrayList<>();
        arrPointPaint.addAll(listPaintPoint);
        // Sending is blocked while the preview replays the drawing, and endPaint turns the button
        // back on.
        imv_send_btn.setEnabled(false);
        handWritingCanvas.setArrPointPaint(listPaintPoint);
        handWritingCanvas.paintImage(idBackground, new MyHandWritingCanvas.EndAnimationPaint() {
            @Override
            public void endPaint() {
                imv_send_btn.setEnabled(true);
            }
        });
        // The delay is dropped, because a drawing makes the message an MMS and MMS sends take no
        // delay.
        removeDelay();
        updateUI();

    }


    @Override
    public void sentImage(Uri uri) {
        updateMultiMedia(uri, true);
    }

    /**
     * For a non-null Uri: stores it, shows the image preview in place of the drawing preview, and
     * loads a thumbnail only for images. In every case it clears the delay and refreshes the send
     * button.
     */
    private void updateMultiMedia(Uri uri, boolean isImage){
        if(uri!=null){
            currentUri = uri;
            rlMmsImage.setVisibility(View.VISIBLE);
            rlMmsPaint.setVisibility(View.GONE);
            if(isImage){
                Glide.with(getContext()).load(currentUri).into(imvMMS);
            }
            this.isImage = isImage;
        }
        removeDelay();
        updateUI();
    }

    @Override
    public void onEmojiChoose(String path) {
        currentEmoji = path;
        rlMmsImage.setVisibility(View.VISIBLE);
        rlMmsPaint.setVisibility(View.GONE);

        Glide.with(getContext()).load("file:///android_asset/" + path).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                imvMMS.setImageBitmap(resource);
            }
        });
        isImage = true;
        updateUI();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MapFragment.ShareLocationWithGoogleMapMessageEvent event){
        // Appends a directions link to the current text, with a space on each side. For example,
        // latitude 1.5 and longitude 2.5 give "...daddr=1.5,2.5". setText triggers the text
        // watcher, which refreshes the send button.
        String text = "https://www.google.com/maps?saddr=My+Location&daddr="+event.latLng.latitude+","+event.latLng.longitude;
        text = edt_message_input.getText().toString() + " " + text + " ";
        edt_message_input.setText(text);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(YoutubeFragment.YoutubeShareMessageEvent event){
        // Appends a watch link built from the video ID in the same way as the map link.
        String text = "https://www.youtube.com/watch?v=" + event.youtubeEntity.videoID;
        text = edt_message_input.getText().toString() + " " + text + " ";
        edt_message_input.setText(text);
    }

    @Override
    public void onSetDelay(int minute) {
        // A delay is accepted only when no media, emoji or drawing is attached. The badge then
        // shows the value, for example "15 minutes"; otherwise a toast is shown and the delay is
        // unchanged.
        if(currentUri==null && currentEmoji == null && arrPointPaint == null){
            currentDelay = minute;
            rlDelay.setVisibility(View.VISIBLE);
            tv_time_set.setText(currentDelay+" minutes");
        } else {
            Toast.makeText(getContext(), "Error: delay for mms will be next update!", Toast.LENGTH_SHORT).show();
        }

    }

    private void hideMoreFeature() {
    }
}
