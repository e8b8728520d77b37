/*
 * Stand-in for Google Play services GCM (com.google.android.gms.gcm.GoogleCloudMessaging);
 * play-services-gcm is not served by Maven Central. Only the member the app reads.
 */
package com.google.android.gms.gcm;

/**
 * GCM client constants.
 */
public class GoogleCloudMessaging {

    /**
     * The InstanceID scope of a token that lets its sender push GCM messages to this app.
     */
    public static final String INSTANCE_ID_SCOPE = "GCM";

    private GoogleCloudMessaging() {
    }
}
