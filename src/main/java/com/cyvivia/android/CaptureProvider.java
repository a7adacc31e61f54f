/*
 * Lets the camera app write and read capture photos in the app's files directory through content
 * URIs. file maps a URI's last path segment to a file name and refuses names outside the capture
 * pattern; openFile and query both go through it. Inserts, deletes and updates are rejected.
 */
package com.cyvivia.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** File URI for camera results; only capture photo names are accepted. */
public final class CaptureProvider extends ContentProvider {
    /**
     * Accepts digits, an underscore, 36 lowercase hex digits or hyphens and then ".jpg", the shape
     * CameraActivity gives new photos; any other name, including one holding a path separator,
     * throws FileNotFoundException.
     */
    private File file(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        if (name == null || !name.matches("[0-9]+_[a-f0-9-]{36}\\.jpg"))
            throw new FileNotFoundException();
        return new File(getContext().getFilesDir(), name);
    }

    @Override public String getType(Uri uri) { return "image/jpeg"; }
    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The caller's mode string, such as "w" or "rw", is turned into open flags by parseMode.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Returns display name and size columns for a valid photo name; an invalid name yields null
     * instead of an exception.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String sort) {
        try {
            File source = file(uri);
            MatrixCursor cursor = new MatrixCursor(new String[]{"_display_name", "_size"});
            cursor.addRow(new Object[]{source.getName(), source.length()});
            return cursor;
        } catch (Exception exception) { return null; }
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
}
