/*
 * Lists the device's images through MediaStore in an AsyncTask and hands them to a callback in one
 * of two shapes. Both readImageFromGallery overloads build a ReadTask, whose constructor checks
 * READ_EXTERNAL_STORAGE, so a missing grant throws NoPermissionException to the caller before any
 * work starts. With the grant, the query runs in doInBackground, and the overload's onPostExecute
 * reshapes the paths on the main thread and calls the callback there. Callers can check first with
 * hasReadPermission and ask with askReadPermission.
 */
package com.sms.mms.message.messenger.s9theme.xtheme.ultility;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.sms.mms.message.messenger.s9theme.xtheme.bean.ItemGridViewGallery;
import com.sms.mms.message.messenger.s9theme.xtheme.bean.SingleItemGallery;

import java.util.ArrayList;

public class ReadGalleryUltil {

    public static final int PERMISSION_REQUEST_CODE = 12345;

    public static boolean hasReadPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The answer arrives in the fragment's onRequestPermissionsResult with PERMISSION_REQUEST_CODE.
     */
    public static void askReadPermission(Fragment fragment) {
        fragment.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
    }

    /**
     * Index 0 is null for the camera/picker header; then each item holds two images, newest first.
     */
    public static void readImageFromGallery(Context context, final ReadGalleryComplete readGalleryComplete) throws NoPermissionException {
        // The anonymous subclass supplies only onPostExecute; the query is the shared one in
        // ReadTask.
        new ReadTask(context) {
            @Override
            protected void onPostExecute(ArrayList<String> paths) {
                ArrayList<ItemGridViewGallery> arr = new ArrayList<>();
                arr.add(null);
                // Pairs the paths in steps of two: 5 paths give items (0,1), (2,3) and (4 with no
                // bottom), so with the header the list has 4 entries; no paths leave only the null
                // header.
                for (int i = 0; i < paths.size(); i += 2) {
                    ItemGridViewGallery item = new ItemGridViewGallery();
                    item.uriTop = paths.get(i);
                    if (i + 1 < paths.size()) {
                        item.uriBottom = paths.get(i + 1);
                    }
                    arr.add(item);
                }
                readGalleryComplete.loadComplete(arr);
            }
        }.execute();
    }

    public static void readImageFromGallery(Context context, final ReadGalleryIntoSingleArrayComplete readGalleryComplete) throws NoPermissionException {
        new ReadTask(context) {
            @Override
            protected void onPostExecute(ArrayList<String> paths) {
                // One item per path, in the query's newest-first order, with no header.
                ArrayList<SingleItemGallery> arr = new ArrayList<>();
                for (String path : paths) {
                    SingleItemGallery item = new SingleItemGallery();
                    item.imageUri = path;
                    arr.add(item);
                }
                readGalleryComplete.loadComplete(arr);
            }
        }.execute();
    }

    /**
     * Reads the file paths of the device's images, newest first, off the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    private abstract static class ReadTask extends AsyncTask<Void, Void, ArrayList<String>> {
        private Context mContext;

        ReadTask(Context context) throws NoPermissionException {
            // Checked here, on the calling thread, so execute is never reached without the grant.
            if (!hasReadPermission(context)) {
                throw new NoPermissionException();
            }
            // Keeps the application context so a running task does not hold on to an activity.
            mContext = context.getApplicationContext();
        }

        @Override
        protected ArrayList<String> doInBackground(Void... voids) {
            ArrayList<String> paths = new ArrayList<>();
            // DATA is the file path column, and DATE_ADDED DESC puts the newest image first.
            Cursor cursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            // A null cursor yields an empty list, which both callbacks still receive.
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    paths.add(cursor.getString(0));
                }
                cursor.close();
            }
            return paths;
        }
    }

    public interface ReadGalleryComplete {
        void loadComplete(ArrayList<ItemGridViewGallery> arrUri);
    }

    public interface ReadGalleryIntoSingleArrayComplete {
        void loadComplete(ArrayList<SingleItemGallery> arr);
    }

    public static class NoPermissionException extends Exception {
    }
}
