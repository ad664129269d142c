/*
 * Chooses the sync, edit and arrow icons for the current theme by asking the Painter for its main
 * color and testing how bright it is. A bright main color gets the dark icon variant and a dark
 * one gets the bright variant. The pressed variants reverse that choice. Drawables are loaded
 * through the application-wide context, so that context must be set up before these getters run.
 */
package com.branorix.team.touch.logic;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.branorix.android.team.touch.R;
import com.branorix.team.touch.application.TeamTouchApplication;

public class IconFeeder {

    /**
     * Read again on every call, so each icon choice follows the main color of this Painter.
     */
    private Painter painter;

    public IconFeeder(Painter painter) {
        this.painter = painter;
    }

    public int getSyncContactIconRes() {
        return isBright(painter.getMainColor())? R.drawable.sync_dark : R.drawable.sync_bright;
    }

    public Drawable getSyncContactIconDrawable() {
        return isBright(painter.getMainColor()) ? TeamTouchApplication
                .getContext().getResources()
                .getDrawable(R.drawable.sync_dark) : TeamTouchApplication
                .getContext().getResources()
                .getDrawable(R.drawable.sync_bright);
    }
    
    public Drawable getSyncContactIconPressedDrawable() {
        return isBright(painter.getMainColor()) ? TeamTouchApplication
                .getContext().getResources()
                .getDrawable(R.drawable.sync_bright) : TeamTouchApplication
                .getContext().getResources()
                .getDrawable(R.drawable.sync_dark);
    }

    public int getEditContactIconRes() {
        return isBright(painter.getMainColor())? R.drawable.edit_dark : R.drawable.edit_bright;
    }
    
    public Drawable getEditContactIconDrawable() {
        return isBright(painter.getMainColor()) ? TeamTouchApplication
                .getContext().getResources()
                .getDrawable(R.drawable.edit_dark) : TeamTouchApplication
                .getContext().getResources()
                .getDrawable(R.drawable.edit_bright);
    }
    
    public Drawable getEditContactIconPressedDrawable() {
        return isBright(painter.getMainColor()) ? TeamTouchApplication
                .getContext().getResources()
                .getDrawable(R.drawable.edit_bright) : TeamTouchApplication
                .getContext().getResources()
                .getDrawable(R.drawable.edit_dark);
    }
    
    public int getArrowIconRes() {
        return isBright(painter.getMainColor())? R.drawable.arrow_dark : R.drawable.arrow_bright;
    }
    
    /**
     * Converts the color to HSV and treats it as bright only when the value channel (index 2,
     * range 0..1) is above 0.5. Hue and saturation are ignored. For example, 0xFF808080 has value
     * 128/255 ≈ 0.502 and counts as bright, while 0xFF7F7F7F has value 127/255 ≈ 0.498 and does
     * not.
     */
    private boolean isBright(int color) {
        
        float hsvMain[] = new float[3];      
        Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color), hsvMain);
        
        boolean bright = false;
        
        if(hsvMain[2] > 0.5) {
            bright = true;
        }
        
        return bright;
    }

    /**
     * Derived from getArrowIconRes rather than from the color, so it always returns the opposite
     * arrow variant to the normal one.
     */
    public int getArrowIconPressedRes() {
        return getArrowIconRes() == R.drawable.arrow_bright ? R.drawable.arrow_dark : R.drawable.arrow_bright;
    }
}
