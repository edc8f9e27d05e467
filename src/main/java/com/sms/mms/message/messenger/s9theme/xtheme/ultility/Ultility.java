/*
 * Static helpers for logging, dp conversion, screen height, the soft keyboard, relative time text
 * and starting HeadlessSmsSendService.
 */
package com.sms.mms.message.messenger.s9theme.xtheme.ultility;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.sms.mms.message.messenger.s9theme.xtheme.service.HeadlessSmsSendService;

public class Ultility {
    public static void log(String message) {
        Log.d("Ultility", message);
    }

    public static int dpToPx(Context context, int dp) {
        // Multiplies by the display density and rounds: 16 dp at density 2.625 gives 42 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT marks the request as implicit rather than forced.
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /** time in milliseconds, e.g. "5 minutes ago". */
    public static String getTimeAgo(long time) {
        // Measured against the current clock at minute resolution, so a future time reads as "in
        // ..." and gaps under a minute are not shown in seconds.
        return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    public static void startService(Context context) {
        // Each call sends a start to the service; an already running service gets another
        // onStartCommand rather than a second instance.
        context.startService(new Intent(context, HeadlessSmsSendService.class));
    }
}
