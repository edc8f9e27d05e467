/*
 * Compares the device manufacturer string with one vendor name, ignoring case, and asks
 * AppOpsManager whether this app may draw over others.
 */
package com.sms.mms.message.messenger.s9theme.xtheme.ultility;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;

public class PermissionManager {
    public boolean isMIUI() {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** MIUI's own "display pop-up windows" switch; before M the public API cannot read it. */
    public boolean isMiuiAcessedDraw(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Before M it answers true without any check.
            return true;
        }
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // checkOpNoThrow returns the mode instead of throwing; only MODE_ALLOWED counts, so
        // MODE_DEFAULT or MODE_IGNORED give false.
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Process.myUid(),
                context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }
}
