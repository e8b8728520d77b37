/*
 * Keeps the push token in CommonStorage and registers or unregisters it with the app's server.
 * registerPushes first obtains a token in the background through InstanceIdHelper, which stores
 * it, and only then calls registerPushesOnServer, so the server always receives the newly stored
 * token. Every server-facing entry point does nothing unless a user is logged in.
 */
package quamelor.gcm;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import quamelor.App;
import quamelor.models.request.gcm.RegisterPushesRequest;
import quamelor.models.request.gcm.UnregisterPushesRequest;
import quamelor.storage.CommonStorage;
import quamelor.utils.helpers.ServerHelper;
import quamelor.utils.helpers.Tracer;
import quamelor.utils.server.ErrorResponse;
import quamelor.utils.server.ResponseCallback;

public class GcmHelper {

    /**
     * Passing null clears the stored token, which the token-refresh path does before it
     * re-registers.
     */
    public static void setGcmId(String gcmId) {
        CommonStorage.savePushToken(gcmId);
    }

    public static String getGcmId() {
        return CommonStorage.getPushToken();
    }

    public static boolean isLoggedIn() {
        return App.get().isLoggedIn();
    }

    public static void registerPushes() {
        Tracer.print("gcm. registerPushes");
        // Without a login nothing is fetched and the server is not contacted.
        if (!isLoggedIn())
            return;
        InstanceIdHelper instanceIdHelper = new InstanceIdHelper(App.get());
        // The Runnable runs only after a token was obtained and saved. If fetching fails,
        // registration on the server is skipped.
        instanceIdHelper.getTokenInBackground(GoogleCloudMessaging.INSTANCE_ID_SCOPE, null, new Runnable() {
            @Override
            public void run() {
                registerPushesOnServer();
            }
        });
    }

    /**
     * Reads the token at send time, so it must run after the token has been stored.
     */
    private static void registerPushesOnServer() {
        Tracer.print("gcm. registerPushesOnServer");
        ServerHelper.send(new RegisterPushesRequest(getGcmId()), new ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {
                Tracer.print("gcm. registerPushesOnServer success " + response);
            }

            @Override
            public void onFailure(ErrorResponse response) {
                Tracer.print("gcm. registerPushesOnServer error = " + response);
            }

            @Override
            public void onNetworkError() {
                // Retry after a short delay
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        registerPushesOnServer();
                    }
                }, 2000);
            }
        });
    }

    public static void unregisterPushesOnServer() {
        // Needs both a stored token and a login. Otherwise there is nothing to unregister.
        if (getGcmId() == null || !isLoggedIn())
            return;
        ServerHelper.send(new UnregisterPushesRequest(getGcmId()), new ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {

            }
        });
    }

    public static void loadNotifications() {
        if (!isLoggedIn())
            return;
    }
}
