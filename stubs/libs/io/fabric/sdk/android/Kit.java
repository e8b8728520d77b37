/*
 * Stand-in for Fabric (io.fabric.sdk.android.Kit); Fabric is not served by Maven Central and its
 * service is gone. The type of what Fabric.with starts.
 */
package io.fabric.sdk.android;

/**
 * A Fabric kit, such as Crashlytics.
 */
public abstract class Kit {
}
