/*
 * Stand-in for Fabric (io.fabric.sdk.android.Fabric); Fabric is not served by Maven Central and
 * its service is gone. It only records that it was started, so isInitialized answers as the app
 * expects; the kits send nothing anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

/**
 * Starts the given kits once per process.
 */
public class Fabric {

    private static volatile Fabric singleton;

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            synchronized (Fabric.class) {
                if (singleton == null) {
                    singleton = new Fabric();
                }
            }
        }
        return singleton;
    }

    public static boolean isInitialized() {
        return singleton != null;
    }
}
