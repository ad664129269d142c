/*
 * An immutable pixel size; maxDimen gives the longer side, e.g. 120 for 80 by 120.
 */
package com.branorix.team.touch.utils;

/**
 * A width and height in pixels.
 */
public class Dimensions {

    private final int width;

    private final int height;

    public Dimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int maxDimen() {
        return Math.max(width, height);
    }
}
