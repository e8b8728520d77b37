/*
 * Stand-in for the support library's RenderScript (android.support.v8.renderscript), which is
 * built from the Android build tools and not served by Maven Central. There is no RenderScript
 * runtime on the JVM: the scripts this context makes run in plain Java on the calling thread.
 */
package android.support.v8.renderscript;

import android.content.Context;

/**
 * The context that allocations, elements and scripts belong to. It holds nothing itself.
 */
public class RenderScript {

    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    /**
     * Frees nothing: this context holds no native resources.
     */
    public void destroy() {
    }
}
