/*
 * A content provider under the media store's authority: insert hands out increasing row ids, each
 * row maps to a cache file named by its id, openFile gives the app a descriptor on that file, and
 * takePicture copies a test image into it.
 */
package com.branorix.team.touch;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The device's media store and camera for the tests: a new image row is a file, which the camera
 * fills with its picture.
 */
public class Camera extends ContentProvider {

    /**
     * The last id handed out; it starts at 0, so the first insert returns id 1.
     */
    private long rows;

    public static Camera install() {
        return Robolectric.setupContentProvider(Camera.class, MediaStore.AUTHORITY);
    }

    /**
     * Takes a picture into the row that the app created for it.
     */
    public void takePicture(Uri row, File picture) throws IOException {
        // The target file comes from the row's id, and REPLACE_EXISTING lets a picture be taken
        // again into the same row.
        java.nio.file.Files.copy(picture.toPath(), file(row).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    private File file(Uri row) {
        return new File(getContext().getCacheDir(), "media-" + ContentUris.parseId(row));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, ++rows);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Reports one deleted row only when the backing file existed and was removed.
        return file(uri).delete() ? 1 : 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return "image/png";
    }
}
