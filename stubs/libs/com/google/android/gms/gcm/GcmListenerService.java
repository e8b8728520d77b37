/*
 * Stand-in for Google Play services GCM (com.google.android.gms.gcm.GcmListenerService);
 * play-services-gcm is not served by Maven Central and there is no GCM connection here. It is a
 * plain Service, so the manifest's push service can be started with a RECEIVE intent (as a push
 * would arrive); nothing else delivers pushes.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Base of the app's push receiver. An intent with action
 * {@code com.google.android.c2dm.intent.RECEIVE} is handed, off the main thread, to one of the
 * callbacks by its {@code message_type} extra: none or {@code gcm} gives onMessageReceived with
 * the {@code from} extra and the other extras; {@code deleted_messages} gives onDeletedMessages;
 * {@code send_event} and {@code send_error} give onMessageSent / onSendError with the
 * {@code google.message_id} (and {@code error}) extras. The service stops itself after each.
 */
public abstract class GcmListenerService extends Service {

    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    dispatch(intent);
                } finally {
                    stopSelf(startId);
                }
            }
        }, "GcmListenerService").start();
        return START_NOT_STICKY;
    }

    private void dispatch(Intent intent) {
        Bundle extras = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
        String messageType = extras.getString("message_type");
        extras.remove("message_type");

        if (messageType == null || "gcm".equals(messageType)) {
            String from = extras.getString("from");
            extras.remove("from");
            onMessageReceived(from, extras);
        } else if ("deleted_messages".equals(messageType)) {
            onDeletedMessages();
        } else if ("send_event".equals(messageType)) {
            onMessageSent(extras.getString("google.message_id"));
        } else if ("send_error".equals(messageType)) {
            onSendError(extras.getString("google.message_id"), extras.getString("error"));
        }
    }

    public void onMessageReceived(String from, Bundle data) {
    }

    public void onDeletedMessages() {
    }

    public void onMessageSent(String msgId) {
    }

    public void onSendError(String msgId, String error) {
    }
}
