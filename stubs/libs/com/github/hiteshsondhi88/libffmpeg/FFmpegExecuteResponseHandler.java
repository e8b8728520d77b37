/*
 * Stand-in for FFmpeg-Android-Java (FFmpegExecuteResponseHandler). See FFmpeg.java for why the
 * library is stood in for.
 */
package com.github.hiteshsondhi88.libffmpeg;

/**
 * Callbacks of FFmpeg.execute: onStart, onProgress for each line of output, then onSuccess or
 * onFailure with the whole output, then onFinish.
 */
public interface FFmpegExecuteResponseHandler {

    void onStart();

    void onProgress(String message);

    void onFailure(String message);

    void onSuccess(String message);

    void onFinish();
}
