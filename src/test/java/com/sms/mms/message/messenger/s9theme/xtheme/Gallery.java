/*
 * Acts as the MediaStore images provider in tests. call() records a file path and returns a
 * content Uri whose id is the file's 1-based place in the list. query() lists the recorded paths
 * newest first, and openFile() opens the file that id points to. Query ignores its Uri, selection,
 * arguments and sort order; insert returns null, and delete and update report no rows.
 */
package com.sms.mms.message.messenger.s9theme.xtheme;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/** The device's MediaStore images (the host has no media provider): the files a test writes, newest first. */
public class Gallery extends ContentProvider {
    final List<File> images = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // Each row carries one value, the path, so the projection must name exactly one column or
        // addRow throws.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (int i = images.size() - 1; i >= 0; i--) {
            cursor.addRow(new Object[]{images.get(i).getPath()});
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Ids are 1-based: the Uri ending in 3 from call() opens the third recorded file. An id of
        // 0 or past the list's end throws IndexOutOfBoundsException.
        return ParcelFileDescriptor.open(images.get((int) ContentUris.parseId(uri) - 1), ParcelFileDescriptor.parseMode(mode));
    }

    /** scan_file: the file joins the store (the platform hands the camera its content Uri). */
    @Override
    public Bundle call(String method, String path, Bundle extras) {
        images.add(new File(path));
        Bundle out = new Bundle();
        // The id is the new list size, e.g. 3 after the third file, which openFile maps back to
        // index 2.
        out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, images.size()));
        return out;
    }

    @Override
    public String getType(Uri uri) {
        return "image/png";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
