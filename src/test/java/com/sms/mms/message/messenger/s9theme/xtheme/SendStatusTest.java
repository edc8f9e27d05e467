/*
 * Drives the app's delayed SMS sending and its sent-status handling under Robolectric, with the
 * shadow SmsManager recording every send. Each test writes a placeholder row through
 * SMSUltils.pushToSql, schedules it on AppHost.sendService, moves the main looper's clock forward,
 * then reads what reached the shadow radio. The status tests replay the captured sent
 * PendingIntent as an ordered broadcast with a chosen result code. They then compare the stored
 * row with the last event posted on EventBus. The test instance subscribes in setUp and
 * unsubscribes in tearDown, so events holds only what was posted during one test.
 */
package com.sms.mms.message.messenger.s9theme.xtheme;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;

import com.klinker.android.send_message.Message;
import com.klinker.android.send_message.Settings;
import com.klinker.android.send_message.Transaction;
import com.sms.mms.message.messenger.s9theme.xtheme.fragment.MessageDetailFragment;
import com.sms.mms.message.messenger.s9theme.xtheme.receiver.SmsSendStatusReceiver;
import com.sms.mms.message.messenger.s9theme.xtheme.smsUltils.SMSUltils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Delayed SMS through HeadlessSmsSendService, and the sent status the radio reports back for SMS and MMS. */
@RunWith(RobolectricTestRunner.class)
public class SendStatusTest {
    private static final String TO = "+15550006666";
    private Application app;
    private ShadowSmsManager radio;
    /**
     * JUnit builds a new instance for each test method, so this list starts empty in every test;
     * tests read entries by position, oldest first.
     */
    private final List<Object> events = new ArrayList<>();

    /**
     * Both handlers only record the event; tests cast entries back to the type they expect, so an
     * event of another type at that position fails the cast.
     */
    @Subscribe
    public void on(MessageDetailFragment.OnChangIdSend event) {
        events.add(event);
    }

    @Subscribe
    public void on(SmsSendStatusReceiver.SmsResultMessageEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() throws Exception {
        app = AppHost.boot();
        radio = shadowOf(SmsManager.getDefault());
        // Cleared so the assertNull checks see only sends made by this test.
        radio.clearLastSentMultipartTextMessageParams();
        // Registered after boot so events from the test's own sends are captured; unregistered in
        // tearDown so the bus keeps no finished test instance.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    private int placeholder(String text) {
        // pushToSql returns the new row's content Uri, whose last path segment is the numeric row
        // id that addMessDelay and delMessDelay take; a Uri ending in /7 gives 7.
        return Integer.parseInt(SMSUltils.pushToSql(app, TO, text).getLastPathSegment());
    }

    /** The placeholder rows that wait for their delay (status -6). */
    private int waiting() {
        Cursor c = app.getContentResolver().query(Uri.parse("content://sms"), null, "status = ?", new String[]{"-6"}, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    /** Lets the time pass on the main looper, then the send threads of klinker's Transaction finish. */
    private void wait(Duration time) {
        // idleFor advances the looper's fake clock and runs every message due within that span, so
        // delayed posts fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(time);
        AppHost.idle();
    }

    @Test
    public void delayedSmsIsSentAfterItsDelay() {
        int id = placeholder("See you soon");
        // The last argument is the delay in minutes: with 2, nothing is sent after 119 s and the
        // send happens once the clock reaches 120 s.
        AppHost.sendService.addMessDelay(id, TO, "See you soon", 2);
        wait(Duration.ofSeconds(119));
        assertNull(radio.getLastSentMultipartTextMessageParams());

        wait(Duration.ofSeconds(1));
        assertEquals(TO, radio.getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals("See you soon", radio.getLastSentMultipartTextMessageParams().getParts().get(0));
        // Once sent, the placeholder no longer has status -6.
        assertEquals(0, waiting());
        // The first event posted is OnChangIdSend, carrying the placeholder's row id.
        assertEquals(id, ((MessageDetailFragment.OnChangIdSend) events.get(0)).id);
    }

    @Test
    public void cancelledDelayedSmsIsNotSent() {
        int id = placeholder("Never mind");
        AppHost.sendService.addMessDelay(id, TO, "Never mind", 1);
        // Cancelled before the clock moves; the toast shows the service's success text.
        AppHost.sendService.delMessDelay(id);
        assertEquals("Delete success delay!", ShadowToast.getTextOfLatestToast());
        wait(Duration.ofMinutes(2));
        assertNull(radio.getLastSentMultipartTextMessageParams());
        // Nothing is sent even after two minutes, twice the one-minute delay, and the cancelled
        // placeholder stays in the store, still waiting.
        assertEquals(1, waiting());
        // A second delete of the same id finds nothing scheduled and shows "Failed!".
        AppHost.sendService.delMessDelay(id);
        assertEquals("Failed!", ShadowToast.getTextOfLatestToast());
    }

    /** The radio's result for the sent SMS: the code reaches the sent intent as the broadcast's result code. */
    private int report(int code) throws Exception {
        int id = placeholder("Status " + code);
        // A delay of 0 sends on the next idle, so wait(Duration.ZERO) is enough to reach the
        // radio.
        AppHost.sendService.addMessDelay(id, TO, "Status " + code, 0);
        wait(Duration.ZERO);
        PendingIntent sent = radio.getLastSentMultipartTextMessageParams().getSentIntents().get(0);
        // The fifth argument is the initial result code, which the receiver reads as the
        // broadcast's result, as if the radio had set it.
        app.sendOrderedBroadcast(shadowOf(sent).getSavedIntent(), null, null, null, code, null, null);
        wait(Duration.ZERO);
        // The sent intent carries the message row's Uri as the message_uri extra, so the row is
        // read back from there.
        Uri row = Uri.parse(shadowOf(sent).getSavedIntent().getStringExtra("message_uri"));
        Cursor c = app.getContentResolver().query(row, new String[]{"_id", "status"}, null, null, null);
        c.moveToFirst();
        int[] result = {c.getInt(0), c.getInt(1)};
        c.close();
        // The last event's listid must be exactly {row id, status}.
        assertArrayEquals(result, ((SmsSendStatusReceiver.SmsResultMessageEvent) events.get(events.size() - 1)).listid);
        return result[1];
    }

    @Test
    public void failedSendIsWrittenIntoTheMessageRow() throws Exception {
        assertEquals(32, report(SmsManager.RESULT_ERROR_RADIO_OFF));
    }

    @Test
    public void statusCodes() throws Exception {
        // Activity.RESULT_OK (-1) is stored unchanged as the status.
        assertEquals(Activity.RESULT_OK, report(Activity.RESULT_OK));
        // Generic failure stores 32, the same as radio-off, while limit-exceeded stores -10.
        assertEquals(32, report(SmsManager.RESULT_ERROR_GENERIC_FAILURE));
        assertEquals(-10, report(SmsManager.RESULT_ERROR_LIMIT_EXCEEDED));
    }

    @Test
    public void sentMmsIsReadAndPosted() throws Exception {
        Settings settings = new Settings();
        // With system sending the MMS goes through SmsManager, so the shadow records it in its
        // multimedia send params.
        settings.setUseSystemSending(true);
        Message mms = new Message("Look", TO);
        mms.setImage(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        new Transaction(app, settings).sendNewMessage(mms, Transaction.NO_THREAD_ID);
        // Idled once so the Transaction's sending finishes before the sent intent is read.
        AppHost.idle();
        PendingIntent sent = radio.getLastSentMultimediaMessageParams().getSentIntent();
        app.sendOrderedBroadcast(shadowOf(sent).getSavedIntent(), null, null, null, Activity.RESULT_OK, null, null);
        wait(Duration.ZERO);
        // Reads the first MMS row; for MMS the event carries {_id, msg_box} rather than a status.
        Cursor c = app.getContentResolver().query(Uri.parse("content://mms"), new String[]{"_id", "msg_box"}, null, null, null);
        c.moveToFirst();
        assertArrayEquals(new int[]{c.getInt(0), c.getInt(1)},
                ((SmsSendStatusReceiver.SmsResultMessageEvent) events.get(events.size() - 1)).listid);
        c.close();
    }
}
