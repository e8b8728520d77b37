/*
 * On token refresh, clears the stored push token and reruns registration, which fetches a fresh
 * token and sends it to the server.
 */
package quamelor.gcm;

import com.google.android.gms.iid.InstanceIDListenerService;

import quamelor.utils.helpers.Tracer;

/**
 * Service used for receiving GCM registration tokens
 */
public class AppInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        Tracer.print("gcm. onTokenRefresh");
        GcmHelper.setGcmId(null);
        GcmHelper.registerPushes();
    }

}
