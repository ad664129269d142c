package com.branorix.team.touch.utils;

import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Builds the pressed/normal drawables that the screens colour with a team's colours.
 */
public class DrawableUtils {

    private static final int[] STATE_PRESSED = new int[] { android.R.attr.state_pressed };

    private static final int[] STATE_NORMAL = new int[] {};

    public static StateListDrawable prepareStateListDrawable(int color, int pressedColor) {
        return prepareStateListDrawable(new ColorDrawable(color), new ColorDrawable(pressedColor));
    }

    public static StateListDrawable prepareStateListDrawable(Drawable drawable, Drawable pressedDrawable) {
        StateListDrawable states = new StateListDrawable();
        states.addState(STATE_PRESSED, pressedDrawable);
        states.addState(STATE_NORMAL, drawable);
        return states;
    }

    /**
     * The icon tinted with color (left as it is when color is null), and with pressedColor while
     * pressed.
     */
    public static StateListDrawable prepareSelectorDrawable(Drawable icon, Integer color, int pressedColor) {
        Drawable normal = icon.getConstantState().newDrawable().mutate();
        if (color != null) {
            adjustDrawable(normal, color);
        }
        Drawable pressed = icon.getConstantState().newDrawable().mutate();
        adjustDrawable(pressed, pressedColor);
        return prepareStateListDrawable(normal, pressed);
    }

    /**
     * Tints the drawable with the color, keeping its shape.
     */
    public static void adjustDrawable(Drawable drawable, int color) {
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
