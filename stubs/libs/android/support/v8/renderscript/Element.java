/*
 * Stand-in for android.support.v8.renderscript.Element (support RenderScript, not served by Maven
 * Central). Only U8_4, the element of an ARGB_8888 bitmap, which the plain-Java blur works on.
 */
package android.support.v8.renderscript;

/**
 * The type of one cell of an allocation.
 */
public class Element {

    private Element() {
    }

    /**
     * Four unsigned 8-bit channels per cell.
     */
    public static Element U8_4(RenderScript rs) {
        return new Element();
    }
}
