/*
 * Runs the incoming-SMS path under Robolectric: each test boots the app with AppHost, pushes an
 * SMS in with AppHost.deliverSms, then checks the SMS inbox provider, the shadow notification
 * manager and the dialog that a notification's reply view opens. setUp stores the Application and
 * its ShadowNotificationManager in fields that every test reads. Only the first test sets main,
 * and tearDown takes that controller through pause, stop and destroy. Tests that click a view call
 * AppHost.idle before reading ShadowDialog.getLatestDialog.
 */
package com.sms.mms.message.messenger.s9theme.xtheme;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sms.mms.message.messenger.s9theme.xtheme.activity.MainActivity;
import com.sms.mms.message.messenger.s9theme.xtheme.activity.SplashActivity;
import com.sms.mms.message.messenger.s9theme.xtheme.bean.ContactEntity;
import com.sms.mms.message.messenger.s9theme.xtheme.fragment.setting.MySettingFragment;
import com.sms.mms.message.messenger.s9theme.xtheme.service.HeadlessSmsSendService;
import com.sms.mms.message.messenger.s9theme.xtheme.smsUltils.SMSUltils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;

import io.realm.Realm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Incoming SMS: stored, the screens refreshed, notified unless do-not-disturb; the notification's tap and quick reply. */
@RunWith(RobolectricTestRunner.class)
public class IncomingSmsTest {
    /**
     * The booted Application, used for system services, the content resolver and as the context
     * that RemoteViews are applied with.
     */
    private Application app;
    /**
     * size() counts the notifications currently posted, so a cancel lowers it again.
     */
    private ShadowNotificationManager notifications;
    /**
     * Null in every test but the first, which lets tearDown skip it.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        // AppHost.boot has to come first, because the notification manager shadow is looked up on
        // the Application it returns.
        app = AppHost.boot();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        if (main != null) {
            main.pause().stop().destroy();
        }
    }

    @Test
    public void smsIsStoredListedAndNotifiedAndTapOpensSplash() throws Exception {
        // The first SMS lands before MainActivity exists, so the list reads it from the store. The
        // second arrives while the activity runs, which tests the live refresh.
        AppHost.deliverSms("+15550003333", "Lunch?");
        main = AppHost.start();
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Index 3 picks the fourth entry of MySettingFragment.SOUND_TYPE, which the sound
        // assertion below rebuilds.
        ContextSessionData.getInstance().soundIndex = 3;
        AppHost.deliverSms("+15550003333", "Dinner at eight?");

        Cursor inbox = app.getContentResolver().query(Uri.parse("content://sms/inbox"), null, null, null, null);
        // Both deliveries are stored, so the count is 2.
        assertEquals(2, inbox.getCount());
        // The first row is expected to be the newer SMS.
        assertTrue(inbox.moveToFirst());
        assertEquals("+15550003333", inbox.getString(inbox.getColumnIndex("address")));
        assertEquals("Dinner at eight?", inbox.getString(inbox.getColumnIndex("body")));
        inbox.close();
        // The new body shows in the running activity's view tree without a restart.
        assertTrue(AppHost.screenText(main.get().getWindow().getDecorView()).contains("Dinner at eight?"));

        assertEquals(1, notifications.size());
        Notification n = notifications.getAllNotifications().get(0);
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + MySettingFragment.SOUND_TYPE[3]), n.sound);
        assertArrayEquals(new long[]{1000, 1000, 1000, 1000, 1000}, n.vibrate);

        // Firing the content intent queues an activity start on the application shadow. That
        // intent is then used to build and set up SplashActivity.
        n.contentIntent.send();
        Activity splash = Robolectric.buildActivity(SplashActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // After the tap and the splash hand-off, no notification remains.
        assertEquals(0, notifications.size());
    }

    @Test
    public void doNotDisturbSenderIsStoredButNotNotified() throws Exception {
        Realm realm = Realm.getDefaultInstance();
        // A contact row marks this one number as do-not-disturb.
        ContactEntity quiet = realm.createObject(ContactEntity.class);
        quiet.phoneNumber = "+15550004444";
        quiet.isDND = true;
        try {
            AppHost.deliverSms("+15550004444", "Shh");
            assertEquals(0, notifications.size());
            // This number differs only in its last digit and is still notified, so only the exact
            // flagged number is silenced.
            AppHost.deliverSms("+15550004445", "Loud");
            assertEquals(1, notifications.size());
        } finally {
            // The row is removed even if an assertion fails, so the flag cannot silence this
            // number in later tests that share the Realm.
            quiet.deleteFromRealm();
        }
        Cursor inbox = app.getContentResolver().query(Uri.parse("content://sms/inbox"), null, null, null, null);
        // The silenced SMS is still written to the inbox next to the notified one.
        assertEquals(2, inbox.getCount());
        inbox.close();
    }

    @Test
    public void smsIsNotifiedWhileAnotherAppIsTheDefault() throws Exception {
        // Another package becomes the default SMS app, and the delivered SMS is still notified.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.mms");
        AppHost.deliverSms("+15550008888", "Still here");
        assertEquals(1, notifications.size());
    }

    @Test
    public void olderNotificationKeepsItsOwnReply() throws Exception {
        // Notification ids are drawn at random from four: deliver again until the two show side by side.
        do {
            ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
            // Each round starts with no notifications, so a size of 2 means both are posted under
            // different ids.
            AppHost.deliverSms("+15550006666", "First");
            AppHost.deliverSms("+15550007777", "Second");
        } while (notifications.size() < 2);
        for (Notification n : notifications.getAllNotifications()) {
            // Applying the RemoteViews inflates a real view, so performClick fires the click
            // intent it carries.
            View shown = n.contentView.apply(app, new FrameLayout(app));
            if (((TextView) shown.findViewById(R.id.tv_title)).getText().toString().equals("+15550006666")) {
                shown.findViewById(R.id.tv_reply).performClick();
            }
        }
        AppHost.idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        // The sheet shows the first sender, not the latest one, so each notification's reply keeps
        // its own address.
        assertEquals("+15550006666", ((TextView) sheet.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void quickReplyShowsTheSmsAndSendsToTheSender() throws Exception {
        AppHost.deliverSms("+15550005555", "Call me");
        Notification n = notifications.getAllNotifications().get(0);

        // The reply view of the only notification is inflated and clicked, as in the test above.
        n.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.tv_reply).performClick();
        AppHost.idle();

        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertEquals("+15550005555", ((TextView) sheet.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Call me", ((TextView) sheet.findViewById(R.id.tv_text)).getText().toString());
        Cursor sms = app.getContentResolver().query(Uri.parse("content://sms/inbox"), null, null, null, null);
        assertTrue(sms.moveToFirst());
        // The date is read from the "date" extra of the static HeadlessSmsSendService.preIntent,
        // with 0 if it is absent.
        long shown = HeadlessSmsSendService.preIntent.getLongExtra("date", 0);
        // A 1000 ms tolerance lets the date passed to the sheet differ slightly from the stored
        // one.
        assertEquals(sms.getLong(sms.getColumnIndex("date")), shown, 1000);
        sms.close();
        // The sheet formats that same date with SMSUltils.fomatDate.
        assertEquals(SMSUltils.fomatDate(shown), ((TextView) sheet.findViewById(R.id.tv_when)).getText().toString());
        ((EditText) sheet.findViewById(R.id.edt)).setText("On my way");
        sheet.findViewById(R.id.im_send).performClick();
        AppHost.idle();

        // The ShadowSmsManager records the parameters of the last multipart send. Its first part
        // holds the typed reply.
        ShadowSmsManager radio = shadowOf(SmsManager.getDefault());
        assertEquals("+15550005555", radio.getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals("On my way", radio.getLastSentMultipartTextMessageParams().getParts().get(0));
        // Sending closes the sheet and removes the notification.
        assertFalse(sheet.isShowing());
        assertEquals(0, notifications.size());
    }
}
