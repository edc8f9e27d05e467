/*
 * Tests the profile screen of an open conversation. boot starts the app, OpenChat opens a thread,
 * and profile() clicks the toolbar's info button and returns the ProfileDetailFragment's view.
 * Contacts are inserted into the Phone table first where a name must appear. started() reads the
 * activity shadow's queue of started intents, and notifies() checks do-not-disturb by delivering a
 * fresh SMS. close ends the activity after each test.
 */
package com.sms.mms.message.messenger.s9theme.xtheme;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.klinker.android.send_message.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile of a conversation's contact: name and avatar, call, the contact's card, do-not-disturb. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class ProfileTest {
    @After
    public void close() {
        OpenChat.close();
    }

    @Before
    public void boot() throws Exception {
        // Every test needs the app booted before OpenChat or the contacts provider is used.
        AppHost.boot();
    }

    private static void contact(String name, String number) {
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, name);
        contact.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        // Inserts a row into the contacts Phone table, so the number resolves to the name.
        RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, contact);
    }

    /** The open conversation's profile, as its toolbar's info button shows it. */
    private static View profile() {
        OpenChat.main.findViewById(R.id.message_detail_toolbar).findViewById(R.id.imv_info).performClick();
        AppHost.idle();
        // The fragment is found by its tag after the click has been idled.
        return OpenChat.main.getSupportFragmentManager().findFragmentByTag("ProfileDetailFragment").getView();
    }

    private static Intent started(String action) {
        Intent intent = shadowOf(OpenChat.main).getNextStartedActivity();
        // Earlier started intents are discarded until one with the wanted action appears.
        while (!action.equals(intent.getAction())) {
            intent = shadowOf(OpenChat.main).getNextStartedActivity();
        }
        return intent;
    }

    /** Delivers an SMS from the number and tells whether it posted a notification. */
    private static boolean notifies(String number) throws Exception {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing all notifications first means any notification found afterwards came from this
        // SMS.
        manager.cancelAll();
        AppHost.deliverSms(number, "Ping");
        return !shadowOf(manager).getAllNotifications().isEmpty();
    }

    @Test
    public void profileShowsNameCallsAndOpensContact() throws Exception {
        contact("Ann Lee", "+15550007777");
        OpenChat.open("+15550007777", "Are you free?");
        View profile = profile();
        assertTrue(AppHost.screenText(profile).contains("Ann Lee"));
        // When the number belongs to a contact, the avatar is not a GradientDrawable.
        assertFalse(((ImageView) profile.findViewById(R.id.imv_avatar)).getDrawable() instanceof GradientDrawable);

        // With CALL_PHONE denied, the call button requests exactly that permission instead of
        // dialling.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        profile.findViewById(R.id.imv_call).performClick();
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE},
                shadowOf(OpenChat.main).getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        profile.findViewById(R.id.imv_call).performClick();
        // Once the permission is granted, the call button starts ACTION_CALL to tel: plus the
        // encoded number.
        assertEquals(Uri.parse("tel:" + Uri.encode("+15550007777")), started(Intent.ACTION_CALL).getData());

        // For a known contact, the card opens ACTION_EDIT on a lookup URI with the contact item
        // type.
        profile.findViewById(R.id.ll_info).performClick();
        Intent edit = started(Intent.ACTION_EDIT);
        assertEquals(ContactsContract.Contacts.CONTENT_ITEM_TYPE, edit.getType());
        assertTrue(edit.getData().toString().startsWith(ContactsContract.Contacts.CONTENT_LOOKUP_URI.toString()));
    }

    @Test
    public void doNotDisturbSilencesThatSenderUntilTurnedOff() throws Exception {
        OpenChat.open("+15550008888", "Are you free?");
        View profile = profile();
        ImageView dnd = (ImageView) profile.findViewById(R.id.imv_do_not_disturb);
        // The first click turns the switch on and silences the sender. The second click turns it
        // off and notifications return.
        profile.findViewById(R.id.ll_do_not_disturb).performClick();
        assertEquals(R.drawable.switch_on, shadowOf(dnd.getDrawable()).getCreatedFromResId());
        assertFalse(notifies("+15550008888"));

        profile.findViewById(R.id.ll_do_not_disturb).performClick();
        assertEquals(R.drawable.switch_off, shadowOf(dnd.getDrawable()).getCreatedFromResId());
        assertTrue(notifies("+15550008888"));
    }

    /** A number that is no contact: the card offers to create one for it. */
    @Test
    public void unknownNumberOffersNewContact() throws Exception {
        OpenChat.open("+15550009999", "Are you free?");
        View profile = profile();
        assertTrue(AppHost.screenText(profile).contains("+15550009999"));
        profile.findViewById(R.id.ll_info).performClick();
        // An unknown number gets SHOW_OR_CREATE_CONTACT with a tel: URI of that number.
        Intent create = started(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT);
        assertEquals(Uri.parse("tel:+15550009999"), create.getData());
    }

    /** A group: every recipient is named (or numbered), and do-not-disturb silences each of them. */
    @Test
    public void groupProfileNamesEachAndSilencesEach() throws Exception {
        contact("Ann Lee", "+15550007777");
        Context app = RuntimeEnvironment.getApplication();
        ContentValues sms = new ContentValues();
        // Utils.getOrCreateThreadId gives one thread id for the pair of numbers, and the SMS is
        // written straight into it.
        sms.put("thread_id", Utils.getOrCreateThreadId(app, new HashSet<>(Arrays.asList("+15550007777", "+15550008888"))));
        sms.put("address", "+15550008888");
        sms.put("body", "Team lunch?");
        app.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
        // openNewest skips deliverSms, because the SMS was already inserted directly.
        OpenChat.openNewest();
        View profile = profile();
        String names = ((TextView) profile.findViewById(R.id.tv_name)).getText().toString();
        // Names are joined with " & ". Splitting them and comparing sets ignores their order, and
        // the non-contact appears as its number.
        assertEquals(new HashSet<>(Arrays.asList("Ann Lee", "+15550008888")), new HashSet<>(Arrays.asList(names.split(" & "))));
        // One do-not-disturb click on the group profile silences both recipients.
        profile.findViewById(R.id.ll_do_not_disturb).performClick();
        assertFalse(notifies("+15550007777"));
        assertFalse(notifies("+15550008888"));
        // Off again for both (the in-memory Realm outlives the test).
        profile.findViewById(R.id.ll_do_not_disturb).performClick();
        assertTrue(notifies("+15550007777"));
        assertTrue(notifies("+15550008888"));
    }
}
