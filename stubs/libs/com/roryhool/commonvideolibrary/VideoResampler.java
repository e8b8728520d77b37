/*
 * Stand-in for roryhool CommonVideoLibrary (VideoResampler), a source-only library with no Maven
 * artifact. The real one re-encodes through MediaCodec, which the JVM does not have: this one
 * writes the output as a byte copy of the first clip. The resolution and bit rate are kept but
 * not applied.
 */
package com.roryhool.commonvideolibrary;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Blocking resampler: clips and the output are set first, then start() writes the output file and
 * returns when it is complete.
 */
public class VideoResampler {

    private final List<SamplerClip> mClips = new ArrayList<>();
    private Uri mOutputUri;
    private int mOutputWidth;
    private int mOutputHeight;
    private int mOutputBitRate;

    public void addSamplerClip(SamplerClip clip) {
        mClips.add(clip);
    }

    public void setOutput(Uri outputUri) {
        mOutputUri = outputUri;
    }

    public void setOutputResolution(int width, int height) {
        mOutputWidth = width;
        mOutputHeight = height;
    }

    public void setOutputBitRate(int bitRate) {
        mOutputBitRate = bitRate;
    }

    /**
     * Writes the output file from the first clip. Throws when no clip or output was set, or when
     * a file cannot be read or written.
     */
    public void start() throws IOException {
        if (mClips.isEmpty()) {
            throw new IllegalStateException("No clip to resample");
        }
        if (mOutputUri == null) {
            throw new IllegalStateException("No output set");
        }

        File input = toFile(mClips.get(0).getUri());
        File output = toFile(mOutputUri);

        InputStream in = new FileInputStream(input);
        try {
            OutputStream out = new FileOutputStream(output);
            try {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private static File toFile(Uri uri) throws FileNotFoundException {
        String path = uri.getPath();
        if (path == null) {
            throw new FileNotFoundException("Not a file uri: " + uri);
        }
        return new File(path);
    }
}
