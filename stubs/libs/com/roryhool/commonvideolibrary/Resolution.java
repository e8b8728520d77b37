/*
 * Stand-in for roryhool CommonVideoLibrary (Resolution), a source-only library with no Maven
 * artifact. Only the members the app calls.
 */
package com.roryhool.commonvideolibrary;

/**
 * A video frame size in pixels.
 */
public class Resolution {

    private final int mWidth;
    private final int mHeight;

    public Resolution(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
