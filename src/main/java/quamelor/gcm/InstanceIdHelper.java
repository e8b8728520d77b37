package quamelor.gcm;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import quamelor.utils.helpers.Tracer;

/**
 * Wraps InstanceID calls on AsyncTask threads. Results are only logged and never returned to the
 * caller.
 */
public class InstanceIdHelper {

    /**
     * The default GCM Sender ID
     */
    public static final String DEFAULT_SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Tokens are always requested for this sender, so the server must send pushes with the
     * matching sender.
     */
    public static final String QUAMELOR_SENDER_ID = DEFAULT_SENDER_ID;

    /**
     * The client's Android execution context that is in charge of deliver the request
     */
    private final Context mContext;

    public InstanceIdHelper(Context context) {
        mContext = context;
    }

    /**
     * Retrieves a token for the given scope in the background, stores it and
     * runs {@code onComplete} on success.
     *
     * @param scope      Permission granted to the sender for sending messages
     *                   to this app instance.
     * @param extras     Additional options to be sent to the InstanceID backend for
     *                   managing this token. Can be null.
     * @param onComplete Called after the token has been stored.
     */
    public void getTokenInBackground(final String scope, final Bundle extras, final Runnable onComplete) {
        Tracer.print("gcm. getTokenInBackground");

        // getToken blocks on the network, so it runs off the main thread. onComplete must be
        // non-null and runs on that background thread. On failure nothing is stored, onComplete is
        // skipped and nothing retries.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Tracer.print("gcm. register started");
                    final String token = InstanceID.getInstance(mContext)
                            .getToken(QUAMELOR_SENDER_ID,
                                    scope,
                                    extras);
                    // The token is stored before onComplete runs, because registerPushesOnServer
                    // reads it back from storage.
                    GcmHelper.setGcmId(token);
                    Tracer.print("gcm. register finished");
                    String msg = "gcm. getToken succeeded.\n" +
                            "senderId: " + QUAMELOR_SENDER_ID;
                    Tracer.print(msg);
                    onComplete.run();
                } catch (IOException | SecurityException e) {
                    String msg = "gcm. getToken failed.\n" +
                            "senderId: " + QUAMELOR_SENDER_ID + "\n" +
                            "error: " + e.getMessage();
                    Tracer.print(msg);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Deletes the token issued to the {@code authorizedEntity} using the given scope to the
     * particular InstanceID.
     *
     * @param authorizedEntity Entity authorized by the token
     * @param scope            Scope of the token
     */
    public void deleteTokenInBackground(final String authorizedEntity, final String scope) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Only IOException is caught here. A failed delete is logged and not retried.
                    InstanceID.getInstance(mContext).deleteToken(authorizedEntity, scope);
                    String msg = "gcm. delete token succeeded.\n" +
                            "senderId: " + authorizedEntity;
                    Tracer.print(msg);
                } catch (IOException e) {
                    String msg = "gcm. remove token failed.\n" +
                            "senderId: " + authorizedEntity + "\n" +
                            "error: " + e.getMessage();
                    Tracer.print(msg);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Returns a stable instance ID that identifies the app instance.
     */
    public String getInstanceId() {
        return InstanceID.getInstance(mContext).getId();
    }

    /**
     * Returns the Unix time when a valid instance ID is generated.
     */
    public long getCreationTime() {
        return InstanceID.getInstance(mContext).getCreationTime();
    }

    /**
     * Resets the instance ID, performs deletion of all associated tokens.
     */
    public void deleteInstanceIdInBackground() {
        // This invalidates every token of this instance. The push token saved in CommonStorage is
        // left in place.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    InstanceID.getInstance(mContext).deleteInstanceID();
                    Tracer.print("gcm. delete instanceId succeeded.");
                } catch (IOException e) {
                    String msg = "gcm. delete instanceId failed.\n" +
                            "error: " + e.getMessage();
                    Tracer.print(msg);
                }
                return null;
            }
        }.execute();
    }
}
