/*
 * Holds a theme's main, secondary and overlay colors and derives from them the drawables and the
 * colors used on contact detail screens. The colors are set only in the constructors and never
 * change, so each instance is a fixed palette. It can be built from raw colors or from an
 * Organization's two colors. Some getters load colors from resources through the application
 * context. They pick a dark or bright variant by comparing the main color exactly with white or
 * black. Equality and hashing look only at the main and secondary colors.
 */
package com.branorix.team.touch.logic;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.branorix.android.team.touch.R;
import com.branorix.team.touch.application.TeamTouchApplication;
import com.branorix.team.touch.shared.managers.database.organization.Organization;

public class Painter {
    public Painter(int mainColor, int secondColor) {
        this.mainColor = mainColor;
        this.secondColor = secondColor;
        // The overlay keeps the main color's RGB with alpha 192 of 255, about 75% opaque. Any
        // alpha in mainColor is dropped here.
        int alpha = 192;
        this.overlayColor = Color.argb(alpha, Color.red(mainColor), Color.green(mainColor), Color.blue(mainColor));
    }

    /**
     * Takes the overlay color as given instead of deriving it from the main color.
     */
    public Painter(int mainColor, int secondaryColor, int overlayColor) {
        this.mainColor = mainColor;
        this.secondColor = secondaryColor;
        this.overlayColor = overlayColor;
    }

    public Painter(Organization selectedOrganization) {
        this(selectedOrganization.getColorOne(), selectedOrganization
                .getColorTwo());
    }

    public int getMainColor() {
        return mainColor;
    }

    public int getSecondaryColor() {
        return secondColor;
    }

    public int getOverlayColor() {
        return overlayColor;
    }

    public ColorDrawable getMainColorDrawable() {
        return new ColorDrawable(mainColor);
    }

    public ColorDrawable getSecondaryColorDrawable() {
        return new ColorDrawable(secondColor);
    }

    public ColorDrawable getOverlayColorDrawable() {
        return new ColorDrawable(overlayColor);
    }

    public int getContactDetailFontColor() {
        Context context = TeamTouchApplication.getContext();

        // Exact match only: a near-white main color such as 0xFFFEFEFE gets the bright font color.
        if (mainColor == Color.WHITE)
            return context.getResources().getColor(
                    R.color.contact_detail_font_color_dark);
        else
            return context.getResources().getColor(
                    R.color.contact_detail_font_color_bright);
    }

    public ColorDrawable getContactDetailPhoneButtonColorDrawable() {
        return new ColorDrawable(getContactDetailPhoneButtonColor());
    }

    public int getContactDetailPhoneButtonColor() {
        Context context = TeamTouchApplication.getContext();

        if (mainColor == Color.BLACK)
            return context.getResources().getColor(
                    R.color.contact_detail_phone_button_dark);
        else
            return context.getResources().getColor(
                    R.color.contact_detail_phone_button_bright);
    }

    public ColorDrawable getDefaultAvatarBackgroundColorDrawable() {
        return new ColorDrawable(secondColor);
    }

    /**
     * A black main color returns the secondary color. Otherwise it returns whichever of the two
     * colors has the lower HSV value.
     */
    public int getPhoneIconColor() {
        if (mainColor == Color.BLACK) {
            return secondColor;
        } else {
            return getDarkerColorDrawable();
        }
    }

    public int getDefaultAvatarColor() {
        return Color.WHITE;
    }

    private float computeColorDistance(float[] hsvColorOne, float[] hsvColorTwo) {
        return Math.abs(hsvColorOne[2] - hsvColorTwo[2]);
    }

    /**
     * Returns the main color only when its HSV value is strictly lower than the secondary's, so on
     * a tie the secondary wins. For example, main 0xFF336699 (value 153/255 = 0.6) against
     * secondary 0xFFCCCCCC (value 0.8) returns the main color.
     */
    private int getDarkerColorDrawable() {
        float hsvColorOne[] = new float[3];
        android.graphics.Color.RGBToHSV(Color.red(mainColor),
                Color.green(mainColor), Color.blue(mainColor), hsvColorOne);

        float hsvColorTwo[] = new float[3];
        android.graphics.Color.RGBToHSV(Color.red(secondColor),
                Color.green(secondColor), Color.blue(secondColor), hsvColorTwo);

        return hsvColorOne[2] < hsvColorTwo[2] ? mainColor : secondColor;
    }

    @Override
    public boolean equals(Object obj) {
        // overlayColor is not compared, so two painters that differ only in overlay are equal.
        // hashCode uses the same two fields, which keeps it consistent.
        if (obj != null && obj instanceof Painter) {
            Painter second = (Painter) obj;
            return mainColor == second.mainColor
                    && secondColor == second.secondColor;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Overflow in 31 * mainColor wraps silently, which is harmless for a hash.
        return 31 * mainColor + secondColor;
    }

    private int mainColor;
    private int secondColor;
    private int overlayColor;
}
