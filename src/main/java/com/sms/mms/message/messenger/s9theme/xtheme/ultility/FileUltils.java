/*
 * Reads a stream to its end in 1024-byte chunks and returns everything as one array; the stream is
 * not closed here.
 */
package com.sms.mms.message.messenger.s9theme.xtheme.ultility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUltils {
    public static byte[] getBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len;
        // Only len bytes are copied, since a read may fill just part of the buffer.
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }


}
