package com.waynejo.androidndkgif;

import android.graphics.Bitmap;

import com.squareup.gifencoder.ImageOptions;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

// Stand-in for androidndkgif's GifEncoder: the served build is native only. Hands on to com.squareup:gifencoder.
public class GifEncoder {
    public enum EncodingType {
        ENCODING_TYPE_NORMAL_LOW_MEMORY
    }

    private OutputStream out;
    private com.squareup.gifencoder.GifEncoder encoder;
    private int width;
    private int height;

    /**
     * encodingType is ignored here, while the library uses it to choose its native encoding path.
     */
    public void init(int width, int height, String path, EncodingType encodingType) throws IOException {
        this.width = width;
        this.height = height;
        out = new FileOutputStream(path);
        encoder = new com.squareup.gifencoder.GifEncoder(out, width, height, 0);
    }

    public void encodeFrame(Bitmap bitmap, int delayMs) throws IOException {
        int[] rgb = new int[width * height];
        bitmap.getPixels(rgb, 0, width, 0, 0, width, height);
        encoder.addImage(rgb, width, new ImageOptions().setDelay(delayMs, TimeUnit.MILLISECONDS));
    }

    public void close() throws IOException {
        encoder.finishEncoding();
        out.close();
    }
}
