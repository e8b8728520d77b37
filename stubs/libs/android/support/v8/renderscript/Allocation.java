/*
 * Stand-in for android.support.v8.renderscript.Allocation (support RenderScript, not served by
 * Maven Central). It keeps a bitmap's pixels as ARGB ints in plain Java memory.
 */
package android.support.v8.renderscript;

import android.graphics.Bitmap;

/**
 * A bitmap-sized block of pixels. createFromBitmap copies the bitmap's pixels in; copyTo writes
 * them back out to a bitmap of the same size.
 */
public class Allocation {

    final int width;
    final int height;
    final int[] pixels;

    private Allocation(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        Allocation allocation = new Allocation(bitmap.getWidth(), bitmap.getHeight());
        bitmap.getPixels(allocation.pixels, 0, allocation.width, 0, 0, allocation.width, allocation.height);
        return allocation;
    }

    public void copyTo(Bitmap bitmap) {
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            throw new IllegalArgumentException("Cannot copy to a bitmap of a different size");
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /**
     * Frees nothing: the pixels are plain Java memory.
     */
    public void destroy() {
    }
}
