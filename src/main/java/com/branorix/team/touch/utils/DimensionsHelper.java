package com.branorix.team.touch.utils;

import android.util.DisplayMetrics;

import com.branorix.team.touch.application.TeamTouchApplication;
import com.branorix.team.touch.server.communication.RequestGetImage.ImageType;

/**
 * Sizes of avatars and logos, derived from the screen: a big avatar spans the screen's width, a
 * medium one half of it (an enlarged grid cell), a small one a third (a grid cell).
 */
public class DimensionsHelper {

    /**
     * Gravatar serves square images of at most this many pixels.
     */
    private static final int GRAVATAR_MAX_SIZE = 2048;

    public static Dimensions getScreenDimensions() {
        DisplayMetrics metrics = TeamTouchApplication.getContext().getResources().getDisplayMetrics();
        return new Dimensions(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Square sizes for each image type; for Gravatar, capped at the size it serves.
     */
    public static Dimensions getDimensions(ImageType type, boolean gravatar) {
        int width = getScreenDimensions().getWidth();
        int size;
        switch (type) {
        case IMAGE_BIG:
            size = width;
            break;
        case IMAGE_MEDIUM:
            size = width / 2;
            break;
        default:
            size = width / 3;
            break;
        }
        if (gravatar) {
            size = Math.min(size, GRAVATAR_MAX_SIZE);
        }
        return new Dimensions(size, size);
    }

    /**
     * A logo fits in the screen's width and a quarter of its height.
     */
    public static Dimensions getLogoMaxDimensions() {
        Dimensions screen = getScreenDimensions();
        return new Dimensions(screen.getWidth(), screen.getHeight() / 4);
    }
}
