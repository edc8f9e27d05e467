/*
 * Shows one conversation thread as a list of message bubbles and sends SMS and MMS to that
 * thread's numbers. onViewCreated looks up the thread id, numbers and recipient ids in
 * MainActivity's conversation list by the position argument. It loads the stored messages into
 * contentMessageData, which MessageAdapter draws newest-first in a reversed RecyclerView. The send
 * button runs performSendMessage, which sends text at once, queues it with a delay through the
 * activity's service, or hands a pending attachment to checkGenGIFandSendMMS and sendMMS. Rows
 * added locally carry id -1 until EventBus events for incoming messages, send results and id
 * changes replace or update them.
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
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.luseen.autolinklibrary.AutoLinkMode;
import com.luseen.autolinklibrary.AutoLinkOnClickListener;
import com.luseen.autolinklibrary.AutoLinkTextView;
import com.sms.mms.message.messenger.s9theme.xtheme.ContextSessionData;
import com.sms.mms.message.messenger.s9theme.xtheme.R;
import com.sms.mms.message.messenger.s9theme.xtheme.activity.MainActivity;
import com.sms.mms.message.messenger.s9theme.xtheme.bean.ItemMessageEntity;
import com.sms.mms.message.messenger.s9theme.xtheme.custom.handwriting.MyHandWritingCanvas;
import com.sms.mms.message.messenger.s9theme.xtheme.custom.handwriting.PointPaint;
import com.sms.mms.message.messenger.s9theme.xtheme.custom.message_item.PreviewLinkView;
import com.sms.mms.message.messenger.s9theme.xtheme.custom.recyclerview_scroll_speed.SpeedyLinearLayoutManager;
import com.sms.mms.message.messenger.s9theme.xtheme.fragment.base.BaseFragment;
import com.sms.mms.message.messenger.s9theme.xtheme.fragment.emoji.EmojiFragment;
import com.sms.mms.message.messenger.s9theme.xtheme.fragment.morefeature.MyDelayFragment;
import com.sms.mms.message.messenger.s9theme.xtheme.fragment.morefeature.MyGalleryFragment;
import com.sms.mms.message.messenger.s9theme.xtheme.fragment.morefeature.MyHandWritingFragment;
import com.sms.mms.message.messenger.s9theme.xtheme.receiver.SmsSendStatusReceiver;
import com.sms.mms.message.messenger.s9theme.xtheme.receiver.delivery.IncomingSmsReceiver;
import com.sms.mms.message.messenger.s9theme.xtheme.smsUltils.SMSUltils;
import com.sms.mms.message.messenger.s9theme.xtheme.smsUltils.Settings;
import com.sms.mms.message.messenger.s9theme.xtheme.smsUltils.UntilSoundAndImage;
import com.sms.mms.message.messenger.s9theme.xtheme.ultility.FileUltils;
import com.sms.mms.message.messenger.s9theme.xtheme.ultility.Ultility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.wasabeef.blurry.Blurry;

import me.everything.android.ui.overscroll.IOverScrollDecor;
import me.everything.android.ui.overscroll.IOverScrollState;
import me.everything.android.ui.overscroll.IOverScrollStateListener;
import me.everything.android.ui.overscroll.VerticalOverScrollBounceEffectDecorator;
import me.everything.android.ui.overscroll.adapters.RecyclerViewOverScrollDecorAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageDetailFragment extends BaseFragment implements MyGalleryFragment.OnSelectedListener, MyHandWritingFragment.SendHandWritingListener, EmojiFragment.OnEmojiClickCallback, MyDelayFragment.SetDelay {

    /**
     * Request code handed to askForDefaultSmsApp whenever a send or resend finds that this app is
     * not the default SMS app; the send is abandoned at that point, not retried.
     */
    public static final int REQUEST_DEFAULT_SMS_PERMISSION = 65478;

    /**
     * The position is stored in the arguments and read back in onViewCreated as an index into
     * MainActivity.arrConversation, so it is only meaningful against that list as it stands when
     * the view is created.
     */
    public static MessageDetailFragment newInstance(int position) {
        MessageDetailFragment messageDetailFragment = new MessageDetailFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        messageDetailFragment.setArguments(bundle);

        return messageDetailFragment;
    }

    //declare variable
    private ImageView imv_camera;
    private ImageView imv_more_and_draw;
    private EditText edt_message_input;
    private SpeedyLinearLayoutManager layoutManager;
    private FrameLayout more_feature_view;
    private LinearLayout ll_ultility_container;
    private ImageView imv_delay;
    private RecyclerView rv_message_detail;
    private VerticalOverScrollBounceEffectDecorator overScrollBounceEffectDecorator;
    private ImageView imv_overlay;
    private MessageAdapter adapter;
    private LinearLayout ll_bottom_view_container;
    /**
     * Set true by the background MMS task as it starts and set false in onProgressUpdate, so it
     * turns false as soon as the first recipient's row has been published.
     */
    public boolean isSendingMMS = false;

    /**
     * True while the bottom feature panel is open; showMoreFeatureBottomView and
     * hideMoreFeatureBottomView return early on it so repeated taps do not restart the height
     * animation.
     */
    private boolean isMoreFeatureModeEnable = false;
    /**
     * The running panel height animation, kept so the next show or hide can cancel it before
     * starting its own; each animation's stop listener sets it back to null.
     */
    private ViewAnimator currentMoreFeatureBottomViewAnimator;
    /**
     * Delayed scroll to the newest message posted when the input is touched; kept so a new touch
     * can remove the pending one and only one scroll runs.
     */
    private Runnable rv_message_detailRunnable;
    /**
     * Settings and transaction used for plain text sends; the transaction is built once in initSMS
     * and reused for every recipient and every resend.
     */
    private com.klinker.android.send_message.Settings sendSettings;
    private Transaction sendTransaction;
    /**
     * MMS settings read through the app's Settings helper; sendMMS copies its MMSC, proxy and port
     * into a fresh send-library settings object for each send.
     */
    private Settings mmsSettings;
    private RelativeLayout rlTime;
    private TextView tvTimeSet;
    private RelativeLayout rlMmsImage;
    private SelectableRoundedImageView imvMMS;
    private ImageView imvCloseImMms;
    private RelativeLayout rlMmsPaint;
    private MyHandWritingCanvas handWritingCanvas;
    private ImageView imvCloseCanvas;
    /**
     * currentUri, arrPointPaint and currentEmoji make up the pending attachment: if any of them is
     * non-null, sending takes the MMS path and the send icon shows as green.
     */
    private Uri currentUri;
    private ArrayList<PointPaint> arrPointPaint;
    private String currentEmoji;
    /**
     * The feature whose fragment currently fills more_feature_view; updateMoreFeature compares
     * against it to avoid replacing a fragment with a copy of itself.
     */
    private NewSMSFragment.MORE_FEATURE_SELECTED_ITEM moreFeatureSelectedItem;
    private ImageView imv_youtube, imv_map, imv_hand_draw, imv_emoji;
    /**
     * Icons of the utility row, each with a selected variant, built from fixed file names under
     * the theme path in onViewCreated and swapped by updateMoreFeature.
     */
    private Uri ic_delay,
            ic_delay_selected,
            ic_emoji,
            ic_emoji_selected,
            ic_google_map,
            ic_google_map_selected,
            ic_youtube,
            ic_youtube_selected,
            ic_hand_draw,
            ic_hand_draw_selected;
    private LinearLayout ll_content_container;

    //theme
    private Uri imv_send_btn_brown_icon_path, imv_send_btn_green_icon_path,
            imv_delay_selected_icon_path, imv_draw_selected_icon_path,
            imv_camera_selected_icon_path,
            imv_delay_icon_path,
            imv_draw_icon_path,
            imv_camera_icon_path,
            imv_more_icon_path;
    private ImageView imv_send_btn;
    private LinearLayout ll_message_input_bottom_view;
    private LinearLayout ll_plugin_container;


    /**
     * Recipient addresses of this thread. Every send loops over them one message per address, and
     * an empty array stops performSendMessage with a toast.
     */
    private String[] numbers;
    private long threadID;
    /**
     * Passed only to SMSUltils.saveDraft together with threadID, both when saving a draft and when
     * clearing it after a send.
     */
    private long[] recipient_ids;
    /**
     * Messages ordered newest first: new local rows are inserted at index 0, which the reversed
     * layout draws at the bottom of the screen.
     */
    private ArrayList<ItemMessageEntity> contentMessageData;
    /**
     * Delay in minutes for the next text send; 0 means send immediately, and any other value
     * routes performSendMessage to the delayed-send service.
     */
    private int currentTimeDelay;
    private int position;
    private boolean isImage;
    /**
     * Decoded image of the picked picture or emoji, used for the preview and copied into the local
     * MMS row as dataMMS so the bubble can show it before the provider has the message.
     */
    private Bitmap currentBitmap;

    /**
     * Inflates the layout into rootView, the base-class field that onViewCreated and the view
     * lookups read.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_message_detail, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The list has to exist before the adapter is attached and before the read callback starts
        // appending to it.
        contentMessageData = new ArrayList<>();
        moreFeatureSelectedItem = NewSMSFragment.MORE_FEATURE_SELECTED_ITEM.NONE;

        //bind view
        imv_overlay = rootView.findViewById(R.id.imv_overlay);
        rv_message_detail = rootView.findViewById(R.id.rv_message_detail);
        ll_message_input_bottom_view = rootView.findViewById(R.id.ll_message_input_bottom_view);
        ll_ultility_container = rootView.findViewById(R.id.ll_ultility_container);
        layoutManager = new SpeedyLinearLayoutManager(getContext());
        // With a reversed layout, adapter index 0 sits at the bottom, so inserting at 0 and
        // calling smoothScrollToPosition(0) brings the newest message into view.
        layoutManager.setReverseLayout(true);
        rv_message_detail.setLayoutManager(layoutManager);
        // The bounce decorator wraps the RecyclerView here; initEvent later attaches the state
        // listener that hides the keyboard when an overscroll starts.
        overScrollBounceEffectDecorator = new VerticalOverScrollBounceEffectDecorator(new RecyclerViewOverScrollDecorAdapter(rv_message_detail));
        adapter = new MessageAdapter();
        rv_message_detail.setAdapter(adapter);


        ll_plugin_container = rootView.findViewById(R.id.ll_plugin_container);
        imv_camera = rootView.findViewById(R.id.imv_camera);
        imv_more_and_draw = rootView.findViewById(R.id.imv_more_and_draw);
        edt_message_input = rootView.findViewById(R.id.edt_message_input);
        imv_delay = rootView.findViewById(R.id.imv_delay);
        imv_map = rootView.findViewById(R.id.imv_map);
        imv_youtube = rootView.findViewById(R.id.imv_youtube);
        imv_emoji = rootView.findViewById(R.id.imv_emoji);
        imv_hand_draw = rootView.findViewById(R.id.imv_hand_draw);
        imv_send_btn = rootView.findViewById(R.id.imv_send_btn);

        // If the position no longer fits the conversation list, the fragment asks the activity to
        // go back; threadID, numbers and recipient_ids then keep their default values for the rest
        // of this method.
        position = getArguments().getInt("position");
        if (position < ((MainActivity) getActivity()).arrConversation.size()) {
            threadID = ((MainActivity) getActivity()).arrConversation.get(position).threadId;
            numbers = ((MainActivity) getActivity()).arrConversation.get(position).numbers;
            recipient_ids = ((MainActivity) getActivity()).arrConversation.get(position).recipient_ids;
        } else {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        }

        try {
            // Each read message is appended at the end with its own insert notification, so the
            // newest-first order of the read result is kept, and unread messages are marked read
            // as they are added, with a flag telling whether each one is an SMS.
            SMSUltils.readMessageContent(getContext(), threadID, false, new SMSUltils.OnReadContentMessageCallback() {
                @Override
                public void onReadContentMessageComplete(ArrayList<ItemMessageEntity> messages) {

                    try {
                        for (int i = 0; i < messages.size(); i++) {
                            contentMessageData.add(messages.get(i));
                            adapter.notifyItemInserted(contentMessageData.size() - 1);
                            if (messages.get(i).read==0){
                                SMSUltils.markMessageRead(getContext(), messages.get(i).id, messages.get(i).typeMMS == ItemMessageEntity.IS_SMS);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        } catch (SMSUltils.NoPermissionException e) {
            e.printStackTrace();
        }

        // Views of the feature panel and of the two attachment previews: rl_mms_image for a picked
        // image or emoji, rl_mms_paint for a replayed handwriting drawing.
        ll_more_feature_view_ultility_container = rootView.findViewById(R.id.ll_more_feature_view_ultility_container);
        more_feature_view = rootView.findViewById(R.id.more_feature_view);
        ll_bottom_view_container = rootView.findViewById(R.id.ll_bottom_view_container);
        rlTime = rootView.findViewById(R.id.rl_mms_delay);
        tvTimeSet = rootView.findViewById(R.id.tv_time_delay);
        rlMmsImage = rootView.findViewById(R.id.rl_mms_image);
        imvMMS = rootView.findViewById(R.id.imTabTextMms);
        imvCloseImMms = rootView.findViewById(R.id.imTabTextClose);
        rlMmsPaint = rootView.findViewById(R.id.rl_mms_paint);
        handWritingCanvas = rootView.findViewById(R.id.view_mms_paint);
        // The preview canvas only replays a drawing sent from the handwriting panel, so touch
        // drawing on it is switched off.
        handWritingCanvas.setTouchActive(false);
        imvCloseCanvas = rootView.findViewById(R.id.imTabTextClosePaint);

        // Posted so it runs after the first layout pass: only then does getHeight return the
        // panel's full height, which is saved as the target height for every later open animation
        // before the panel is hidden.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                ll_more_feature_view_ultility_containerHeight = ll_more_feature_view_ultility_container.getHeight();
                isMoreFeatureModeEnable = false;
                more_feature_view.setVisibility(View.GONE);
            }
        });

        // Order matters: initSMS creates sendTransaction, which the explicit sent-SMS broadcast
        // below is attached to, and initEvent needs every view bound above.
        initSettings();
        initSMS();
        initEvent();
        // The transaction broadcasts the result of each sent text with this explicit intent
        // action.
        Intent intent = new Intent("com.sms.mms.message.messenger.s9theme.xtheme.sms_status");

        sendTransaction.setExplicitBroadcastForSentSms(intent);

        // Restores the saved draft for this thread into the input, which also fires the text
        // watcher and sets the send icon.
        String draft = SMSUltils.getDraft(getContext(), threadID);
        edt_message_input.setText(draft + "");
        ll_content_container = rootView.findViewById(R.id.ll_content_container);
        try {
            // Theme values come from fragment.message_detail_fragment in the theme JSON; a missing
            // key throws JSONException and the remaining theming after that point is skipped.
            JSONObject jsonObject = ContextSessionData.getInstance().jsonThemeFile.getJSONObject("fragment").getJSONObject("message_detail_fragment");

            String theme_path = ContextSessionData.getInstance().theme_path;
            GradientDrawable my_message_input_bottom_gradient_drawable = (GradientDrawable) ((LinearLayout) rootView.findViewById(R.id.ll_message_input_container)).getBackground();
            // Both branches fill the input background with the same colour; only the 1dp stroke
            // differs, white over the main background and grey otherwise.
            if (ContextSessionData.getInstance().usedMainBackground()) {
                my_message_input_bottom_gradient_drawable.setColor(Color.parseColor(jsonObject.getString("ll_message_input_bottom_view_bg_color")));
                my_message_input_bottom_gradient_drawable.setStroke(Ultility.dpToPx(getContext(), 1), 0xffffffff);
            } else {
                my_message_input_bottom_gradient_drawable.setColor(Color.parseColor(jsonObject.getString("ll_message_input_bottom_view_bg_color")));
                my_message_input_bottom_gradient_drawable.setStroke(Ultility.dpToPx(getContext(), 1), Color.parseColor("#c7c7cc"));
            }

            edt_message_input.setHintTextColor(Color.parseColor(jsonObject.getString("edt_colorx")));
            edt_message_input.setTextColor(Color.parseColor(jsonObject.getString("edt_colorx")));
            tvTimeSet.setTextColor(Color.parseColor(jsonObject.getString("edt_colorx")));
            imv_delay_icon_path = Uri.fromFile(new File(theme_path + jsonObject.getString("imv_delay_icon")));
            imv_delay_selected_icon_path = Uri.fromFile(new File(theme_path + jsonObject.getString("imv_delay_selected_icon")));
            imv_more_icon_path = Uri.fromFile(new File((jsonObject.getString("imv_more_icon"))));
            imv_camera_icon_path = Uri.fromFile(new File(theme_path + jsonObject.getString("imv_camera_icon")));
            imv_camera_selected_icon_path = Uri.fromFile(new File(theme_path + jsonObject.getString("imv_camera_selected_icon")));
            imv_draw_icon_path = Uri.fromFile(new File(theme_path + jsonObject.getString("imv_draw_icon")));
            imv_draw_selected_icon_path = Uri.fromFile(new File(theme_path + jsonObject.getString("imv_draw_selected_icon")));
            imv_send_btn_brown_icon_path = Uri.fromFile(new File(theme_path + jsonObject.getString("imv_send_brown_icon")));
            imv_send_btn_green_icon_path = Uri.fromFile(new File(theme_path + jsonObject.getString("imv_send_btn_green_icon")));

            // The utility row icons use fixed file names in the theme folder rather than names
            // from the JSON.
            ic_delay = Uri.fromFile(new File(theme_path + "ic_delay.png"));
            ic_delay_selected = Uri.fromFile(new File(theme_path + "ic_delay_selected.png"));
            ic_emoji = Uri.fromFile(new File(theme_path + "ic_emoji.png"));
            ic_emoji_selected = Uri.fromFile(new File(theme_path + "ic_emoji_selected.png"));
            ic_google_map = Uri.fromFile(new File(theme_path + "ic_google_map.png"));
            ic_google_map_selected = Uri.fromFile(new File(theme_path + "ic_google_map_selected.png"));
            ic_youtube = Uri.fromFile(new File(theme_path + "ic_youtube.png"));
            ic_youtube_selected = Uri.fromFile(new File(theme_path + "ic_youtube_selected.png"));
            ic_hand_draw = Uri.fromFile(new File(theme_path + "ic_hand_draw.png"));
            ic_hand_draw_selected = Uri.fromFile(new File(theme_path + "ic_hand_draw_selected.png"));


            ll_message_input_bottom_view.setBackgroundColor(Color.parseColor(jsonObject.getString("ll_message_input_bottom_view_bg_color")));

            Glide.with(getContext()).load(imv_draw_icon_path).into(imv_more_and_draw);
            // The camera icon is loaded as a bitmap through a SimpleTarget and set on the view by
            // hand when the load finishes.
            Glide.with(getContext()).load(imv_camera_icon_path).asBitmap().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    imv_camera.setImageBitmap(resource);
                }
            });
            Glide.with(getContext()).load(imv_send_btn_brown_icon_path).into(imv_send_btn);

            // With the main background in use, the content area is made transparent so the blurred
            // overlay image behind it shows through.
            if (!ContextSessionData.getInstance().usedMainBackground())
                ll_content_container.setBackgroundColor(Color.parseColor(jsonObject.getString("background_color")));
            else {
                ll_content_container.setBackgroundColor(Color.TRANSPARENT);
            }

            Glide.with(getActivity()).load(ic_hand_draw).dontAnimate().into(imv_hand_draw);
            Glide.with(getActivity()).load(ic_youtube).dontAnimate().into(imv_youtube);
            Glide.with(getActivity()).load(ic_google_map).dontAnimate().into(imv_map);
            Glide.with(getActivity()).load(ic_emoji).dontAnimate().into(imv_emoji);
            Glide.with(getActivity()).load(ic_delay).dontAnimate().into(imv_delay);

            // A top-level theme key for the utilities container colour takes precedence; otherwise
            // the input bar colour is reused.
            if (ContextSessionData.getInstance().jsonThemeFile.has("utilities_container_background_color")) {
                ll_ultility_container.setBackgroundColor(Color.parseColor(ContextSessionData.getInstance().jsonThemeFile.getString("utilities_container_background_color")));
            } else {
                ll_ultility_container.setBackgroundColor(Color.parseColor(jsonObject.getString("ll_message_input_bottom_view_bg_color")));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


        // A custom background is loaded only when its URI is non-empty and the option is on; it is
        // scaled to the screen height and blurred asynchronously into imv_overlay.
        if (!ContextSessionData.getInstance().backgroundImageUri.equals("") && ContextSessionData.getInstance().customBackgroundOn) {
            Glide.with(getContext()).load(ContextSessionData.getInstance().backgroundImageUri).asBitmap().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    try {

                        int screenHeight = Ultility.getScreenHeight(getContext());
                        // The width is scaled by the same factor as the height to keep the aspect
                        // ratio: a 1000x2000 image on a 1600px-tall screen gives scale 0.8, so the
                        // bitmap becomes 800x1600.
                        float scale = (float) screenHeight / (float) resource.getHeight();
                        int newWidth = (int) ((float) resource.getWidth() * scale);
                        int newHeight = screenHeight;
                        resource = Bitmap.createScaledBitmap(resource, newWidth, newHeight, true);
                        Blurry.with(getContext())
                                .radius(ContextSessionData.getInstance().blurRadius)
                                .async()
                                .from(resource).into(imv_overlay);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    }

    /**
     * Text sends use the send library's default settings; no MMSC or proxy is needed for them.
     */
    private void initSMS() {
        sendSettings = new com.klinker.android.send_message.Settings();
        sendTransaction = new Transaction(getContext(), sendSettings);
    }

    /**
     * On devices below Lollipop with no MMSC stored, default APNs are loaded first so that MMS
     * sends have a server to use.
     */
    private void initSettings() {

        mmsSettings = Settings.get(getActivity());
        if (TextUtils.isEmpty(mmsSettings.getMmsc()) && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            initApns();
        }
    }

    /**
     * When the APN setup finishes, the settings are read again with the flag set to true,
     * replacing the copy read before the APNs existed.
     */
    private void initApns() {
        ApnUtils.initDefaultApns(getActivity(), new ApnUtils.OnApnFinishedListener() {
            @Override
            public void onFinished() {
                mmsSettings = Settings.get(getActivity(), true);
            }
        });
    }

    /**
     * Clears the delay so the next send goes out at once, and hides the chip; also called when
     * media is picked, since onSetDelay refuses a delay while media is pending.
     */
    private void removeDelay() {
        currentTimeDelay = 0;
        tvTimeSet.setText("");
        rlTime.setVisibility(View.GONE);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initEvent() {

        // Tapping the delay chip cancels the pending delay.
        rlTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeDelay();
            }
        });
        // Like the map, YouTube, emoji and hand-draw buttons below, this opens the panel when it
        // is closed and then selects its feature, which replaces the panel fragment only if that
        // feature was not already shown.
        imv_delay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isMoreFeatureModeEnable) {
                    showMoreFeatureBottomView();
                }
                updateMoreFeature(NewSMSFragment.MORE_FEATURE_SELECTED_ITEM.DELAY);
            }
        });
        // When the panel is closed, it reopens on the last feature unless that was NONE or CAMERA,
        // in which case HAND_WRITING is used; for example, last EMOJI reopens EMOJI, last CAMERA
        // opens handwriting. When open, it closes the panel, except over the camera panel, where
        // it switches to handwriting.
        imv_more_and_draw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isMoreFeatureModeEnable) {
                    showMoreFeatureBottomView();
                    updateMoreFeature(moreFeatureSelectedItem != NewSMSFragment.MORE_FEATURE_SELECTED_ITEM.NONE && moreFeatureSelectedItem != NewSMSFragment.MORE_FEATURE_SELECTED_ITEM.CAMERA ? moreFeatureSelectedItem : NewSMSFragment.MORE_FEATURE_SELECTED_ITEM.HAND_WRITING);
                } else {
                    if (moreFeatureSelectedItem != NewSMSFragment.MORE_FEATURE_SELECTED_ITEM.CAMERA) {
                        hideMoreFeatureBottomView(false);
                    } else {
                        updateMoreFeature(NewSMSFragment.MORE_FEATURE_SELECTED_ITEM.HAND_WRITING);
                    }
                }

            }
        });
        imv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isMoreFeatureModeEnable) {
                    showMoreFeatureBottomView();
                }
                updateMoreFeature(NewSMSFragment.MORE_FEATURE_SELECTED_ITEM.CAMERA);
            }
        });

        // Starting a drag on the list hides the keyboard.
        rv_message_detail.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    Ultility.hideKeyboard(getContext(), edt_message_input);
                }
            }
        });

        // An overscroll that starts from idle at either end hides the keyboard and drops focus
        // from the input.
        overScrollBounceEffectDecorator.setOverScrollStateListener(new IOverScrollStateListener() {
            @Override
            public void onOverScrollStateChange(IOverScrollDecor decor, int oldState, int newState) {
                if (oldState == IOverScrollState.STATE_IDLE && (newState == IOverScrollState.STATE_DRAG_START_SIDE || newState == IOverScrollState.STATE_DRAG_END_SIDE)) {
                    Ultility.hideKeyboard(getContext(), edt_message_input);
                    edt_message_input.clearFocus();
                }
            }
        });

        // Each touch on the input removes any earlier pending scroll and posts a new one 500 ms
        // later, so a burst of touches causes one scroll to the newest message; returning false
        // lets the EditText still handle the touch.
        edt_message_input.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (rv_message_detailRunnable != null) {
                    rv_message_detail.removeCallbacks(rv_message_detailRunnable);
                }
                rv_message_detailRunnable = new Runnable() {
                    @Override
                    public void run() {
                        rv_message_detail.smoothScrollToPosition(0);
                        rv_message_detailRunnable = null;
                    }
                };
                rv_message_detail.postDelayed(rv_message_detailRunnable, 500);
                hideMoreFeature();
                return false;
            }
        });

        imv_send_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performSendMessage();
            }
        });
        // Gaining focus closes the feature panel with its animation, so the keyboard and the panel
        // are never shown together.
        edt_message_input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    hideMoreFeatureBottomView(false);
                }
            }
        });
        // Closing the image preview clears every pending attachment field, not only the URI, so no
        // stale drawing, bitmap or emoji is sent afterwards, and then refreshes the send icon.
        imvCloseImMms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rlMmsImage.setVisibility(View.GONE);
                currentUri = null;
                arrPointPaint = null;
                currentBitmap = null;
                currentEmoji = null;
                updateUI();
            }
        });
        // Closing the drawing preview clears the same four fields, so either close button drops
        // whatever attachment is pending.
        imvCloseCanvas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rlMmsPaint.setVisibility(View.GONE);
                arrPointPaint = null;
                currentBitmap = null;
                currentEmoji = null;
                currentUri = null;
                updateUI();
            }
        });
        // The send icon follows the input text on every change through updateUI.
        edt_message_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                updateUI();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        imv_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isMoreFeatureModeEnable) {
                    showMoreFeatureBottomView();
                }
                updateMoreFeature(NewSMSFragment.MORE_FEATURE_SELECTED_ITEM.GOOGLE_MAP);
            }
        });
        imv_youtube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isMoreFeatureModeEnable) {
                    showMoreFeatureBottomView();
                }
                updateMoreFeature(NewSMSFragment.MORE_FEATURE_SELECTED_ITEM.YOUTUBE);
            }
        });
        imv_emoji.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isMoreFeatureModeEnable) {
                    showMoreFeatureBottomView();
                }
                updateMoreFeature(NewSMSFragment.MORE_FEATURE_SELECTED_ITEM.EMOJI);
            }
        });
        imv_hand_draw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isMoreFeatureModeEnable) {
                    showMoreFeatureBottomView();
                }
                updateMoreFeature(NewSMSFragment.MORE_FEATURE_SELECTED_ITEM.HAND_WRITING);
            }
        });
    }

    /**
     * With handwriting points pending, a GIF is generated behind a dialog the user cannot cancel
     * and its URI becomes currentUri before sendMMS runs; if generation returns null, a toast is
     * shown and the points stay pending. Without points, sendMMS runs directly.
     */
    private void checkGenGIFandSendMMS() {
        if (arrPointPaint != null && arrPointPaint.size() != 0) {

            final ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Generating GIF ...");
            progressDialog.show();

            MyHandWritingCanvas.generateGIF(arrPointPaint, new MyHandWritingCanvas.OnGIFGenerateCallback() {
                @Override
                public void onGIFGenerateComplete(Uri uri) {
                    if (uri != null) {
                        currentUri = uri;
                        sendMMS();
                    } else {
                        Toast.makeText(getContext(), "Error occurs, please try again later", Toast.LENGTH_LONG).show();
                    }
                    progressDialog.dismiss();
                }
            });
        } else {
            sendMMS();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void sendMMS() {
        // Captured before the input is cleared a few lines below, since the worker thread uses
        // this copy.
        final String messageToSend = edt_message_input.getText().toString();
        if (currentUri != null || currentEmoji != null) {
            rlMmsImage.setVisibility(View.GONE);
        }

        if (arrPointPaint != null) {
            rlMmsPaint.setVisibility(View.GONE);
        }

        edt_message_input.setText("");
        updateUI();

        new AsyncTask<Void, ItemMessageEntity, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                isSendingMMS = true;


                // A fresh settings object per send, filled from mmsSettings with system sending
                // turned on, is shared by every recipient's transaction.
                com.klinker.android.send_message.Settings mmsSendSettings = new com.klinker.android.send_message.Settings();
                mmsSendSettings.setMmsc(mmsSettings.getMmsc());
                mmsSendSettings.setProxy(mmsSettings.getMmsProxy());
                mmsSendSettings.setPort(mmsSettings.getMmsPort());
                mmsSendSettings.setUseSystemSending(true);


                // Each number gets its own Transaction, Message and local row, so two numbers
                // produce two MMS sends and two new bubbles.
                for (String number : numbers) {

                    ItemMessageEntity msText = new ItemMessageEntity();
                    msText.body = messageToSend;
                    msText.typeMMS = ItemMessageEntity.IS_MMS_IMG;
                    msText.date = System.currentTimeMillis();
                    msText.id = -1;
                    msText.threadId = threadID;
                    msText.type = ItemMessageEntity.OUTBOX;
                    msText.read = 1;
                    // The picked bitmap's bytes go into the local row so the bubble can show the
                    // image; when a URI is also set, the raw file bytes read below replace them.
                    if (currentBitmap != null) {
                        msText.typeMMS = ItemMessageEntity.IS_MMS_IMG;
                        byte[] byteData = UntilSoundAndImage.bitmapToByte(currentBitmap);
                        msText.dataMMS = byteData;
                    }

                    Transaction mmsSendTransaction = new Transaction(getActivity(), mmsSendSettings);
                    Message mms = new Message(messageToSend, number);
                    if (currentUri != null) {
                        try {
                            // If opening or reading the URI fails, the error is printed and the
                            // message goes out with its text and no media part.
                            InputStream media = getContext().getContentResolver().openInputStream(currentUri);
                            byte[] imageData = FileUltils.getBytes(media);
                            media.close();
                            // The part is labelled with its type from the content resolver or the
                            // file extension (a handwriting drawing is a .gif), else image/gif.
                            String type = getContext().getContentResolver().getType(currentUri);
                            if (type == null) type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(currentUri.toString()));
                            mms.setMedia(imageData, type != null ? type : "image/gif");

                            msText.typeMMS = ItemMessageEntity.IS_MMS_IMG;
                            msText.dataMMS = imageData;

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    // The row goes to the list on the UI thread, in step with the adapter.
                    publishProgress(msText);


                    // The emoji is read by its asset name and attached as a decoded bitmap; an
                    // IOException leaves it out of the message.
                    if (currentEmoji != null) {
                        try {
                            InputStream emoji = getContext().getAssets().open(currentEmoji);
                            mms.setImage(BitmapFactory.decodeStream(emoji));
                            emoji.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    mmsSendTransaction.sendNewMessage(mms, Transaction.NO_THREAD_ID);

                }
                return null;
            }

            @Override
            protected void onProgressUpdate(ItemMessageEntity... values) {
                super.onProgressUpdate(values);
                // The new row goes to index 0, the bottom of the reversed list. After a
                // handwriting send the whole list is refreshed; otherwise a single insert is
                // signalled, and both scroll to the newest message.
                contentMessageData.add(0, values[0]);
                if (arrPointPaint != null) {
                    adapter.notifyDataSetChanged();
                    rv_message_detail.smoothScrollToPosition(0);
                } else {
                    adapter.notifyItemInserted(0);
                    rv_message_detail.smoothScrollToPosition(0);
                }
                isSendingMMS = false;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Runs on the UI thread after every recipient has been sent, so the pending
                // attachment is cleared only once it is no longer read.
                arrPointPaint = null;
                currentUri = null;
                currentEmoji = null;
                currentBitmap = null;
            }
        }.execute();

    }

    /**
     * Checks run in order: a missing number, the default-SMS-app requirement, a pending attachment
     * that takes the MMS path, empty text; only then is the text sent now or queued with the
     * delay.
     */
    private void performSendMessage() {
        if (numbers.length == 0) {
            Toast.makeText(getActivity(), "Can not find phone number ...", Toast.LENGTH_LONG).show();
            return;
        }
        boolean mIsDefaultSms = SMSUltils.isDefaultSmsApp(getContext());
        if (!mIsDefaultSms) {
            SMSUltils.askForDefaultSmsApp(getActivity(), REQUEST_DEFAULT_SMS_PERMISSION);
            return;
        }

        if (currentUri != null || arrPointPaint != null || currentEmoji != null) {
            checkGenGIFandSendMMS();
            return;
        }

        //send sms
        if (edt_message_input.getText().toString().equals(""))
            return;

        String message = edt_message_input.getText().toString();
        // With no delay, each number gets its own message through the shared transaction.
        if (currentTimeDelay==0) {
            for (int i = 0; i < numbers.length; i++) {
                Message sendSMS = new Message(message, numbers[i]);
                sendTransaction.sendNewMessage(sendSMS, Transaction.NO_THREAD_ID);
            }

            // For more than one number, an extra outbox row with status -5 is written to the SMS
            // provider under the thread of the whole address set; the HashSet drops repeated
            // numbers, so numbers A, B and A give the thread of A and B.
            if (numbers.length > 1) {
                Calendar cal = Calendar.getInstance();

                ContentValues values = new ContentValues();
                values.put(Telephony.TextBasedSmsColumns.BODY, message);
                values.put(Telephony.TextBasedSmsColumns.DATE, cal.getTimeInMillis() + "");
                values.put(Telephony.TextBasedSmsColumns.READ, 1);
                values.put(Telephony.TextBasedSmsColumns.TYPE, Telephony.TextBasedSmsColumns.MESSAGE_TYPE_OUTBOX);
                values.put(Telephony.TextBasedSmsColumns.STATUS, -5);
                HashSet<String> addresses = new HashSet<>();
                addresses.addAll(Arrays.asList(numbers));
                values.put(Telephony.TextBasedSmsColumns.THREAD_ID, Utils.getOrCreateThreadId(getContext(), addresses));
                Uri sendUri = Uri.parse("content://sms");

                getContext().getContentResolver().insert(sendUri, values);
            }

            // Local placeholder with id -1 and status -5, which the adapter shows as "Sending..".
            // Send-result and refresh events later swap it for the stored row.
            ItemMessageEntity itemMessageEntity = new ItemMessageEntity();
            itemMessageEntity.id = -1;
            itemMessageEntity.body = message;
            itemMessageEntity.date = System.currentTimeMillis();
            itemMessageEntity.threadId = threadID;
            itemMessageEntity.type = ItemMessageEntity.SENT;
            itemMessageEntity.status = -5;
            itemMessageEntity.typeMMS = 2;


            contentMessageData.add(0, itemMessageEntity);
            adapter.notifyItemInserted(0);
            rv_message_detail.smoothScrollToPosition(0);
        } else {
            // Delayed sends need the activity's headless send service; when it is null, a toast is
            // shown and the method returns with the text still in the input.
            MainActivity mainActivity = (MainActivity) getActivity();
            if(mainActivity.headlessSmsSendService==null){

                Toast.makeText(getContext(),"Error: service!, please try again latter!",Toast.LENGTH_SHORT).show();

                return;
            }
            for (String number : numbers) {
                // Each message is written to the provider first; the last path segment of the
                // returned URI is the new row id, so a URI ending in /42 gives 42, which is passed
                // to the service with the delay in minutes.
                Uri uriPush = SMSUltils.pushToSql(getContext(),number,message);

                String[] uriParts = uriPush.toString().split("/");
                String id = uriParts[uriParts.length-1]+"";
                mainActivity.headlessSmsSendService.addMessDelay(Integer.parseInt(id),number,message,currentTimeDelay);

                ItemMessageEntity itemMessageEntity = new ItemMessageEntity();
                itemMessageEntity.id = Integer.parseInt(id);
                itemMessageEntity.body = message;
                itemMessageEntity.type = ItemMessageEntity.SENT;
                // Status -6 makes the adapter show "Wait delay..." for this row.
                itemMessageEntity.status = -6;
                itemMessageEntity.isMe();

                itemMessageEntity.date = System.currentTimeMillis();

                contentMessageData.add(0, itemMessageEntity);
                adapter.notifyItemInserted(0);
            }
            Toast.makeText(getContext(),"Success set delay!",Toast.LENGTH_SHORT).show();

        }

        // Reached after either send path but not after the early returns: clears the input and the
        // delay and saves an empty draft for the thread.
        edt_message_input.setText("");
        currentTimeDelay = 0;
        tvTimeSet.setText("");
        rlTime.setVisibility(View.GONE);

        SMSUltils.saveDraft(getContext(), "", threadID, recipient_ids);
    }


    /**
     * Resends a stored message's body to every number, deletes the old provider row by its id,
     * removes it from the list and inserts a fresh placeholder at the bottom. If an attachment is
     * pending, that MMS is sent instead and the row is left unchanged.
     */
    private void resendSMS(int position) {
        boolean mIsDefaultSms = SMSUltils.isDefaultSmsApp(getContext());
        if (!mIsDefaultSms) {
            SMSUltils.askForDefaultSmsApp(getActivity(), REQUEST_DEFAULT_SMS_PERMISSION);
            return;
        }
        if (position >= contentMessageData.size()) {
            return;
        }

        if (currentUri != null || arrPointPaint != null || currentEmoji != null) {
            checkGenGIFandSendMMS();
            return;
        }

        String message = contentMessageData.get(position).body;
        for (int i = 0; i < numbers.length; i++) {
            Message sendSMS = new Message(message, numbers[i]);
            sendTransaction.sendNewMessage(sendSMS, Transaction.NO_THREAD_ID);
        }

        Uri uri = Uri.parse("content://sms/" + contentMessageData.get(position).id);

        int deletedRows = getContext().getContentResolver().delete(uri, null, null);
        Ultility.log("" + deletedRows + " row deleted ...");

        contentMessageData.remove(position);
        adapter.notifyItemRemoved(position);
        edt_message_input.setText("");


        //a new mess
        ItemMessageEntity itemMessageEntity = new ItemMessageEntity();
        itemMessageEntity.id = -1;
        itemMessageEntity.body = message;
        itemMessageEntity.date = System.currentTimeMillis();
        itemMessageEntity.threadId = threadID;
        itemMessageEntity.status = -5;
        itemMessageEntity.type = ItemMessageEntity.SENT;
        itemMessageEntity.typeMMS = 2;


        contentMessageData.add(0, itemMessageEntity);
        adapter.notifyItemInserted(0);
        rv_message_detail.smoothScrollToPosition(0);
        SMSUltils.saveDraft(getContext(), "", threadID, recipient_ids);

    }

    private void hideMoreFeature() {

    }

    private void showMoreFeature() {
        edt_message_input.clearFocus();
    }

    /**
     * Saves whatever is in the input as this thread's draft, together with the recipient ids.
     */
    public void saveDraft() {
        String draft = edt_message_input.getText().toString();
        SMSUltils.saveDraft(getContext(), draft, threadID, recipient_ids);
    }

    @Override
    public void updateUI() {

        if (currentUri != null || arrPointPaint != null || currentEmoji != null) {
            Glide.with(getActivity()).load(imv_send_btn_green_icon_path).dontAnimate().into(imv_send_btn);
            return;
        }
        if (edt_message_input.getText().toString().equals("")) {
            Glide.with(getActivity()).load(imv_send_btn_brown_icon_path).dontAnimate().into(imv_send_btn);
        } else {
            Glide.with(getActivity()).load(imv_send_btn_green_icon_path).dontAnimate().into(imv_send_btn);
        }
    }

    /**
     * EventBus delivery is tied to onStart and onStop, so every subscriber method in this class
     * runs only while the fragment is started and events sent while it is stopped are not seen.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread for each incoming-SMS event: re-reads the whole thread, removes
     * local placeholders and inserts any message whose id is not yet in the list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(IncomingSmsReceiver.IncomingSmsMessageEvent incomingSmsMessageEvent) {
        Ultility.log("IncomingSmsReceiver.IncomingSmsMessageEvent invoked ...");
        try {
            SMSUltils.readMessageContent(getContext(), threadID, false, new SMSUltils.OnReadContentMessageCallback() {
                @Override
                public void onReadContentMessageComplete(ArrayList<ItemMessageEntity> messages) {

                    try {
                        // Rows with a negative id are local placeholders shown before the provider
                        // assigned an id. They are dropped first so the re-read list, the whole
                        // thread, can replace them without duplicates.
                        for (int i = contentMessageData.size() - 1; i >= 0; i--) {
                            if (contentMessageData.get(i).id < 0) {
                                contentMessageData.remove(i);
                                adapter.notifyItemRemoved(i);
                            }
                        }
                        // The re-read list is newest-first, so it is walked from its oldest
                        // message and each new one lands above the ones before it.
                        for (int j = messages.size() - 1; j >= 0; j--) {
                            // A linear search by id over the current list for each read message; a
                            // match means the message is already shown and is skipped.
                            int indexInDatasource = -1;
                            for (int i = 0; i < contentMessageData.size(); i++) {
                                if (messages.get(j).id == contentMessageData.get(i).id) {
                                    indexInDatasource = i;

                                    break;
                                }
                            }
                            if (indexInDatasource < 0) {
                                contentMessageData.add(0, messages.get(j));
                                adapter.notifyItemInserted(0);
                                // Each newly found message is scrolled into view and marked read
                                // if it was unread, as in the first load.
                                rv_message_detail.smoothScrollToPosition(0);

                                if (messages.get(j).read==0){

                                    SMSUltils.markMessageRead(getContext(), messages.get(j).id, messages.get(j).typeMMS == ItemMessageEntity.IS_SMS);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        } catch (SMSUltils.NoPermissionException e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SmsSendStatusReceiver.SmsResultMessageEvent smsResultMessageEvent) {
        Ultility.log("SmsResultMessageEvent id = " + smsResultMessageEvent.listid[0] + "/" + smsResultMessageEvent.listid[1]);

        try {
            int[] idAndStatus = smsResultMessageEvent.listid;
            int messageid = idAndStatus[0];
            ItemMessageEntity itemMessageEntity = SMSUltils.readAMessageContent(getContext(), messageid);

            itemMessageEntity.status = idAndStatus[1];

            Ultility.log("item body = " + itemMessageEntity.body);

            for (int i = contentMessageData.size() - 1; i >= 0; i--) {
                // Sent-status results are matched to placeholders (id -1) by body text, or by id
                // to the stored row a refresh put in a placeholder's place. Several pending
                // messages with the same body all take this one result.
                if (contentMessageData.get(i).id == -1 || contentMessageData.get(i).id == messageid) {
                    if (itemMessageEntity.body.equals(contentMessageData.get(i).body)) {
                        contentMessageData.set(i, itemMessageEntity);
                        adapter.notifyItemChanged(i);
                    }
                }
            }

        } catch (SMSUltils.NoPermissionException e) {
            e.printStackTrace();
        }

    }

    /**
     * Turns the first row with the event's id back into a placeholder with id -1 and status -5, so
     * the next send-result event matches it by body again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeIDSend(OnChangIdSend event) {
        for (int i = 0; i < contentMessageData.size(); i++) {
            if (contentMessageData.get(i).id == event.id) {
                contentMessageData.get(i).id = -1;
                contentMessageData.get(i).status = -5;
                adapter.notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Any running animation is cancelled and the container made visible before the early return,
     * so a second call while open still leaves the panel visible. Otherwise the keyboard is hidden
     * and the height grows over 300 ms from its current value to the height saved after the first
     * layout.
     */
    private void showMoreFeatureBottomView() {

        if (currentMoreFeatureBottomViewAnimator != null) {
            currentMoreFeatureBottomViewAnimator.cancel();
            currentMoreFeatureBottomViewAnimator = null;
        }

        more_feature_view.setVisibility(View.VISIBLE);
        if (isMoreFeatureModeEnable) {
            return;
        }
        isMoreFeatureModeEnable = true;


        Ultility.hideKeyboard(getContext(), edt_message_input);
        edt_message_input.clearFocus();
        currentMoreFeatureBottomViewAnimator = ViewAnimator.animate(ll_more_feature_view_ultility_container)
                .height(ll_more_feature_view_ultility_container.getHeight(), ll_more_feature_view_ultility_containerHeight)
                .duration(300).onStop(new AnimationListener.Stop() {
                    @Override
                    public void onStop() {
                        currentMoreFeatureBottomViewAnimator = null;
                    }
                })
                .start();


    }


    /**
     * Marks the panel closed and shrinks it to height 0, over 300 ms or at once when instantly is
     * true. HIDE_WITH_SAVE keeps the current selection, so the more button can reopen the same
     * feature; more_feature_view itself stays visible.
     */
    private void hideMoreFeatureBottomView(boolean instantly) {
        if (currentMoreFeatureBottomViewAnimator != null) {
            currentMoreFeatureBottomViewAnimator.cancel();
            currentMoreFeatureBottomViewAnimator = null;
        }
        if (!isMoreFeatureModeEnable) {
            return;
        }
        isMoreFeatureModeEnable = false;
        updateMoreFeature(NewSMSFragment.MORE_FEATURE_SELECTED_ITEM.HIDE_WITH_SAVE);
        currentMoreFeatureBottomViewAnimator = ViewAnimator.animate(ll_more_feature_view_ultility_container)
                .height(ll_more_feature_view_ultility_container.getHeight(), 0).duration(instantly ? 0 : 300).onStop(new AnimationListener.Stop() {
                    @Override
                    public void onStop() {
                        currentMoreFeatureBottomViewAnimator = null;
                    }
                })
                .start();
    }

    /**
     * Every utility icon is reset to its plain variant first, then the chosen feature's fragment
     * is placed in more_feature_view only if it differs from the current one, and its icons are
     * marked. NONE empties the container; HIDE_WITH_SAVE returns before the selection is stored.
     */
    private void updateMoreFeature(NewSMSFragment.MORE_FEATURE_SELECTED_ITEM item) {

        Glide.with(getActivity()).load(imv_draw_icon_path).dontAnimate().into(imv_more_and_draw);
        Glide.with(getActivity()).load(imv_camera_icon_path).dontAnimate().into(imv_camera);
        Glide.with(getActivity()).load(ic_youtube).dontAnimate().into(imv_youtube);
        Glide.with(getActivity()).load(ic_google_map).dontAnimate().into(imv_map);
        Glide.with(getActivity()).load(ic_emoji).dontAnimate().into(imv_emoji);
        Glide.with(getActivity()).load(ic_hand_draw).dontAnimate().into(imv_hand_draw);
        Glide.with(getActivity()).load(ic_delay).dontAnimate().into(imv_delay);
        switch (item) {
            case DELAY:
                if (moreFeatureSelectedItem != item) {
                    MyDelayFragment fragment = MyDelayFragment.newIntance();
                    fragment.setDelay = this;
                    // The replace goes through the activity's fragment manager into this
                    // fragment's container, and commit is applied asynchronously.
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.more_feature_view, fragment).commit();
                }
                Glide.with(getActivity()).load(ic_delay_selected).dontAnimate().into(imv_delay);
                Glide.with(getActivity()).load(imv_draw_selected_icon_path).dontAnimate().into(imv_more_and_draw);
                break;
            case HAND_WRITING:
                if (moreFeatureSelectedItem != item) {
                    MyHandWritingFragment fragment = MyHandWritingFragment.newInstance();
                    fragment.sendHandWritingListener = this;
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.more_feature_view, fragment).commit();
                }

                Glide.with(getActivity()).load(ic_hand_draw_selected).dontAnimate().into(imv_hand_draw);
                Glide.with(getActivity()).load(imv_draw_selected_icon_path).dontAnimate().into(imv_more_and_draw);
                break;
            // Unlike the other features, the camera marks only its own icon and leaves the
            // more/draw icon plain.
            case CAMERA:
                if (moreFeatureSelectedItem != item) {
                    MyGalleryFragment fragment = MyGalleryFragment.newInstance();
                    fragment.onSelectedListener = this;
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.more_feature_view, fragment).commit();
                }

                Glide.with(getActivity()).load(imv_camera_selected_icon_path).dontAnimate().into(imv_camera);
                break;
            case GOOGLE_MAP:
                if (moreFeatureSelectedItem != item) {
                    MapFragment fragment = MapFragment.newInstance();
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.more_feature_view, fragment).commit();
                }

                Glide.with(getActivity()).load(ic_google_map_selected).dontAnimate().into(imv_map);
                Glide.with(getActivity()).load(imv_draw_selected_icon_path).dontAnimate().into(imv_more_and_draw);
                break;
            case EMOJI:
                if (moreFeatureSelectedItem != item) {
                    EmojiFragment fragment = EmojiFragment.newInstance(this);
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.more_feature_view, fragment).commit();
                }

                Glide.with(getActivity()).load(ic_emoji_selected).dontAnimate().into(imv_emoji);
                Glide.with(getActivity()).load(imv_draw_selected_icon_path).dontAnimate().into(imv_more_and_draw);
                break;
            case YOUTUBE:
                if (moreFeatureSelectedItem != item) {
                    YoutubeFragment fragment = YoutubeFragment.newInstance();
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.more_feature_view, fragment).commit();
                }
                Glide.with(getActivity()).load(ic_youtube_selected).dontAnimate().into(imv_youtube);
                Glide.with(getActivity()).load(imv_draw_selected_icon_path).dontAnimate().into(imv_more_and_draw);
                break;
            case NONE:
                more_feature_view.removeAllViews();
                break;
            case HIDE_WITH_SAVE:
                return;
        }
        this.moreFeatureSelectedItem = item;
    }

    /**
     * Full panel height captured after the first layout in onViewCreated; the open animation grows
     * to it.
     */
    private float ll_more_feature_view_ultility_containerHeight;
    private LinearLayout ll_more_feature_view_ultility_container;

    @Override
    public void onSelected(Uri uri, boolean isImage) {
        updateMultiMedia(uri, isImage);
    }

    @Override
    public void sentMedia(ArrayList<PointPaint> arrPointPaint, int idBackground, MyHandWritingFragment handWritingFragment) {
        handWritingFragment.imBigPaint.setVisibility(View.VISIBLE);
        handWritingFragment.imSentTabMedia.setVisibility(View.GONE);
        handWritingFragment.imClearPaint.setVisibility(View.GONE);
        handWritingFragment.handWritingCanvas.removeImage();
        isImage = true;
        rlMmsPaint.setVisibility(View.VISIBLE);
        rlMmsImage.setVisibility(View.GONE);
        // The points are copied into a new list, so later changes to the panel's list do not alter
        // the pending drawing.
        this.arrPointPaint = new ArrayList<>();
        this.arrPointPaint.addAll(arrPointPaint);
        imv_send_btn.setEnabled(false);
        handWritingCanvas.setArrPointPaint(arrPointPaint);
        handWritingCanvas.paintImage(idBackground, new MyHandWritingCanvas.EndAnimationPaint() {
            @Override
            public void endPaint() {
                imv_send_btn.setEnabled(true);
            }
        });

        updateUI();

    }

    @Override
    public void sentImage(Uri uri) {
        updateMultiMedia(uri, true);
    }

    /**
     * With a non-null uri, it becomes the pending attachment and the image preview replaces the
     * drawing preview; images are decoded asynchronously into currentBitmap. A null uri leaves the
     * attachment as it was, but the icon is still refreshed and any delay cleared.
     */
    private void updateMultiMedia(Uri uri, boolean isImage) {
        if (uri != null) {
            currentUri = uri;
            rlMmsImage.setVisibility(View.VISIBLE);
            rlMmsPaint.setVisibility(View.GONE);
            if (isImage) {
                Glide.with(getContext()).load(uri).asBitmap().into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        currentBitmap = resource;
                        imvMMS.setImageBitmap(currentBitmap);
                    }
                });
            }
            this.isImage = isImage;
        }
        updateUI();
        removeDelay();
    }

    @Override
    public void onEmojiChoose(String name) {
        currentEmoji = name;
        rlMmsImage.setVisibility(View.VISIBLE);
        rlMmsPaint.setVisibility(View.GONE);
        Glide.with(getContext()).load("file:///android_asset/" + name).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                currentBitmap = resource;
                imvMMS.setImageBitmap(currentBitmap);
            }
        });
        isImage = true;
        updateUI();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MapFragment.ShareLocationWithGoogleMapMessageEvent message) {
        String googleMapLink = "https://www.google.com/maps?saddr=My+Location&daddr=" + message.latLng.latitude + "," + message.latLng.longitude;
        String url = edt_message_input.getText().toString() + " " + googleMapLink + " ";
        edt_message_input.setText(url);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(YoutubeFragment.YoutubeShareMessageEvent youtubeShareMessageEvent) {
        String youtubeLink = "https://www.youtube.com/watch?v=" + youtubeShareMessageEvent.youtubeEntity.videoID;
        String message = edt_message_input.getText().toString() + " " + youtubeLink + " ";
        edt_message_input.setText(message);
    }

    @Override
    public void onSetDelay(int minute) {
        if (currentUri != null || currentBitmap != null || currentEmoji != null) {
            Toast.makeText(getContext(), "Error: delay for mms will be next update!", Toast.LENGTH_SHORT).show();
            return;
        }
        currentTimeDelay = minute;
        rlTime.setVisibility(View.VISIBLE);
        // The delay is in minutes, as the delay picker gives it.
        tvTimeSet.setText(currentTimeDelay+" minutes");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Binds each row of contentMessageData; implements the resend click, and each resend button's
     * tag holds its view holder so the position is read when the click happens.
     */
    private class MessageAdapter extends RecyclerView.Adapter implements View.OnClickListener {


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MessageDetailFragment.MessageVH(LayoutInflater.from(getContext()).inflate(R.layout.item_message_detail_layout, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            try {
                MessageDetailFragment.MessageVH vh = (MessageDetailFragment.MessageVH) holder;
                // Holders are recycled, so every optional view is reset before binding; without it
                // a reused row could keep another message's resend button or attachment.
                vh.resetView();

                String messageUrlColor = "#333333";
                FrameLayout.LayoutParams layoutParamsMessageContainer = (FrameLayout.LayoutParams) vh.fl_message_container.getLayoutParams();
                int leftMarginMessageContainer, rightMarginMessageContainer, topMarginMessageContainer, bottomMarginMessageContainer;
                // Top and bottom margins are 7dp for every bubble; only the side margins differ
                // between the two directions.
                topMarginMessageContainer = bottomMarginMessageContainer = Ultility.dpToPx(getContext(), 7);
                // Own messages go to the right with 100dp free on the left and 20dp on the right;
                // incoming ones mirror this. An own message whose type is neither SENT nor OUTBOX
                // gets the unsent colours and a resend button.
                if (contentMessageData.get(position).isMe()) {

                    vh.tvStatus.setVisibility(View.VISIBLE);

                    if (ContextSessionData.getInstance().jsonThemeFile.has("my_message_text_link_color")) {
                        messageUrlColor = ContextSessionData.getInstance().jsonThemeFile.getString("my_message_text_link_color");
                    } else {
                        messageUrlColor = "#007aff";
                    }

                    setLayoutGravity(Gravity.RIGHT, vh.ll_message_and_resend_container);
                    layoutParamsMessageContainer.gravity = Gravity.END | Gravity.RIGHT;
                    leftMarginMessageContainer = Ultility.dpToPx(getContext(), 100);
                    rightMarginMessageContainer = Ultility.dpToPx(getContext(), 20);
                    Ultility.log("my type == " + contentMessageData.get(position).type);
                    vh.message_content.setTextColor(ContextSessionData.getInstance().bubble_right_text_color);
                    vh.message_content.setUrlModeColor(Color.parseColor(messageUrlColor));
                    vh.preview_link.setColor("#ffffff");

                    if (contentMessageData.get(position).type != ItemMessageEntity.SENT && contentMessageData.get(position).type != ItemMessageEntity.OUTBOX) {
                        // failed message: offer resend
                        vh.tvStatus.setVisibility(View.GONE);
                        vh.imv_resend.setVisibility(View.VISIBLE);
                        vh.imv_resend.setTag(vh);
                        vh.imv_resend.setOnClickListener(this);
                        vh.ll_message_container.setBackgroundResource(R.drawable.message_detail_my_text_fail_background);
                        if (ContextSessionData.getInstance().jsonThemeFile.has("my_message_text_unsend_color"))
                            vh.message_content.setTextColor(Color.parseColor(ContextSessionData.getInstance().jsonThemeFile.getString("my_message_text_unsend_color")));

                        String colorString;
                        if (ContextSessionData.getInstance().jsonThemeFile.has("my_message_unsend_color"))
                            colorString = ContextSessionData.getInstance().jsonThemeFile.getString("my_message_unsend_color");
                        else colorString = "#e84b4b";
                        ((GradientDrawable) vh.ll_message_container.getBackground()).setColor(Color.parseColor(colorString));
                    } else {
                        //bind normal
                        vh.ll_message_container.setBackgroundResource(R.drawable.message_detail_my_text_background);
                        ((GradientDrawable) vh.ll_message_container.getBackground()).setColor(ContextSessionData.getInstance().bubble_right_bg_color);

                        vh.imv_resend.setVisibility(View.GONE);
                    }

                } else {
                    String incoming_message_text_link_color;
                    if (ContextSessionData.getInstance().jsonThemeFile.has("incoming_message_text_link_color"))
                        incoming_message_text_link_color = ContextSessionData.getInstance().jsonThemeFile.getString("incoming_message_text_link_color");
                    else
                        incoming_message_text_link_color = "#007aff";
                    messageUrlColor = incoming_message_text_link_color;
                    setLayoutGravity(Gravity.LEFT, vh.ll_message_and_resend_container);
                    vh.imv_resend.setVisibility(View.GONE);
                    layoutParamsMessageContainer.gravity = Gravity.START | Gravity.LEFT;
                    leftMarginMessageContainer = Ultility.dpToPx(getContext(), 20);
                    rightMarginMessageContainer = Ultility.dpToPx(getContext(), 100);
                    vh.message_content.setTextColor(ContextSessionData.getInstance().bubble_left_text_color);
                    vh.message_content.setUrlModeColor(Color.parseColor(messageUrlColor));
                    vh.preview_link.setColor("#000000");

                    vh.ll_message_container.setBackgroundResource(R.drawable.message_detail_text_background);
                    ((GradientDrawable) vh.ll_message_container.getBackground()).setColor(ContextSessionData.getInstance().bubble_left_bg_color);

                }
                // Status decides the label under an own bubble: -6 "Wait delay...", -5
                // "Sending..", -1 "Sended", 0 "Delived"; 4 and 32 show the resend button instead;
                // any other status leaves the views as set above.
                switch (contentMessageData.get(position).status) {
                    case -6:
                        vh.imv_resend.setVisibility(View.GONE);
                        vh.tvStatus.setText("Wait delay...");
                        break;
                    case -5:
                        vh.imv_resend.setVisibility(View.GONE);
                        vh.tvStatus.setText("Sending..");
                        break;
                    case -1:
                        vh.imv_resend.setVisibility(View.GONE);
                        vh.tvStatus.setText("Sended");
                        break;
                    case 0:
                        vh.imv_resend.setVisibility(View.GONE);
                        vh.tvStatus.setText("Delived");
                        break;
                    case 4:
                    case 32:
                        vh.tvStatus.setVisibility(View.GONE);
                        vh.imv_resend.setVisibility(View.VISIBLE);
                        vh.imv_resend.setTag(vh);
                        vh.imv_resend.setOnClickListener(this);
                        break;
                    default:
                        break;
                }

                // typeMMS 1 shows the attachment view loaded from the row's dataMMS bytes; 2 and
                // every other value hide it.
                switch (contentMessageData.get(position).typeMMS) {
                    case 2:
                        vh.imv_attachment.setVisibility(View.GONE);
                        break;
                    case 1:
                        vh.imv_attachment.setVisibility(View.VISIBLE);
                        Glide.with(getContext()).load(contentMessageData.get(position).dataMMS).into(vh.imv_attachment);
                        break;
                    default:
                        vh.imv_attachment.setVisibility(View.GONE);
                        break;
                }


                //bind content
                if (!contentMessageData.get(position).body.equals("")) {
                    vh.ll_message_container.setVisibility(View.VISIBLE);
                    vh.message_content.setAutoLinkText(contentMessageData.get(position).body + "");
                } else {
                    vh.ll_message_container.setVisibility(View.GONE);
                }

                layoutParamsMessageContainer.setMargins(leftMarginMessageContainer, topMarginMessageContainer, rightMarginMessageContainer, bottomMarginMessageContainer);

                // Only the first link in the body is previewed. Its text runs from the start of
                // group 1 to the end of the match, so the space or other non-word character the
                // pattern may match before the link is left out.
                Matcher matcher = urlPattern.matcher(contentMessageData.get(position).body);
                String matchString = "";
                if (matcher.find()) {
                    int matchStart = matcher.start(1);
                    int matchEnd = matcher.end();
                    matchString = contentMessageData.get(position).body.substring(matchStart, matchEnd);
                }

                if (!matchString.equals("")) {
                    vh.preview_link.setVisibility(View.VISIBLE);
                    vh.preview_link.makePreview(matchString, new PreviewLinkView.OnPreviewLoadCompleteCallback() {
                        @Override
                        public void onPreviewCompleteListener(boolean isResponseCallbackSuccess) {
                            Ultility.log("onPreviewCompleteListener");
                            try {
                                rv_message_detail.invalidate();
                            } catch (Exception e) {
                            }
                        }
                    });
                } else {
                    vh.preview_link.setVisibility(View.GONE);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return contentMessageData.size();
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.imv_resend) {
                int position = ((RecyclerView.ViewHolder) view.getTag()).getAdapterPosition();
                if (position >= contentMessageData.size() || position < 0)
                    return;

                switch (contentMessageData.get(position).typeMMS) {
                    case 1:
                    case 2:
                        break;
                    default:
                        resendSMS(position);
                        break;
                }

            }
        }
    }

    /**
     * Holds the views of one message row; the link click handler is set once here rather than on
     * every bind.
     */
    private class MessageVH extends RecyclerView.ViewHolder {
        LinearLayout ll_message_and_resend_container;
        AutoLinkTextView message_content;
        TextView tvStatus;
        FrameLayout fl_message_container;
        ImageView imv_resend;
        PreviewLinkView preview_link;
        LinearLayout ll_message_container;
        ImageView imv_attachment;

        public MessageVH(View itemView) {
            super(itemView);

            ll_message_and_resend_container = itemView.findViewById(R.id.ll_message_and_resend_container);
            message_content = itemView.findViewById(R.id.message_content);
            message_content.addAutoLinkMode(AutoLinkMode.MODE_URL);
            message_content.enableUnderLine();
            message_content.setAutoLinkOnClickListener(new AutoLinkOnClickListener() {
                @Override
                public void onAutoLinkTextClick(AutoLinkMode autoLinkMode, String matchedText) {
                    if (autoLinkMode == AutoLinkMode.MODE_URL) {
                        try {
                            matchedText = matchedText.trim();
                            Uri newIntentUri = Uri.parse(matchedText);
                            Ultility.log("match text = " + matchedText);
                            if (!matchedText.startsWith("http://") && !matchedText.startsWith("https://")) {
                                newIntentUri = Uri.parse("http://" + matchedText);
                                Ultility.log("vao day ...");
                            }
                            Intent newIntent = new Intent(Intent.ACTION_VIEW, newIntentUri);
                            if (newIntent.resolveActivity(getContext().getPackageManager()) != null) {
                                startActivity(newIntent);
                            }
                        } catch (Exception e) {
                        }

                    }
                }
            });
            tvStatus = itemView.findViewById(R.id.smsStatus);
            fl_message_container = itemView.findViewById(R.id.fl_message_container);
            imv_resend = itemView.findViewById(R.id.imv_resend);
            preview_link = itemView.findViewById(R.id.preview_link);
            ll_message_container = itemView.findViewById(R.id.ll_message_container);
            imv_attachment = itemView.findViewById(R.id.imv_attachment);
        }

        /**
         * Puts every optional view back to its default visibility before a holder is bound again.
         */
        public void resetView() {
            fl_message_container.setVisibility(View.VISIBLE);
            imv_resend.setVisibility(View.GONE);
            preview_link.setVisibility(View.GONE);
            ll_message_container.setVisibility(View.VISIBLE);
            imv_attachment.setVisibility(View.GONE);
            tvStatus.setVisibility(View.GONE);
        }
    }

    /**
     * The view's layout params are cast to LinearLayout.LayoutParams, so the view must sit inside
     * a LinearLayout.
     */
    void setLayoutGravity(int gravity, View view) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.gravity = gravity;
        view.setLayoutParams(params);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Lets go of the chosen attachment bitmap when the view is destroyed. Glide owns it and
        // may hand it out again, so it is not recycled here.
        currentBitmap = null;
    }

    private static final Pattern urlPattern = Pattern.compile("(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)"
            + "(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*"
            + "[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)",
            Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

    /**
     * EventBus event carrying a message id; onChangeIDSend turns the list row with that id back
     * into a pending placeholder.
     */
    public static class OnChangIdSend {
        public int id;

        public OnChangIdSend(int id) {
            this.id = id;
        }
    }
}
