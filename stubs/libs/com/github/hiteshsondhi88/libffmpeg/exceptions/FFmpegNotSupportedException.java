/*
 * Stand-in for FFmpeg-Android-Java (FFmpegNotSupportedException). See FFmpeg.java for why the
 * library is stood in for.
 */
package com.github.hiteshsondhi88.libffmpeg.exceptions;

/**
 * Thrown by FFmpeg.loadBinary where no ffmpeg can run.
 */
public class FFmpegNotSupportedException extends Exception {

    public FFmpegNotSupportedException(String message) {
        super(message);
    }
}
