package com.branorix.team.touch.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.branorix.team.touch.server.communication.RequestGetImage.ImageType;

/**
 * Crops and scales avatars to the size of their image type.
 */
public class AvatarAdjuster {

    /**
     * The avatar scaled and centre-cropped to the type's size; the same bitmap when it already has
     * that size.
     */
    public static Bitmap adjustAvatar(Bitmap avatar, ImageType type, boolean gravatar) {
        return scaleCenterCrop(avatar, DimensionsHelper.getDimensions(type, gravatar));
    }

    /**
     * Scales the bitmap until it covers the dimensions and crops what stands out, evenly on both
     * sides.
     */
    public static Bitmap scaleCenterCrop(Bitmap source, Dimensions dimensions) {
        int width = dimensions.getWidth();
        int height = dimensions.getHeight();
        if (source.getWidth() == width && source.getHeight() == height) {
            return source;
        }
        float scale = Math.max((float) width / source.getWidth(), (float) height / source.getHeight());
        int cropWidth = Math.round(width / scale);
        int cropHeight = Math.round(height / scale);
        int left = (source.getWidth() - cropWidth) / 2;
        int top = (source.getHeight() - cropHeight) / 2;
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(source, new Rect(left, top, left + cropWidth, top + cropHeight),
                new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }
}
