/*
 * Stand-in for Google Play services InstanceID (com.google.android.gms.iid.InstanceID);
 * play-services-iid is not served by Maven Central for this API, and there is no InstanceID
 * backend here. Ids and tokens are made on the device: random, kept in the app's
 * SharedPreferences so they stay the same across starts, until deleted.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.security.SecureRandom;

/**
 * The identity of this app install. getId is a random id made on first use, with its creation
 * time; getToken gives one random token per (authorised entity, scope), the same one each time
 * until deleteToken or deleteInstanceID.
 */
public class InstanceID {

    private static final String PREFS = "com.google.android.gms.iid.InstanceID";
    private static final String KEY_ID = "id";
    private static final String KEY_CREATION_TIME = "creation_time";
    private static final String KEY_TOKEN = "token|";

    private static final SecureRandom RANDOM = new SecureRandom();

    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The state lives in the context's SharedPreferences, so every instance of one app agrees.
     */
    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getId() {
        synchronized (InstanceID.class) {
            String id = prefs.getString(KEY_ID, null);
            if (id == null) {
                id = random(8);
                prefs.edit().putString(KEY_ID, id).putLong(KEY_CREATION_TIME, System.currentTimeMillis()).commit();
            }
            return id;
        }
    }

    /**
     * Milliseconds since the epoch when the current id was made.
     */
    public long getCreationTime() {
        synchronized (InstanceID.class) {
            getId();
            return prefs.getLong(KEY_CREATION_TIME, 0);
        }
    }

    /**
     * Returns the token of this install for the entity and scope, making it on first request.
     * The extras are not used.
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        synchronized (InstanceID.class) {
            if (authorizedEntity == null || scope == null) {
                throw new IOException("INVALID_PARAMETERS");
            }
            String key = KEY_TOKEN + authorizedEntity + "|" + scope;
            String token = prefs.getString(key, null);
            if (token == null) {
                token = getId() + ":" + random(64);
                prefs.edit().putString(key, token).commit();
            }
            return token;
        }
    }

    public void deleteToken(String authorizedEntity, String scope) throws IOException {
        synchronized (InstanceID.class) {
            prefs.edit().remove(KEY_TOKEN + authorizedEntity + "|" + scope).commit();
        }
    }

    /**
     * Drops the id and every token; the next call makes a new id.
     */
    public void deleteInstanceID() throws IOException {
        synchronized (InstanceID.class) {
            prefs.edit().clear().commit();
        }
    }

    private static String random(int bytes) {
        byte[] data = new byte[bytes];
        RANDOM.nextBytes(data);
        StringBuilder sb = new StringBuilder(bytes * 2);
        for (byte b : data) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
