/*
 * Checks, requests and uses the CALL_PHONE runtime permission to dial a number directly.
 * hasPhoneCallPermission and askPhoneCallPermission each walk PERMISSION_CALL and collect the
 * entries not yet granted. Below Android M the check reports true and the request does nothing.
 * makePhoneCall runs the check first and throws if it fails, so a caller can catch the exception
 * and call askPhoneCallPermission. The system then reports the user's answer to the Activity's
 * onRequestPermissionsResult with PHONE_CALL_PERMISSION_REQUEST_CODE.
 */
package com.sms.mms.message.messenger.s9theme.xtheme.smsUltils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class PhoneCallUltils {

    public static String[] PERMISSION_CALL = {Manifest.permission.CALL_PHONE};
    /**
     * Identifies this request in the Activity's result callback, so it must match whatever value
     * the result handler compares against.
     */
    public static int PHONE_CALL_PERMISSION_REQUEST_CODE = 7638;

    /**
     * Check nếu as đã cấp quyền cho gọi mdt
     *
     * @return true nếu as đã cấp quyền cho phép as gọi điện
     */
    public static boolean hasPhoneCallPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int i = 0;
            List<String> needPermission = new ArrayList<>();
            while (i < PERMISSION_CALL.length) {
                String permission = PERMISSION_CALL[i];
                if (ActivityCompat.checkSelfPermission(context, PERMISSION_CALL[i]) != PackageManager.PERMISSION_GRANTED) {
                    needPermission.add(permission);
                }
                i++;
            }
            // True only when no entry is missing; with the single CALL_PHONE entry, one denial
            // makes this false.
            return !(needPermission.size() > 0);
        }
        return true;
    }

    /**
     * Hiển thị dialog cấp phép cho gọi mdt
     */
    public static void askPhoneCallPermission(Activity activiy) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            int i = 0;
            List<String> needPermission = new ArrayList<>();
            while (i < PERMISSION_CALL.length) {
                String permission = PERMISSION_CALL[i];
                if (ActivityCompat.checkSelfPermission(activiy, PERMISSION_CALL[i]) != PackageManager.PERMISSION_GRANTED) {
                    needPermission.add(permission);
                }
                i++;
            }

            // Only the missing permissions are requested; when all are granted, no dialog is
            // shown.
            if (needPermission.size() > 0) {
                ActivityCompat.requestPermissions(activiy, needPermission.toArray(new String[needPermission.size()]), PHONE_CALL_PERMISSION_REQUEST_CODE);
            }
        }
    }

    /**
     * Hàm gọi một số điện thoại
     *
     * @param phone sdt cần gọi
     */
    public static void makePhoneCall(Context context, String phone) throws NoPhoneCallPermissionException {
        if (!hasPhoneCallPermission(context)) {
            throw new NoPhoneCallPermissionException();
        }
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // ACTION_CALL dials at once without the dialer's confirmation, which is why CALL_PHONE
        // must be granted.
        final Intent intent = new Intent(Intent.ACTION_CALL);
        // Uri.encode escapes symbols, so "123#" becomes "tel:123%23" and the '#' stays part of the
        // number instead of starting a URI fragment.
        intent.setData(Uri.parse("tel:" + Uri.encode(phone)));
        context.startActivity(intent);
    }

    public static class NoPhoneCallPermissionException extends Exception {
    }
}
