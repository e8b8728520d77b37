/*
 * Stand-in for stetho-urlconnection (ByteArrayRequestEntity); Maven Central serves stetho and
 * stetho-okhttp3 but no stetho-urlconnection. Only the members the app calls.
 */
package com.facebook.stetho.urlconnection;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A request body held in memory.
 */
public class ByteArrayRequestEntity implements SimpleRequestEntity {

    private final byte[] mData;

    public ByteArrayRequestEntity(byte[] data) {
        mData = data;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        out.write(mData);
    }
}
