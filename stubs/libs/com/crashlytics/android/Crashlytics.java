/*
 * Stand-in for Crashlytics (com.crashlytics.android.Crashlytics); it is not served by Maven
 * Central and its service is gone. Logs and exceptions go to the Android log under the tag
 * "Crashlytics" instead of being reported.
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

/**
 * Crash-reporting kit, started through Fabric.with.
 */
public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    public static void log(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "logException", throwable);
    }
}
