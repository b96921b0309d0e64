/*
 * Serves one cached update package to other apps through a content URI, under the authority formed
 * by the package name plus ".updates". Every entry point checks the URI with allowed(): openFile
 * gives a read-only descriptor to the cache file, getType reports the package MIME type, and query
 * reports a display name and size. Insert, update and delete always throw, so the provider cannot
 * change anything.
 */
package com.bratetra.studiopro;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Shares the downloaded update from the app-internal cache as a read-only
 * file descriptor.
 */
public final class UpdateApkProvider extends ContentProvider {
    static final String APK = "studio-update.apk";
    static final String MIME = "application/vnd.android.package-archive";

    /**
     * Accepts only this package's ".updates" authority with a path of exactly
     * "/studio-update.apk"; any other path or query-free variant is rejected.
     */
    private boolean allowed(Uri uri) {
        String authority = getContext().getPackageName() + ".updates";
        return authority.equals(uri.getAuthority())
                && ("/" + APK).equals(uri.getPath());
    }

    @Override
    public boolean onCreate() {
        // No setup is needed; the file is located in the cache directory on each call.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Any mode other than plain "r" fails with FileNotFoundException, as does an unknown URI
        // or a missing file when it is opened.
        if (!"r".equals(mode) || !allowed(uri)) throw new FileNotFoundException();
        File file = new File(getContext().getCacheDir(), APK);
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return allowed(uri) ? MIME : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // A null projection defaults to the two columns that file pickers read; a caller's own
        // projection is kept, and unknown columns get null.
        String[] columns = projection == null
                ? new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }
                : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        File file = new File(getContext().getCacheDir(), APK);
        // Unknown URIs or an absent file yield an empty cursor instead of an error.
        if (allowed(uri) && file.isFile()) {
            MatrixCursor.RowBuilder row = cursor.newRow();
            for (String column : columns) {
                if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                    row.add("Studio Pro Newtime.apk");
                } else if (OpenableColumns.SIZE.equals(column)) {
                    row.add(file.length());
                } else {
                    row.add(null);
                }
            }
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
