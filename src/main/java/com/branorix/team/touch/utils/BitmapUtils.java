package com.branorix.team.touch.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.branorix.team.touch.application.RecycableBitmap;
import com.branorix.team.touch.application.TeamTouchApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Stores images as files in the app's private "images" folder and reads them back.
 */
public class BitmapUtils {

    private static final String TAG = BitmapUtils.class.getName();

    private static final String IMAGES_FOLDER = "images";

    /**
     * Writes the bitmap to a new file and returns its path, or null when it could not be written.
     */
    public static String saveBitmap(Bitmap bitmap, Bitmap.CompressFormat format) {
        if (bitmap == null) {
            return null;
        }
        File folder = new File(TeamTouchApplication.getContext().getFilesDir(), IMAGES_FOLDER);
        folder.mkdirs();
        File file = new File(folder, UUID.randomUUID() + (format == Bitmap.CompressFormat.PNG ? ".png" : ".jpg"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (bitmap.compress(format, 90, out)) {
                return file.getAbsolutePath();
            }
        } catch (IOException e) {
            Log.e(TAG, "Saving bitmap failed", e);
        }
        file.delete();
        return null;
    }

    public static void removeBitmap(String path) {
        if (path != null) {
            new File(path).delete();
        }
    }

    /**
     * Null when the path is null or the file can't be decoded.
     */
    public static Bitmap getBitmapFromDirectory(String path) {
        if (path == null) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Decodes into the given holder, reusing its bitmap as the decode target when it has one.
     * Null when the file can't be decoded.
     */
    public static RecycableBitmap getBitmapFromDirectory(String path, RecycableBitmap recycableBitmap) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        options.inBitmap = recycableBitmap.getBitmap();
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeFile(path, options);
        } catch (IllegalArgumentException e) {
            // the reused bitmap doesn't fit this image
            bitmap = BitmapFactory.decodeFile(path);
        }
        if (bitmap == null) {
            return null;
        }
        recycableBitmap.setBitmap(bitmap);
        return recycableBitmap;
    }

    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Decodes the image at the uri, sampled down while both sides stay at least the given size.
     * Null when it can't be read.
     */
    public static Bitmap getBitmapFromUri(Uri uri, int width, int height) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = TeamTouchApplication.getContext().getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            int sampleSize = 1;
            while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
                sampleSize *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            try (InputStream in = TeamTouchApplication.getContext().getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException e) {
            Log.e(TAG, "Reading image failed", e);
            return null;
        } catch (SecurityException e) {
            Log.e(TAG, "Reading image refused", e);
            return null;
        }
    }

    /**
     * The image at the path as PNG bytes, or null when it can't be decoded.
     */
    public static byte[] getBitmapBytes(String path) {
        Bitmap bitmap = getBitmapFromDirectory(path);
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
