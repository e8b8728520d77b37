/*
 * Stand-in for roryhool CommonVideoLibrary (SamplerClip), a source-only library with no Maven
 * artifact. Only the members the app calls.
 */
package com.roryhool.commonvideolibrary;

import android.net.Uri;

/**
 * One source video for a VideoResampler, named by its uri (a file path or file: uri).
 */
public class SamplerClip {

    private final Uri mUri;

    public SamplerClip(Uri uri) {
        mUri = uri;
    }

    Uri getUri() {
        return mUri;
    }
}
