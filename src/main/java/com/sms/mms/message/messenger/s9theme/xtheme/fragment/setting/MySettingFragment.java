/*
 * Backs the messaging app's settings screen. It inflates the layout, styles it from the
 * "setting_fragment" section of the theme JSON, and wires the rows and switches. Settings live in
 * the ContextSessionData singleton: each change in this class writes a field there, persists it
 * with overwritePrefData, and then calls updateUI to redraw the switch images and the current
 * sound label. Rows that lead to other screens only post an EventBus event for a subscriber to
 * handle. The notification sound picker previews raw audio through a MediaPlayer and saves the
 * chosen index only when confirmed.
 */
package com.sms.mms.message.messenger.s9theme.xtheme.fragment.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.sms.mms.message.messenger.s9theme.xtheme.ContextSessionData;
import com.sms.mms.message.messenger.s9theme.xtheme.R;
import com.sms.mms.message.messenger.s9theme.xtheme.fragment.base.BaseFragment;
import com.sms.mms.message.messenger.s9theme.xtheme.service.NotifService;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A settings screen that reads and writes shared singleton state rather than fragment arguments,
 * so a new instance always shows the values currently held in ContextSessionData.
 */
public class MySettingFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Assigned in onViewCreated and read by updateUI, so updateUI can only run after the view has
     * been created.
     */
    private ImageView imv_apps, imv_sound, imv_vibrate;
    /**
     * The preview player for the sound picker; null whenever no preview is active, because it is
     * cleared on completion or when a new item replaces one that is still playing.
     */
    private MediaPlayer mediaPlayer;
    private TextView tv_current_sound;
    public static final String SETTING_FRAGMENT = "SettingFragment";

    /**
     * Needs no arguments bundle, since every value the screen shows comes from ContextSessionData.
     */
    public static MySettingFragment newInstance() {
        return new MySettingFragment(); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in the inherited rootView field so onViewCreated can look up children through it;
        // attachToRoot is false because the fragment manager attaches the view itself.
        rootView = inflater.inflate(R.layout.fragment_setting, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Returning true consumes every touch that reaches the root, so taps on empty areas of
        // this screen do not fall through to views underneath it in the same container.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) { return true; }
        });

        TextView tv_done = (TextView) rootView.findViewById(R.id.tv_done);
        tv_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done does not close anything here; it only posts an event, and whichever
                // subscriber receives it decides what to do.
                EventBus.getDefault().post(new SettingFragmentDoneClickMessageEvent()); } });

        LinearLayout ll_apps = (LinearLayout) rootView.findViewById(R.id.ll_apps);
        LinearLayout ll_theme = (LinearLayout) rootView.findViewById(R.id.ll_theme);
        LinearLayout ll_background = (LinearLayout) rootView.findViewById(R.id.ll_background);
        LinearLayout ll_sound_type = (LinearLayout) rootView.findViewById(R.id.ll_sound_type);
        LinearLayout ll_sound = (LinearLayout) rootView.findViewById(R.id.ll_sound);
        imv_sound = (ImageView) rootView.findViewById(R.id.imv_sound);
        imv_apps = (ImageView) rootView.findViewById(R.id.imv_app);
        LinearLayout ll_vibrate = (LinearLayout) rootView.findViewById(R.id.ll_vibrate);
        imv_vibrate = (ImageView) rootView.findViewById(R.id.imv_vibrate);
        LinearLayout ll_reset_to_default = (LinearLayout) rootView.findViewById(R.id.ll_reset_to_default);
        FrameLayout fl_content_container = (FrameLayout) rootView.findViewById(R.id.fl_content_container);
        FrameLayout fl_toolbar = (FrameLayout) rootView.findViewById(R.id.fl_toolbar);
        TextView tv_title = (TextView) rootView.findViewById(R.id.tv_title);
        LinearLayout ll_bubble = (LinearLayout) rootView.findViewById(R.id.ll_bubble);
        LinearLayout ll_mms_setting = (LinearLayout) rootView.findViewById(R.id.ll_mms_setting);

        TextView tv_app = (TextView) rootView.findViewById(R.id.tv_app);
        TextView tv_theme = (TextView) rootView.findViewById(R.id.tv_theme);
        TextView tv_background = (TextView) rootView.findViewById(R.id.tv_background);
        TextView tv_sound_type = (TextView) rootView.findViewById(R.id.tv_sound_type);
        tv_current_sound  = (TextView) rootView.findViewById(R.id.tv_current_sound);
        TextView tv_sound = (TextView) rootView.findViewById(R.id.tv_sound);
        TextView tv_vibrate = (TextView) rootView.findViewById(R.id.tv_vibrate);
        TextView tv_reset_to_default = (TextView) rootView.findViewById(R.id.tv_reset_to_default);
        TextView tv_bubble = (TextView) rootView.findViewById(R.id.tv_bubble);
        TextView tv_mms_setting = (TextView) rootView.findViewById(R.id.tv_mms_setting);

        View divider1 = rootView.findViewById(R.id.divider1);
        View divider2 = rootView.findViewById(R.id.divider2);
        View divider3 = rootView.findViewById(R.id.divider3);
        View divider4 = rootView.findViewById(R.id.divider4);
        View divider5 = rootView.findViewById(R.id.divider5);
        View divider6 = rootView.findViewById(R.id.divider6);
        View divider7 = rootView.findViewById(R.id.divider7);
        View divider8 = rootView.findViewById(R.id.divider8);
        View divider9 = rootView.findViewById(R.id.divider9);
        View divider10 = rootView.findViewById(R.id.divider10);
        View divider11 = rootView.findViewById(R.id.divider11);

        // The switch image toggles the listener feature directly, while a tap on the ll_apps row
        // goes through onClick and posts an event instead.
        imv_apps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContextSessionData.getInstance().appOn = !ContextSessionData.getInstance().appOn;
                if (ContextSessionData.getInstance().appOn) {
                    // When turned on, this opens the system notification-listener access screen
                    // and starts NotifService; the flag is saved as on whether or not the user
                    // grants access there.
                    startActivityForResult(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS), 89);
                    getContext().startService(new Intent(getContext(), NotifService.class)); }
                else getActivity().stopService(new Intent(getContext(), NotifService.class));
                // Persist before redrawing so the switch image matches the saved value.
                ContextSessionData.getInstance().overwritePrefData();
                updateUI(); } });


        ll_theme.setOnClickListener(this);
        ll_background.setOnClickListener(this);
        ll_sound_type.setOnClickListener(this);
        ll_sound.setOnClickListener(this);
        ll_vibrate.setOnClickListener(this);
        ll_reset_to_default.setOnClickListener(this);
        ll_bubble.setOnClickListener(this);
        ll_mms_setting.setOnClickListener(this);
        ll_apps.setOnClickListener(this);

        // Any missing key makes getJSONObject or getString throw JSONException, which skips every
        // styling step after that point; updateUI below still runs, so the switches stay correct
        // even if the styling is incomplete.
        try {
            JSONObject jsonObject =
                    ContextSessionData.getInstance().jsonThemeFile.getJSONObject("fragment").getJSONObject("setting_fragment");
            // Filenames are appended to theme_path directly, so it must end with a path separator;
            // for example a path ending in "/" gives ".../bg.jpg".
            String theme_path = ContextSessionData.getInstance().theme_path;
            // A main background image is drawn into imv_overlay; the same flag is checked again
            // below to choose how the dividers are colored.
            if (ContextSessionData.getInstance().usedMainBackground()) {
                Glide.with(getContext()).load(Uri.fromFile(new File(ContextSessionData.getInstance().theme_path +"bg.jpg"))).into((ImageView) rootView.findViewById(R.id.imv_overlay));
            }

            // The toolbar gets either the theme's image file or a flat color from the JSON, never
            // both.
            if (ContextSessionData.getInstance().usedToolbarBackground()) {
                Glide.with(getContext()).load(Uri.fromFile(new File(theme_path +"toolbar_background.png"))).into((ImageView) rootView.findViewById(R.id.imv_toolbar));
            } else {
                fl_toolbar.setBackgroundColor(Color.parseColor(jsonObject.getString("fl_toolbar_background")));
            }

            tv_done.setTextColor(Color.parseColor(jsonObject.getString("tv_done_text_color")));

            tv_title.setTextColor(Color.parseColor(jsonObject.getString("tv_title_text_color")));

            // All row labels share one item_text_color key, so a theme cannot color them
            // individually.
            tv_app.setTextColor(Color.parseColor(jsonObject.getString("item_text_color")));
            tv_theme.setTextColor(Color.parseColor(jsonObject.getString("item_text_color")));
            tv_background.setTextColor(Color.parseColor(jsonObject.getString("item_text_color")));
            tv_sound_type.setTextColor(Color.parseColor(jsonObject.getString("item_text_color")));
            tv_sound.setTextColor(Color.parseColor(jsonObject.getString("item_text_color")));
            tv_vibrate.setTextColor(Color.parseColor(jsonObject.getString("item_text_color")));
            tv_reset_to_default.setTextColor(Color.parseColor(jsonObject.getString("item_text_color")));
            tv_bubble.setTextColor(Color.parseColor(jsonObject.getString("item_text_color")));
            tv_mms_setting.setTextColor(Color.parseColor(jsonObject.getString("item_text_color")));


            ll_theme.setBackgroundColor(Color.parseColor(jsonObject.getString("item_background_color")));
            ll_background.setBackgroundColor(Color.parseColor(jsonObject.getString("item_background_color")));
            ll_sound_type.setBackgroundColor(Color.parseColor(jsonObject.getString("item_background_color")));
            ll_sound.setBackgroundColor(Color.parseColor(jsonObject.getString("item_background_color")));
            ll_vibrate.setBackgroundColor(Color.parseColor(jsonObject.getString("item_background_color")));
            ll_reset_to_default.setBackgroundColor(Color.parseColor(jsonObject.getString("item_background_color")));
            ll_bubble.setBackgroundColor(Color.parseColor(jsonObject.getString("item_background_color")));
            ll_mms_setting.setBackgroundColor(Color.parseColor(jsonObject.getString("item_background_color")));

            // The apps row is styled last among the rows but uses the same item_background_color
            // as the others.
            ll_apps.setBackgroundColor(Color.parseColor(jsonObject.getString("item_background_color")));

            // The current-sound label uses the item text color rather than a key of its own.
            tv_current_sound.setTextColor(Color.parseColor(jsonObject.getString("item_text_color")));

            fl_content_container.setBackgroundColor(Color.parseColor(jsonObject.getString("background_color")));

            // With a main background image the eleven dividers are set to transparent; otherwise
            // each takes divider_background_color from the theme.
            if (ContextSessionData.getInstance().usedMainBackground()) {
                divider1.setBackgroundColor(Color.TRANSPARENT);
                divider2.setBackgroundColor(Color.TRANSPARENT);
                divider3.setBackgroundColor(Color.TRANSPARENT);
                divider4.setBackgroundColor(Color.TRANSPARENT);
                divider5.setBackgroundColor(Color.TRANSPARENT);
                divider6.setBackgroundColor(Color.TRANSPARENT);
                divider7.setBackgroundColor(Color.TRANSPARENT);
                divider8.setBackgroundColor(Color.TRANSPARENT);
                divider9.setBackgroundColor(Color.TRANSPARENT);
                divider10.setBackgroundColor(Color.TRANSPARENT);
                divider11.setBackgroundColor(Color.TRANSPARENT);
            } else {
                divider1.setBackgroundColor(Color.parseColor(jsonObject.getString("divider_background_color")));
                divider2.setBackgroundColor(Color.parseColor(jsonObject.getString("divider_background_color")));
                divider3.setBackgroundColor(Color.parseColor(jsonObject.getString("divider_background_color")));
                divider4.setBackgroundColor(Color.parseColor(jsonObject.getString("divider_background_color")));
                divider5.setBackgroundColor(Color.parseColor(jsonObject.getString("divider_background_color")));
                divider6.setBackgroundColor(Color.parseColor(jsonObject.getString("divider_background_color")));
                divider7.setBackgroundColor(Color.parseColor(jsonObject.getString("divider_background_color")));
                divider8.setBackgroundColor(Color.parseColor(jsonObject.getString("divider_background_color")));
                divider9.setBackgroundColor(Color.parseColor(jsonObject.getString("divider_background_color")));
                divider10.setBackgroundColor(Color.parseColor(jsonObject.getString("divider_background_color")));
                divider11.setBackgroundColor(Color.parseColor(jsonObject.getString("divider_background_color")));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Sets the initial switch states and sound label after styling, including when styling
        // stopped early on a JSONException.
        updateUI();
    }



    /**
     * Redraws purely from the singleton. soundIndex must lie in 0..25, the range of SOUND_NAME's
     * 26 entries; any other value throws ArrayIndexOutOfBoundsException here.
     */
    @Override
    public void updateUI() {
        imv_apps.setImageResource(ContextSessionData.getInstance().appOn ? R.drawable.switch_on : R.drawable.switch_off);
        imv_sound.setImageResource(ContextSessionData.getInstance().soundOn ? R.drawable.switch_on : R.drawable.switch_off);
        imv_vibrate.setImageResource(ContextSessionData.getInstance().vibrateOn ? R.drawable.switch_on : R.drawable.switch_off);
        tv_current_sound.setText(SOUND_NAME[ContextSessionData.getInstance().soundIndex]);
    }

    /**
     * The shared click handler for the settings rows, dispatched on view id. Toggle rows flip a
     * boolean and persist it; for example, with vibrateOn true, tapping the vibrate row sets it to
     * false, saves it, and the updateUI call after the switch shows switch_off.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_apps:
                EventBus.getDefault().post(new SettingFragmentAppsMessageEvent());
                break;

            case R.id.ll_theme:
                EventBus.getDefault().post(new SettingFragmentChooseThemeMessageEvent());
                break;

            case R.id.ll_background:
                EventBus.getDefault().post(new SettingFragmentChangeBackgroundMessageEvent());
                break;
            case R.id.ll_bubble:
                EventBus.getDefault().post(new SettingFragmentBubbleColorMessageEvent());
                break;
            case R.id.ll_reset_to_default:
                // resetToDefault only changes the in-memory values; overwritePrefData is what
                // saves them.
                ContextSessionData.getInstance().resetToDefault();
                ContextSessionData.getInstance().overwritePrefData();
                updateUI();
                Toast.makeText(getActivity(), "Reset to default successfully ..", Toast.LENGTH_LONG).show();
                break;
            case R.id.ll_sound_type:
                // Opening the picker changes nothing; the updateUI call after the switch just
                // redraws the current values.
                showAlertWithRadioButtons();
                break;
            case R.id.ll_vibrate:
                ContextSessionData.getInstance().vibrateOn = !ContextSessionData.getInstance().vibrateOn;
                ContextSessionData.getInstance().overwritePrefData();
                break;
            case R.id.ll_sound:
                ContextSessionData.getInstance().soundOn = !ContextSessionData.getInstance().soundOn;
                ContextSessionData.getInstance().overwritePrefData();
                break;

            default:
                break; }

        // Runs for every id, including the navigation rows, so the screen always reflects the
        // singleton after a tap.
        updateUI();
    }

    /**
     * Builds a single-choice dialog with the current soundIndex preselected. Tapping an item only
     * previews it; the index is saved only through the "Set Sound" button, and closing the dialog
     * any other way leaves soundIndex unchanged.
     */
    private void showAlertWithRadioButtons() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Notification Sound").setSingleChoiceItems(SOUND_NAME, ContextSessionData.getInstance().soundIndex,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // A preview that is still playing is released before a new one starts, so
                        // taps in quick succession don't overlap. A preview that already finished
                        // has been released and nulled by its completion listener.
                        if (mediaPlayer != null) {
                            if (mediaPlayer.isPlaying()) {
                                mediaPlayer.release();
                                mediaPlayer = null; } }

                        // which is the tapped position in SOUND_NAME; it indexes SOUND_TYPE, so
                        // position 8 ("Fly Fly") plays R.raw.fly_fly_fly.
                        mediaPlayer = MediaPlayer.create(getContext(), SOUND_TYPE[which]);
                        // Releases through the field rather than the player argument and clears
                        // it, which marks that no preview is active.
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            public void onCompletion(MediaPlayer player) {
                                mediaPlayer.release();
                                mediaPlayer = null; } });

                        mediaPlayer.start(); } });

        builder.setPositiveButton("Set Sound", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ListView listView = ((AlertDialog) dialog).getListView();
                // Since the dialog opened with soundIndex checked, a valid position is always
                // checked here. For example, opening with 3 checked, tapping "Fly Fly" and
                // confirming stores 8, and updateUI then shows "Fly Fly".
                int checkedItemPos = listView.getCheckedItemPosition();
                ContextSessionData.getInstance().soundIndex = checkedItemPos;
                ContextSessionData.getInstance().overwritePrefData();
                updateUI();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Raw audio resource ids for the notification sounds, 26 entries; soundIndex picks both the
     * file played here and the label in SOUND_NAME.
     */
    public static final int[] SOUND_TYPE = {
            R.raw.bang,
            R.raw.bird_bird,
            R.raw.blut,
            R.raw.chic_chic_chic_choet,
            R.raw.crank_sound,
            R.raw.discreet_tone_sound,
            R.raw.excelet_tone_sound,
            R.raw.fiyya_sound,
            R.raw.fly_fly_fly,
            R.raw.ice_cream_sound,
            R.raw.imessage_sound,
            R.raw.iphone_new_sound,
            R.raw.ken_sound,
            R.raw.message_sound,
            R.raw.messenger_sound,
            R.raw.number_one_sound,
            R.raw.old_nokia_sound,
            R.raw.one_piece_sound,
            R.raw.ping_ping_ping,
            R.raw.pop_pop_pop,
            R.raw.ring_sound,
            R.raw.samsung_tone_sound,
            R.raw.sound_sound,
            R.raw.spectrum_iphone_sound,
            R.raw.text_message_effect,
            R.raw.windows_sound
    };

    // Must stay index-aligned with SOUND_TYPE
    public static final String[] SOUND_NAME = {
            "Bang Bang",
            "Bird",
            "Blut Blut",
            "Chic Chic Chic",
            "Crank",
            "Discreet tone",
            "Excelet tone",
            "Fiyya",
            "Fly Fly",
            "Ice Cream",
            "Imessage",
            "Iphone new",
            "Ken",
            "Message",
            "Messenger",
            "Number one",
            "Old Nokia",
            "One Piece",
            "Ping Ping",
            "Pop Pop",
            "Ring",
            "Samsung tone",
            "Sound",
            "Spectrum Iphone",
            "Text Message",
            "Windows"
    };

    /**
     * The event classes carry no data; subscribers react by type alone. This one is posted by the
     * theme row.
     */
    public static class SettingFragmentChooseThemeMessageEvent {
    }

    /**
     * Posted by the background row.
     */
    public static class SettingFragmentChangeBackgroundMessageEvent {
    }

    /**
     * Posted by the bubble row.
     */
    public static class SettingFragmentBubbleColorMessageEvent {
    }

    /**
     * Posted by the apps row, not by the switch image on that row.
     */
    public static class SettingFragmentAppsMessageEvent {
    }

    /**
     * Posted by the Done label at the top of the screen.
     */
    public static class SettingFragmentDoneClickMessageEvent {
    }
}
