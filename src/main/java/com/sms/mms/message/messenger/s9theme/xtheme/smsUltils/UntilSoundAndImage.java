/*
 * Encodes a bitmap as PNG into a byte array; PNG is lossless, so the quality argument 100 is
 * ignored.
 */
package com.sms.mms.message.messenger.s9theme.xtheme.smsUltils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class UntilSoundAndImage {

    public static byte[] bitmapToByte(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }
}
