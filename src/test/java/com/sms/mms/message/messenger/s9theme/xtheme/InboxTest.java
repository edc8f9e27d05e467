/*
 * Checks the inbox list of MainActivity against SMS rows written through Store before or after the
 * activity starts. inboxOf seeds one thread per number and starts the activity, keeping its
 * controller so tests can pause and resume it. Rows are read back through Store.row and
 * AppHost.screenText, and store contents through Store.count and Store.column. The tests cover
 * paging by ten threads, the theme's fallback background colour, refresh on resume and on a
 * delivered SMS, swipe delete, and edit mode marking threads read and deleting them.
 */
package com.sms.mms.message.messenger.s9theme.xtheme;

import android.content.ContentValues;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;

import com.sms.mms.message.messenger.s9theme.xtheme.activity.MainActivity;
import com.sms.mms.message.messenger.s9theme.xtheme.smsUltils.SMSUltils;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The inbox: threads from the store, paged, refreshed; swipe delete; edit mode. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class InboxTest {
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        AppHost.boot();
    }

    private MainActivity inboxOf(int threads) {
        for (int i = 0; i < threads; i++) {
            // Thread i gets number +1555000(1000+i), text "text i" and a date 1000 ms later than
            // the one before. For example, i = 2 gives +15550001002, "text 2" and 1002000, so the
            // last thread written is the newest row and "text 0" the oldest.
            Store.sms("inbox", "+1555000" + (1000 + i), "text " + i, 1000000L + i * 1000);
        }
        controller = AppHost.start();
        return controller.get();
    }

    private static String rowText(MainActivity main, int position) {
        return AppHost.screenText(Store.row(main, position));
    }

    @Test
    public void pagesTenThreadsAndLoadsTheNextPageAtTheEnd() {
        MainActivity main = inboxOf(12);
        RecyclerView list = Store.threads(main);
        // Twelve threads start with 11 items. Asking for row 10 brings in the next page, and the
        // twelfth thread, "text 0", ends the list at position 11.
        assertEquals(11, list.getAdapter().getItemCount());
        Store.row(main, 10);
        assertEquals(12, list.getAdapter().getItemCount());
        assertTrue(rowText(main, 11).contains("text 0"));
    }

    @Test
    public void themeWithoutMainBackgroundGivesTheInboxItsColour() throws Exception {
        AppHost.start();
        // After one start, bg.jpg is removed from the theme folder. The next start must fall back
        // to background_color under fragment and inbox_fragment in the theme JSON, and put it on
        // the list's parent as a ColorDrawable.
        new File(ContextSessionData.getInstance().theme_path + "bg.jpg").delete();
        View list = Store.threads(AppHost.start().get());
        String themed = ContextSessionData.getInstance().jsonThemeFile.getJSONObject("fragment")
                .getJSONObject("inbox_fragment").getString("background_color");
        assertEquals(Color.parseColor(themed), ((ColorDrawable) ((View) list.getParent()).getBackground()).getColor());
    }

    @Test
    public void pageEndsWhenTheNextPageComesBackEmpty() {
        MainActivity main = inboxOf(10);
        RecyclerView list = Store.threads(main);
        // Ten threads also give 11 items. Scrolling to position 10 asks for a page that comes back
        // empty; the extra item goes and isLoadAllSMS is set.
        assertEquals(11, list.getAdapter().getItemCount());
        list.scrollToPosition(10);
        AppHost.idle();
        assertEquals(10, list.getAdapter().getItemCount());
        assertTrue(main.isLoadAllSMS);
    }

    @Test
    public void rowsAreRefreshedOnResumeAndOnANewSms() throws Exception {
        MainActivity main = inboxOf(3);
        // A newer SMS on the number of "text 0" moves that existing thread to the top once the
        // activity resumes.
        Store.sms("inbox", "+15550001000", "back from lunch", 5000000L);
        controller.pause().resume();
        AppHost.idle();
        assertTrue(rowText(main, 0).contains("back from lunch"));
        // A delivered SMS on the "text 1" number moves that thread above it. The count stays 3
        // because threads move rather than being added.
        AppHost.deliverSms("+15550001001", "see you at six");
        assertTrue(rowText(main, 0).contains("see you at six"));
        assertTrue(rowText(main, 1).contains("back from lunch"));
        assertEquals(3, Store.threads(main).getAdapter().getItemCount());
    }

    @Test
    public void firstSmsIntoAnEmptyOpenInboxIsShown() throws Exception {
        MainActivity main = inboxOf(0);
        // With no rows at all, a delivered SMS still creates the first row.
        AppHost.deliverSms("+15550007777", "first one");
        assertEquals(1, Store.threads(main).getAdapter().getItemCount());
        assertTrue(rowText(main, 0).contains("first one"));
    }

    @Test
    public void refreshMergesNewAndMovedThreadsInTheStoreOrder() throws Exception {
        // More new and moved threads than the inbox shows rows: the refresh still takes in each one.
        MainActivity main = inboxOf(2);
        Store.sms("inbox", "+15550009999", "new thread", 5000000L);
        Store.sms("inbox", "+15550009998", "second new thread", 4500000L);
        // The dates 5000000, 4500000 and 4000000 are all newer than the seeded 1000000 and
        // 1001000. The expected order follows these dates, with the updated "text 0" thread moved
        // up rather than shown twice.
        Store.sms("inbox", "+15550001000", "oldest moves up", 4000000L);
        controller.pause().resume();
        AppHost.idle();
        String[] expected = {"new thread", "second new thread", "oldest moves up", "text 1"};
        assertEquals(expected.length, Store.threads(main).getAdapter().getItemCount());
        for (int i = 0; i < expected.length; i++) {
            assertTrue(rowText(main, i).contains(expected[i]));
        }
    }

    @Test
    public void swipedOpenThreadIsDeleted() {
        MainActivity main = inboxOf(3);
        // Row 1 is the +15550001001 thread, since "text 2" is newest. The swipe is opened without
        // animation before its clear button is tapped.
        View row = Store.row(main, 1);
        ((SwipeLayout) row.findViewById(R.id.swipe_layout)).open(false);
        AppHost.idle();
        row.findViewById(R.id.tv_clear).performClick();
        AppHost.idle();
        assertEquals(0, Store.count("content://sms", "address = ?", "+15550001001"));
        assertEquals(2, Store.threads(main).getAdapter().getItemCount());
        assertFalse(AppHost.screenText(Store.threads(main)).contains("text 1"));
    }

    @Test
    public void editModeMarksSelectedThreadsReadThenDeletesSelected() {
        // Written before inboxOf, so the +15550001002 thread holds two unread SMS: this older one
        // and "text 2".
        Store.sms("inbox", "+15550001002", "earlier unread", 500000L);
        MainActivity main = inboxOf(3);
        // An unread MMS in a selected thread whose id is that of an SMS in a thread left unselected.
        ContentValues mms = new ContentValues();
        mms.put("_id", Store.column("content://sms", "_id", "address = ?", "+15550001001"));
        mms.put("thread_id", Store.column("content://sms", "thread_id", "address = ?", "+15550001000"));
        mms.put("date", 1000L);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://mms/inbox"), mms);
        main.findViewById(R.id.tv_edit).performClick();
        AppHost.idle();
        // Selects rows 0 and 2, the +15550001002 and +15550001000 threads; the action label then
        // reads Read.
        Store.row(main, 0).performClick();
        Store.row(main, 2).performClick();
        TextView read = (TextView) main.findViewById(R.id.tv_read);
        assertEquals("Read", read.getText().toString());
        read.performClick();
        AppHost.idle();
        // Marking read goes by thread. Both SMS of the first thread, and the SMS and the MMS of
        // the +15550001000 thread, become read. The +15550001001 SMS that shares the MMS's _id
        // stays unread.
        assertEquals(0, Store.count("content://sms", "read = 0 AND address = ?", "+15550001002"));
        assertEquals("0", Store.column("content://sms", "read", "address = ?", "+15550001001"));
        assertEquals("1", Store.column("content://sms", "read", "address = ?", "+15550001000"));
        assertEquals("1", Store.column("content://mms", "read", null));

        main.findViewById(R.id.tv_edit).performClick();
        AppHost.idle();
        // Edit mode is entered again, and row 1, the +15550001001 thread, is the only one selected
        // for deletion.
        Store.row(main, 1).performClick();
        main.findViewById(R.id.tv_delete_all).performClick();
        AppHost.idle();
        assertEquals(0, Store.count("content://sms", "address = ?", "+15550001001"));
        assertEquals(2, Store.threads(main).getAdapter().getItemCount());
    }

    @Test
    public void deleteTakesAMarkedThreadTheReloadedListNoLongerShows() {
        MainActivity main = inboxOf(12);
        Store.row(main, 10);
        main.findViewById(R.id.tv_edit).performClick();
        AppHost.idle();
        // Row 11 is the oldest thread, +15550001000, shown only after row 10 loaded the second
        // page.
        Store.row(main, 11).performClick();
        // The user grants the SMS permission asked for: the inbox reloads its first page.
        main.onRequestPermissionsResult(SMSUltils.SMS_PERMISSION_REQUEST_CODE, new String[0], new int[0]);
        AppHost.idle();
        // The reloaded list shows only its first page, yet delete still removes the marked thread,
        // leaving 11 items.
        main.findViewById(R.id.tv_delete_all).performClick();
        AppHost.idle();
        assertEquals(0, Store.count("content://sms", "address = ?", "+15550001000"));
        assertEquals(11, Store.threads(main).getAdapter().getItemCount());
    }
}
