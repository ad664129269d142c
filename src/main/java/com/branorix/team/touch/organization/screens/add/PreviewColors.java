/*
 * A mutable, serializable pair of colour ints; updateColors changes both at once, so one object
 * can be changed in place.
 */
package com.branorix.team.touch.organization.screens.add;

import java.io.Serializable;

/**
 * One pair of team colours that the colour page offers and previews.
 */
public class PreviewColors implements Serializable {

    /**
     * A fixed id, so serialized copies still read back while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    private int firstColor;

    private int secondColor;

    public PreviewColors(int firstColor, int secondColor) {
        this.firstColor = firstColor;
        this.secondColor = secondColor;
    }

    public void updateColors(int firstColor, int secondColor) {
        this.firstColor = firstColor;
        this.secondColor = secondColor;
    }

    public int getFirstColor() {
        return firstColor;
    }

    public int getSecondColor() {
        return secondColor;
    }
}
