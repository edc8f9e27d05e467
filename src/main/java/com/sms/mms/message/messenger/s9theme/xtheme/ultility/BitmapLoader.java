/*
 * Loads an image from a content URI at a reduced size and corrects its orientation from EXIF data.
 * decodeBitmapWithRotate calls decodeFile, which opens the URI twice: first to read only the
 * dimensions, then to decode with a power-of-two sample size. rotateImageIfRequired opens the URI
 * a third time to read the orientation tag, then rotates or mirrors the bitmap through a Matrix.
 * An IOException is printed; it makes decoding return null, or leaves the bitmap unturned during
 * orientation.
 */
package com.sms.mms.message.messenger.s9theme.xtheme.ultility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.support.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

public class BitmapLoader {
    public static Bitmap decodeBitmapWithRotate(Context context, Uri imageUri, int reqWidth, int reqHeight) {
        Bitmap bitmap = BitmapLoader.decodeFile(context, imageUri, reqWidth, reqHeight);
        if (bitmap == null) return null;

        Bitmap rotatedBitmap = BitmapLoader.rotateImageIfRequired(bitmap, context, imageUri);
        // When no transform applies, the same object comes back, so this check keeps the returned
        // bitmap from being recycled. Otherwise the untransformed copy is freed at once.
        if (bitmap != rotatedBitmap) {
            if (bitmap != null) bitmap.recycle();
            bitmap = rotatedBitmap;
        }

        return bitmap;
    }

    private static Bitmap decodeFile(Context context, Uri imageUri, int reqWidth, int reqHeight) {
        Bitmap bitmap = null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();

            // Decode image size
            try (InputStream in = context.getContentResolver().openInputStream(imageUri)) {
                // With inJustDecodeBounds set, only outWidth and outHeight are filled and no
                // pixels are allocated.
                options.inJustDecodeBounds = true;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                BitmapFactory.decodeStream(in, null, options);
            }

            // Calculate inSampleSize
            final int height = options.outHeight;
            final int width = options.outWidth;
            int inSampleSize = 1;

            // Doubles the sample size while both halved dimensions, divided by it, still reach the
            // request. Example: 4000x3000 with a request of 1000x750 gives halves of 2000x1500.
            // The tests at 1 and 2 pass (at 2, 1000>=1000 and 750>=750) and the test at 4 fails.
            // So inSampleSize is 4, and the image decodes at 1000x750.
            if (height > reqHeight || width > reqWidth) {
                final int halfHeight = height / 2;
                final int halfWidth = width / 2;

                while (inSampleSize != 0) {
                    if ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth)
                        inSampleSize *= 2;
                    else break;
                }
            }

            //Decode bitmap with inSampleSize set
            options = new BitmapFactory.Options();
            // The fresh options object clears inJustDecodeBounds so that pixels are decoded this
            // time. The first stream was consumed, so a new one is opened.
            options.inSampleSize = inSampleSize;
            try (InputStream in = context.getContentResolver().openInputStream(imageUri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    private static Bitmap rotateImageIfRequired(Bitmap bitmap, Context context, Uri imageUri) {
        try (InputStream in = context.getContentResolver().openInputStream(imageUri)) {
            ExifInterface exifInterface = new ExifInterface(in);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            // Only these five tag values are handled. Normal, transpose, transverse and any other
            // value return the input bitmap itself.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return rotateImage(bitmap, 90);
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return rotateImage(bitmap, 270);
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return rotateImage(bitmap, 180);
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    return flipImage(bitmap, true, false);
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    return flipImage(bitmap, false, true);
                default:
                    return bitmap;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    private static Bitmap rotateImage(Bitmap source, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // Filtering smooths the resampling. For 90 and 270 degrees the width and height swap, so
        // 1000x750 becomes 750x1000.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    public static Bitmap flipImage(Bitmap source, boolean hor, boolean ver) {
        Matrix matrix = new Matrix();
        // Scaling by -1 mirrors the image about the origin. createBitmap shifts the transformed
        // bounds back, so the mirrored image fills the new bitmap.
        matrix.preScale(hor ? -1 : 1, ver ? -1 : 1);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }
}
