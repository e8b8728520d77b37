/*
 * Stand-in for FFmpeg-Android-Java (LoadBinaryResponseHandler). See FFmpeg.java for why the
 * library is stood in for.
 */
package com.github.hiteshsondhi88.libffmpeg;

/**
 * Callbacks of FFmpeg.loadBinary: onStart, then onSuccess or onFailure, then onFinish. Each does
 * nothing unless overridden.
 */
public class LoadBinaryResponseHandler {

    public void onStart() {
    }

    public void onFailure() {
    }

    public void onSuccess() {
    }

    public void onFinish() {
    }
}
