/*
 * Stand-in for Google Play services InstanceID (com.google.android.gms.iid.InstanceIDListenerService);
 * play-services-iid is not served by Maven Central for this API. It is a plain Service, so the
 * manifest's token service can be started; nothing here refreshes tokens by itself.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of the app's token-refresh service. Starting it with action
 * {@code com.google.android.gms.iid.InstanceID} calls onTokenRefresh on the main thread; the
 * service then stops itself.
 */
public class InstanceIDListenerService extends Service {

    static final String ACTION_INSTANCE_ID = "com.google.android.gms.iid.InstanceID";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_INSTANCE_ID.equals(intent.getAction())) {
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * Called when the tokens of this instance must be fetched again.
     */
    public void onTokenRefresh() {
    }
}
