/*
 * Stand-in for stetho-urlconnection (SimpleRequestEntity); Maven Central serves stetho and
 * stetho-okhttp3 but no stetho-urlconnection. Only the member the app calls.
 */
package com.facebook.stetho.urlconnection;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A request body that can write itself to the connection's output stream.
 */
public interface SimpleRequestEntity {

    void writeTo(OutputStream out) throws IOException;
}
