/*
 * Tests the settings screen opened from the inbox toolbar, and the chat-apps filter screen it
 * leads to. The setup boots the app, fakes media decoding, opens MainActivity and taps the
 * settings icon, then keeps SettingFragment's view for the tests' taps. Each choice is checked
 * twice: on screen through the switch icons' drawable resources, and after restart. Restart
 * rebuilds ContextSessionData from SharedPreferences, so only values that were actually persisted
 * pass. The filter test reads the "apps_fillter" string in the "notif" preferences, where each
 * enabled package name is followed by '|'.
 */
package com.sms.mms.message.messenger.s9theme.xtheme;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.text.SpannedString;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sms.mms.message.messenger.s9theme.xtheme.activity.MainActivity;
import com.sms.mms.message.messenger.s9theme.xtheme.service.NotifService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen (sound, vibrate, reset, chat-app notifications) and the apps filter. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;
    private MainActivity main;
    private View settings;
    /**
     * Shadow of the most recently created MediaPlayer, set by the create listener; the sound test
     * reads the preview's source and play state from it.
     */
    private ShadowMediaPlayer preview;

    @Before
    public void openSettings() throws Exception {
        app = AppHost.boot();
        // The device's decoder: every sound plays for 200 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> preview = shadow);
        main = AppHost.start().get();
        main.findViewById(R.id.inbox_toolbar).findViewById(R.id.imv_setting).performClick();
        AppHost.idle();
        settings = main.getSupportFragmentManager().findFragmentByTag("SettingFragment").getView();
        // Drops services started while booting and opening, so getNextStartedService and
        // getNextStoppedService return only those caused by a test's taps.
        shadowOf(app).clearStartedServices();
    }

    private void tap(int id) {
        settings.findViewById(id).performClick();
        // Idles after each tap so posted UI work and dialog changes settle before the assertions.
        AppHost.idle();
    }

    private boolean switchOn(int id) {
        // A switch counts as on only when its ImageView's drawable was created from
        // R.drawable.switch_on; any other drawable, switch_off included, reads as off.
        return shadowOf(((ImageView) settings.findViewById(id)).getDrawable()).getCreatedFromResId() == R.drawable.switch_on;
    }

    /** A new process: MyApplication reads the session back from SharedPreferences. */
    private ContextSessionData restart() {
        ContextSessionData.init(app);
        return ContextSessionData.getInstance();
    }

    @Test
    public void soundVibrateAndAppNotificationsSavedAcrossRestart() {
        tap(R.id.ll_sound_type);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Item 3 is previewed at once, before the choice is confirmed: the player's source is
        // R.raw.chic_chic_chic_choet and it is playing.
        shadowOf(dialog).clickOnItem(3);
        AppHost.idle();
        assertEquals(R.raw.chic_chic_chic_choet, preview.getSourceResId());
        assertTrue(preview.isReallyPlaying());
        // Only the positive button stores the choice and updates the current-sound label.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals("Chic Chic Chic", ((TextView) settings.findViewById(R.id.tv_current_sound)).getText().toString());

        // Each tap toggles, and both switches start on, so one tap each turns sound and vibrate
        // off.
        tap(R.id.ll_sound);
        tap(R.id.ll_vibrate);
        assertFalse(switchOn(R.id.imv_sound));
        assertFalse(switchOn(R.id.imv_vibrate));

        // Turning app notifications on both opens the notification-listener settings for a result
        // and starts NotifService.
        tap(R.id.imv_app);
        assertTrue(switchOn(R.id.imv_app));
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        assertEquals(NotifService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // These values come from preferences, so each must have been written when its switch
        // changed, not only held in memory.
        ContextSessionData session = restart();
        assertEquals(3, session.soundIndex);
        assertFalse(session.soundOn);
        assertFalse(session.vibrateOn);
        assertTrue(session.appOn);

        // Turning it off again stops NotifService and persists appOn as false.
        tap(R.id.imv_app);
        assertEquals(NotifService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(restart().appOn);
    }

    /** Settings' reset restores sound, vibrate, sound and bubble colours; the rest stays; it survives a restart. */
    @Test
    public void resetRestoresDefaultsAndKeepsTheRest() {
        // Works on the shared session directly; overwritePrefData writes these values to
        // preferences, so the restart below would still see them if reset left them alone.
        ContextSessionData session = ContextSessionData.getInstance();
        String theme = session.theme_path;
        session.soundIndex = 5;
        session.soundOn = false;
        session.vibrateOn = false;
        session.appOn = true;
        session.bubble_left_bg_color = 0xff00ff00;
        session.customBackgroundOn = true;
        session.backgroundImageUri = "/sdcard/bg.png";
        session.blurRadius = 4;
        session.overwritePrefData();

        // Reset returns to sound index 0, shown as "Bang Bang", and turns sound and vibrate back
        // on.
        tap(R.id.ll_reset_to_default);
        assertEquals("Bang Bang", ((TextView) settings.findViewById(R.id.tv_current_sound)).getText().toString());
        assertTrue(switchOn(R.id.imv_sound));
        assertTrue(switchOn(R.id.imv_vibrate));

        session = restart();
        assertEquals(0, session.soundIndex);
        assertTrue(session.soundOn);
        assertTrue(session.vibrateOn);
        // The left bubble colour returns to 0xffe5e5ea, while app notifications, custom
        // background, its image, blur radius and theme path keep the values set above.
        assertEquals(0xffe5e5ea, session.bubble_left_bg_color);
        assertTrue(session.appOn);
        assertTrue(session.customBackgroundOn);
        assertEquals("/sdcard/bg.png", session.backgroundImageUri);
        assertEquals(4, session.blurRadius);
        assertEquals(theme, session.theme_path);
    }

    @Test
    public void chatAppsSwitchIntoFilter() {
        // Of the three installed packages, only the two chat apps are listed; Notes is left out.
        install("com.whatsapp", "WhatsApp");
        // Telegram's label is a SpannedString rather than a String, and must still show as text.
        install("org.telegram.messenger", new SpannedString("Telegram"));
        install("com.example.notes", "Notes");
        View apps = openApps();
        RecyclerView list = (RecyclerView) apps.findViewById(R.id.rApps);
        String shown = AppHost.screenText(list);
        assertTrue(shown, shown.contains("WhatsApp") && shown.contains("Telegram") && !shown.contains("Notes"));
        assertNotNull(((ImageView) apps.findViewById(R.id.imv_back)).getDrawable());

        // The test does not fix the list's order, so WhatsApp's position comes from which name
        // appears first in the screen text: 0 if it precedes Telegram, else 1.
        int whatsapp = shown.indexOf("WhatsApp") < shown.indexOf("Telegram") ? 0 : 1;
        list.findViewHolderForAdapterPosition(whatsapp).itemView.performClick();
        AppHost.idle();
        // Both chat apps start in the filter; tapping WhatsApp removes it and leaves
        // "org.telegram.messenger|".
        assertEquals("org.telegram.messenger|", app.getSharedPreferences("notif", 0).getString("apps_fillter", null));

        // Leave and come back: WhatsApp shows off, and stays off when Telegram is tapped.
        apps.findViewById(R.id.imv_back).performClick();
        AppHost.idle();
        list = (RecyclerView) openApps().findViewById(R.id.rApps);
        View row = list.findViewHolderForAdapterPosition(whatsapp).itemView;
        // Reopened, the WhatsApp row shows the switch_off drawable, so its state was read back
        // from the saved filter.
        assertEquals(R.drawable.switch_off, shadowOf(((ImageView) row.findViewById(R.id.imv_ss)).getDrawable()).getCreatedFromResId());
        // Removing Telegram as well leaves an empty string, not null.
        list.findViewHolderForAdapterPosition(1 - whatsapp).itemView.performClick();
        AppHost.idle();
        assertEquals("", app.getSharedPreferences("notif", 0).getString("apps_fillter", null));
        row = list.findViewHolderForAdapterPosition(whatsapp).itemView;
        // Tapping WhatsApp adds it back on its own as "com.whatsapp|".
        row.performClick();
        AppHost.idle();
        assertEquals("com.whatsapp|", app.getSharedPreferences("notif", 0).getString("apps_fillter", null));
        // A quick second tap on the row while its change animation runs.
        row.performClick();
        AppHost.idle();
        // The filter is unchanged, so the tap made during the animation is ignored rather than
        // toggling WhatsApp off again.
        assertEquals("com.whatsapp|", app.getSharedPreferences("notif", 0).getString("apps_fillter", null));
    }

    private View openApps() {
        tap(R.id.ll_apps);
        View apps = main.getSupportFragmentManager().findFragmentByTag("fragment_apps").getView();
        // The fragment is looked up by tag right after the tap; this idle lets its list bind rows
        // before callers read them.
        AppHost.idle();
        return apps;
    }

    private void install(String pkg, CharSequence label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // nonLocalizedLabel is the label the package manager reports for the app, so the list
        // shows these names without string resources.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }
}
