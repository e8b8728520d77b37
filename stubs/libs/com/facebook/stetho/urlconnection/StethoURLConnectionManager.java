/*
 * Stand-in for stetho-urlconnection (StethoURLConnectionManager); Maven Central serves stetho and
 * stetho-okhttp3 but no stetho-urlconnection. It reports nothing to the inspector: the hooks do
 * nothing and the response stream is handed back as it is.
 */
package com.facebook.stetho.urlconnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Hooks around one HttpURLConnection exchange, named for the inspector by friendlyName.
 */
public class StethoURLConnectionManager {

    public StethoURLConnectionManager(String friendlyName) {
    }

    public void preConnect(HttpURLConnection connection, SimpleRequestEntity requestEntity) {
    }

    public void postConnect() throws IOException {
    }

    public void httpExchangeFailed(IOException ex) {
    }

    public InputStream interpretResponseStream(InputStream responseStream) {
        return responseStream;
    }
}
