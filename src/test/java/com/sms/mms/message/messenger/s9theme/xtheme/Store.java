package com.sms.mms.message.messenger.s9theme.xtheme;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sms.mms.message.messenger.s9theme.xtheme.activity.MainActivity;

import org.robolectric.RuntimeEnvironment;

/** Test steps shared by the inbox, conversation and compose tests: the store's rows and the thread list's rows. */
final class Store {
    private Store() {
    }

    /** An SMS already in the device's store, as the radio left it. */
    static Uri sms(String box, String address, String body, long date) {
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("body", body);
        v.put("date", date);
        return RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms/" + box), v);
    }

    static String column(String uri, String column, String where, String... args) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse(uri), null, where, args, null);
        // Only the first matching row is read; null when no row matches.
        String out = c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) : null;
        c.close();
        return out;
    }

    static int count(String uri, String where, String... args) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse(uri), null, where, args, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    static RecyclerView threads(MainActivity main) {
        return (RecyclerView) main.findViewById(R.id.rv_sms);
    }

    /** The row the user sees at this place of the thread list (laid out first). */
    static View row(MainActivity main, int position) {
        RecyclerView list = threads(main);
        // Holders exist only for laid-out rows, so the list scrolls there first. Otherwise the
        // lookup would return null.
        list.scrollToPosition(position);
        AppHost.idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
