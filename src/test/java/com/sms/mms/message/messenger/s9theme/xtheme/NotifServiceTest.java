/*
 * Tests NotifService, which mirrors chat-app notifications. post() builds a StatusBarNotification
 * for a package, adds it to the service shadow's active list, then calls onNotificationPosted
 * directly. switchOn writes the pipe-separated package list to the "notif" preferences under
 * "apps_fillter". A mirror is looked up by the hashCode of the original's key. Sent replies arrive
 * at the receiver registered in setUp, which keeps each broadcast so its RemoteInput results can
 * be read.
 */
package com.sms.mms.message.messenger.s9theme.xtheme;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sms.mms.message.messenger.s9theme.xtheme.service.NotifService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Mirrored chat-app notifications: NotifService copies the ones of the apps switched on in Apps, with a reply sheet. */
@RunWith(RobolectricTestRunner.class)
public class NotifServiceTest {
    private Application app;
    private NotifService service;
    private ShadowNotificationManager notifications;
    /**
     * Filled in order by the "chat.REPLY" receiver. The first entry is the reply sent from the
     * sheet.
     */
    private final List<Intent> replies = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = AppHost.boot();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Built only once per test, and the active-notification list of this instance is what
        // post() adds to.
        service = Robolectric.buildService(NotifService.class).create().get();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, new IntentFilter("chat.REPLY"));
    }

    /** Apps' switches as AppsFragment stores them. */
    private void switchOn(String apps) {
        // commit writes synchronously, so the service reads the new list on the next post.
        app.getSharedPreferences("notif", Context.MODE_PRIVATE).edit().putString("apps_fillter", apps).commit();
    }

    /** A chat app posts a message; its reply action takes a RemoteInput, as wearables are offered it. */
    private StatusBarNotification post(String pkg, boolean withReply) {
        Notification.Builder builder = new Notification.Builder(app).setContentTitle("Ann").setContentText("Hi there");
        if (withReply) {
            // FLAG_MUTABLE lets the sender add RemoteInput results to the intent when it fires.
            PendingIntent reply = PendingIntent.getBroadcast(app, 0, new Intent("chat.REPLY"), PendingIntent.FLAG_MUTABLE);
            // The reply action is offered only through the WearableExtender, not as a plain
            // notification action.
            builder.extend(new Notification.WearableExtender().addAction(new Notification.Action.Builder(0, "Reply", reply)
                    .addRemoteInput(new RemoteInput.Builder("text").build()).build()));
        }
        // Fixed id 7, uid 10001 and the current user's handle. The key derived from these is what
        // mirrorOf hashes.
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, 7, null, 10001, 0, builder.build(),
                Process.myUserHandle(), null, System.currentTimeMillis());
        shadowOf(service).addActiveNotification(sbn);
        service.onNotificationPosted(sbn);
        return sbn;
    }

    private Notification mirrorOf(StatusBarNotification sbn) {
        // Returns null when no mirror is posted under that id.
        return notifications.getNotification(sbn.getKey().hashCode());
    }

    @Test
    public void chatNotificationIsMirroredAndAnsweredFromTheSheet() {
        switchOn("com.whatsapp|");
        StatusBarNotification sbn = post("com.whatsapp", true);
        // Mirroring removes the original from the service's active notifications.
        assertEquals(0, service.getActiveNotifications().length);
        View mirror = mirrorOf(sbn).contentView.apply(app, new FrameLayout(app));
        assertEquals("Ann", ((TextView) mirror.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Hi there", ((TextView) mirror.findViewById(R.id.tv_body)).getText().toString());

        mirror.findViewById(R.id.tv_reply).performClick();
        AppHost.idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("Hi there", ((TextView) sheet.findViewById(R.id.tv_text)).getText().toString());
        ImageView icon = sheet.findViewById(R.id.im_ic);
        // The sheet's icon is the whatsapp drawable for the posting package.
        assertEquals(R.drawable.whatsapp, shadowOf(icon.getDrawable()).getCreatedFromResId());
        ((EditText) sheet.findViewById(R.id.edt)).setText("On my way");
        sheet.findViewById(R.id.im_send).performClick();
        AppHost.idle();

        // The typed text reaches the chat app's intent under the RemoteInput key "text".
        assertEquals("On my way", RemoteInput.getResultsFromIntent(replies.get(0)).getCharSequence("text").toString());
        // After a sent reply, the mirror is cancelled and the service's listNotif is emptied.
        assertNull(mirrorOf(sbn));
        assertEquals(0, service.listNotif.size());
    }

    @Test
    public void replyToAChatWhoseReplyIntentIsGoneIsNotShownAsSent() {
        switchOn("com.whatsapp|");
        StatusBarNotification sbn = post("com.whatsapp", true);
        // Cancelling the reply PendingIntent makes the sheet's send fail.
        new Notification.WearableExtender(sbn.getNotification()).getActions().get(0).actionIntent.cancel();
        mirrorOf(sbn).contentView.apply(app, new FrameLayout(app)).findViewById(R.id.tv_reply).performClick();
        AppHost.idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.edt)).setText("On my way");
        sheet.findViewById(R.id.im_send).performClick();
        // On failure a "Failed!" toast shows, the sheet stays open and the mirror stays posted.
        assertEquals("Failed!", ShadowToast.getTextOfLatestToast());
        assertTrue(sheet.isShowing());
        assertNotNull(mirrorOf(sbn));
    }

    @Test
    public void onlySwitchedOnAppsWithAReplyActionAreMirrored() {
        switchOn("org.telegram.messenger|");
        // WhatsApp is not switched on, so its notification is not mirrored even with a reply
        // action.
        assertNull(mirrorOf(post("com.whatsapp", true)));
        // Telegram is switched on but posts no reply action, so it is not mirrored either.
        assertNull(mirrorOf(post("org.telegram.messenger", false)));
        // Neither unmirrored original was removed from the active list.
        assertEquals(2, service.getActiveNotifications().length);
        assertNotNull(mirrorOf(post("org.telegram.messenger", true)));
    }
}
