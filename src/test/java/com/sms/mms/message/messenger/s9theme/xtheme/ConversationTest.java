package com.sms.mms.message.messenger.s9theme.xtheme;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sms.mms.message.messenger.s9theme.xtheme.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A conversation: its messages, read marks and draft; sending, the sent status and resending; delayed SMS. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class ConversationTest {
    private static final String NUMBER = "+15550003333";
    private MainActivity main;
    private String thread;

    @Before
    public void setUp() throws Exception {
        AppHost.boot();
        Store.sms("inbox", NUMBER, "are you there?", 1000000L);
        // Only one SMS is stored at this point, so its thread_id is the thread every test works
        // in.
        thread = Store.column("content://sms", "thread_id", null);
        // Each test starts with no recorded send, which the null check after a delayed send relies
        // on.
        radio().clearLastSentMultipartTextMessageParams();
    }

    private View open() {
        // The activity is started only once per test, so a second open() after back() returns to
        // the same activity instead of starting another.
        if (main == null) {
            main = AppHost.start().get();
        }
        // Row 0 is the newest thread; here it is the only one.
        Store.row(main, 0).performClick();
        AppHost.idle();
        return main.findViewById(R.id.fl_hover);
    }

    private static EditText box(View detail) {
        return (EditText) detail.findViewById(R.id.edt_message_input);
    }

    private static void send(View detail, String text) {
        box(detail).setText(text);
        detail.findViewById(R.id.imv_send_btn).performClick();
        AppHost.idle();
    }

    /** The messages shown once the user has scrolled down to the newest. */
    private static String newest(View detail) {
        ((RecyclerView) detail.findViewById(R.id.rv_message_detail)).scrollToPosition(0);
        // Position 0 holds the newest message, so after the scroll and idle the returned text
        // covers the rows laid out at the top.
        AppHost.idle();
        return AppHost.screenText(detail.findViewById(R.id.rv_message_detail));
    }

    private void back() {
        main.findViewById(R.id.imv_back).performClick();
        AppHost.idle();
    }

    private static ShadowSmsManager radio() {
        return shadowOf(SmsManager.getDefault());
    }

    /** The radio's answer to the last send, as it fires the sent intent. */
    private static void radioAnswers(int resultCode) throws Exception {
        // Only the first sent intent is fired; the texts sent here are short enough to go as one
        // part.
        PendingIntent sent = radio().getLastSentMultipartTextMessageParams().getSentIntents().get(0);
        // The code is handed back to the intent's target as its result code, the way the radio
        // reports success or failure.
        sent.send(RuntimeEnvironment.getApplication(), resultCode, null);
        AppHost.idle();
    }

    @Test
    public void opensWithSmsAndMmsMarksReadAndPutsTheDraftBack() throws Exception {
        // A sent SMS to the same number joins the same thread.
        Store.sms("sent", NUMBER, "yes I am", 2000000L);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues v = new ContentValues();
        v.put("thread_id", thread);
        v.put("date", 3000L);
        v.put("read", 0);
        v.put("m_type", 132);
        // The new row's id is the Uri's last path segment, which addresses the parts of this MMS
        // below.
        String mms = resolver.insert(Uri.parse("content://mms/inbox"), v).getLastPathSegment();
        v = new ContentValues();
        v.put("ct", "text/plain");
        v.put("text", "look at this");
        resolver.insert(Uri.parse("content://mms/" + mms + "/part"), v);
        v = new ContentValues();
        v.put("ct", "image/png");
        // The image part gets an 8x8 PNG written through the part's own Uri, so the row has a
        // picture to show.
        Uri part = resolver.insert(Uri.parse("content://mms/" + mms + "/part"), v);
        try (OutputStream out = resolver.openOutputStream(part)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        v = new ContentValues();
        v.put("thread_id", thread);
        v.put("body", "half typed");
        // A draft in the same thread must come back in the message box, not as a row in the list.
        resolver.insert(Uri.parse("content://sms/draft"), v);

        View detail = open();
        String shown = AppHost.screenText(detail.findViewById(R.id.rv_message_detail));
        assertTrue(shown, shown.contains("are you there?") && shown.contains("yes I am") && shown.contains("look at this"));
        assertFalse(shown.contains("half typed"));
        RecyclerView rows = (RecyclerView) detail.findViewById(R.id.rv_message_detail);
        // Only rows currently laid out are checked. The row holding the MMS text shows the
        // attachment view, and the others hide it.
        for (int i = 0; i < rows.getChildCount(); i++) {
            boolean picture = AppHost.screenText(rows.getChildAt(i)).contains("look at this");
            assertEquals(picture ? View.VISIBLE : View.GONE, rows.getChildAt(i).findViewById(R.id.imv_attachment).getVisibility());
        }
        // Opening the thread marks both the inbox SMS and the unread MMS as read.
        assertEquals("1", Store.column("content://sms/inbox", "read", null));
        assertEquals("1", Store.column("content://mms", "read", null));
        assertEquals("half typed", box(detail).getText().toString());
    }

    @Test
    public void backSavesTheDraftReopeningRestoresItAndAnEmptyBoxClearsIt() {
        box(open()).setText("see you at");
        back();
        // Leaving with text in the box stores it as a draft under the thread's id.
        assertEquals("see you at", Store.column("content://sms/draft", "body", "thread_id = ?", thread));
        EditText box = box(open());
        assertEquals("see you at", box.getText().toString());
        box.setText("");
        back();
        // Leaving with an emptied box removes the draft, so no draft row remains at all.
        assertEquals(0, Store.count("content://sms/draft", null));
    }

    @Test
    public void sendsAnSmsShowsItsFailureAndResendsIt() throws Exception {
        View detail = open();
        send(detail, "on my way");
        assertEquals(NUMBER, radio().getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals("on my way", radio().getLastSentMultipartTextMessageParams().getParts().get(0));
        // Until the radio answers, the sent row shows its sending state.
        assertTrue(newest(detail).contains("Sending.."));

        radioAnswers(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        // A failure is written to the row's status and makes the resend button appear.
        assertEquals("32", Store.column("content://sms", "status", "body = ?", "on my way"));
        View resend = detail.findViewById(R.id.imv_resend);
        assertEquals(View.VISIBLE, resend.getVisibility());

        // Cleared so the next check sees only what the resend sends.
        radio().clearLastSentMultipartTextMessageParams();
        resend.performClick();
        AppHost.idle();
        assertEquals("on my way", radio().getLastSentMultipartTextMessageParams().getParts().get(0));
        radioAnswers(Activity.RESULT_OK);
        // The resend reuses the failed row: there is still one row, and its status becomes -1
        // after success.
        assertEquals(1, Store.count("content://sms", "body = ?", "on my way"));
        assertEquals("-1", Store.column("content://sms", "status", "body = ?", "on my way"));
        assertTrue(newest(detail).contains("Sended"));
    }

    /** A reply that comes while the sent SMS still waits for the radio: both show, the reply newest. */
    @Test
    public void replyWhileSendingShowsBothInOrder() throws Exception {
        View detail = open();
        send(detail, "on my way");
        // The reply is delivered while the sent SMS has had no radio answer yet.
        AppHost.deliverSms(NUMBER, "ok see you");
        RecyclerView rows = (RecyclerView) detail.findViewById(R.id.rv_message_detail);
        newest(detail);
        // Position 0 is newest: the reply is there, with the sent message below it at position 1.
        assertTrue(AppHost.screenText(rows.findViewHolderForAdapterPosition(0).itemView).contains("ok see you"));
        assertTrue(AppHost.screenText(rows.findViewHolderForAdapterPosition(1).itemView).contains("on my way"));
        radioAnswers(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        newest(detail);
        // The later failure updates the sent row in place: it keeps position 1 and shows resend.
        assertEquals(View.VISIBLE, rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imv_resend).getVisibility());
    }

    @Test
    public void delayPanelQueuesTheSmsThenItIsSent() {
        View detail = open();
        detail.findViewById(R.id.imv_delay).performClick();
        AppHost.idle();
        ((SeekBar) detail.findViewById(R.id.sTime)).setProgress(2);
        // Progress 2 on the seek bar gives the two-minute delay shown in the label.
        detail.findViewById(R.id.tv_ok).performClick();
        assertEquals("2 minutes", ((TextView) detail.findViewById(R.id.tv_time_delay)).getText().toString());
        send(detail, "running late");
        // A delayed SMS is stored with status -6 and shown as waiting, and nothing reaches the
        // radio yet.
        assertEquals("-6", Store.column("content://sms", "status", "body = ?", "running late"));
        assertTrue(newest(detail).contains("Wait delay..."));
        assertNull(radio().getLastSentMultipartTextMessageParams());

        // Advancing the main looper's clock by two minutes runs the queued send, which then
        // reaches the radio with the same address and text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        AppHost.idle();
        assertEquals(NUMBER, radio().getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals("running late", radio().getLastSentMultipartTextMessageParams().getParts().get(0));
    }

    @Test
    public void delayOfZeroIsRefusedAndTheSmsGoesAtOnce() {
        View detail = open();
        detail.findViewById(R.id.imv_delay).performClick();
        AppHost.idle();
        // Tapping OK with the seek bar untouched is refused with a toast and closes the delay
        // panel. The next send then goes straight to the radio.
        detail.findViewById(R.id.tv_ok).performClick();
        assertEquals("Error: Time set canot equal 0", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, detail.findViewById(R.id.rl_mms_delay).getVisibility());
        send(detail, "now please");
        assertEquals("now please", radio().getLastSentMultipartTextMessageParams().getParts().get(0));
    }
}
