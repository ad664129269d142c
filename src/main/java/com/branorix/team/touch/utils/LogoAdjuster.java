package com.branorix.team.touch.utils;

import android.graphics.Bitmap;

/**
 * Shrinks logos, keeping their proportions, so that they fit the logo's maximum size.
 */
public class LogoAdjuster {

    public static Bitmap adjustLogo(Bitmap logo) {
        Dimensions max = DimensionsHelper.getLogoMaxDimensions();
        float scale = Math.min((float) max.getWidth() / logo.getWidth(), (float) max.getHeight() / logo.getHeight());
        if (scale >= 1) {
            return logo;
        }
        return Bitmap.createScaledBitmap(logo, Math.max(1, Math.round(logo.getWidth() * scale)),
                Math.max(1, Math.round(logo.getHeight() * scale)), true);
    }
}
