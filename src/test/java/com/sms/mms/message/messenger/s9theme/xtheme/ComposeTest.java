package com.sms.mms.message.messenger.s9theme.xtheme;

import android.content.ContentValues;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.android.ex.chips.RecipientEditTextView;
import com.sms.mms.message.messenger.s9theme.xtheme.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** New message: recipients picked from contacts or typed, sent. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class ComposeTest {
    private MainActivity main;
    private View compose;
    private RecipientEditTextView to;

    @Before
    public void setUp() throws Exception {
        AppHost.boot();
        contact("Ann Lee", "+15550101010");
        contact("Carrier Care", "611");
        main = AppHost.start().get();
        main.findViewById(R.id.imv_new_message).performClick();
        AppHost.idle();
        compose = main.findViewById(R.id.fl_new_message);
        to = (RecipientEditTextView) compose.findViewById(R.id.edt_contact);
    }

    /**
     * The keys display_name and data1 are the Phone table's DISPLAY_NAME and NUMBER columns, so
     * each call adds one person with one number that the To field can suggest.
     */
    private static void contact(String name, String number) {
        ContentValues v = new ContentValues();
        v.put("display_name", name);
        v.put("data1", number);
        RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, v);
    }

    /** Types into the To field and taps the first contact the list offers. */
    private void pick(String typed) {
        to.getText().append(typed);
        // Suggestions can arrive only after a few idle rounds. The loop stops as soon as the
        // adapter holds a row; after 40 empty rounds it gives up, and the tap below happens
        // anyway.
        for (int i = 0; i < 40 && to.getAdapter().getCount() == 0; i++) {
            AppHost.idle();
        }
        // Position 0 is the first suggestion; parent and view are passed as null.
        to.onItemClick(null, null, 0, 0);
        AppHost.idle();
    }

    private void send(String text) {
        ((EditText) compose.findViewById(R.id.edt_message_input)).setText(text);
        compose.findViewById(R.id.imv_send_btn).performClick();
        AppHost.idle();
    }

    @Test
    public void sendsToAContactPickedFromTheList() {
        assertTrue(main.newMessageFragment.isShow());
        pick("Ann");
        send("hi Ann");
        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        // The address is the contact's stored number, not the typed name.
        assertEquals("+15550101010", sent.getDestinationAddress());
        assertEquals("hi Ann", sent.getParts().get(0));
        // The same body is also written to the sms store under that number.
        assertEquals("hi Ann", Store.column("content://sms", "body", "address = ?", "+15550101010"));
        // A successful send closes the panel.
        assertFalse(main.newMessageFragment.isShow());
    }

    @Test
    public void emptyToFieldSendsNothing() {
        send("hello nobody");
        // With an empty To field the send tap only shows the toast: nothing is stored and the
        // panel stays open.
        assertEquals("No recipient ...", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Store.count("content://sms", "body = ?", "hello nobody"));
        assertTrue(main.newMessageFragment.isShow());
    }

    @Test
    public void pickedChipGoesToItsNumberAndTypedNumberAsTyped() {
        pick("Carrier");
        // A picked contact becomes the text "name <number>, ", so text typed after it is read as a
        // further recipient.
        assertEquals("Carrier Care <611>, ", to.getText().toString());
        to.getText().append("5550202");
        send("my bill");
        assertEquals(1, Store.count("content://sms", "address = ? AND body = ?", "611", "my bill"));
        assertEquals(1, Store.count("content://sms", "address = ? AND body = ?", "5550202", "my bill"));
        assertEquals(3, Store.count("content://sms", "body = ?", "my bill"));
    }

    @Test
    public void textAfterACancelledDrawingGoesOutAsText() {
        compose.findViewById(R.id.imv_hand_draw).performClick();
        AppHost.idle();
        View pad = compose.findViewById(R.id.hand_writing_canvas);
        long t = SystemClock.uptimeMillis();
        // One stroke from (10,10) to (60,40), made of down, move and up events 10 ms apart, so the
        // pad holds a drawing before it is sent and then cancelled.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 60, 40, 0));
        compose.findViewById(R.id.im_paint_sent).performClick();
        compose.findViewById(R.id.tv_cancel).performClick();
        // Advances the main looper's clock by two seconds so that tasks posted with delays run
        // before the panel is reopened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        main.findViewById(R.id.imv_new_message).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        to.getText().append("5550202");
        send("just text");
        assertEquals(1, Store.count("content://sms", "address = ? AND body = ?", "5550202", "just text"));
        // The drawing was cancelled, so no MMS send is recorded; the message goes out as a plain
        // SMS to the typed number.
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultimediaMessageParams());
    }
}
