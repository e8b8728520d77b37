/*
 * Stand-in for FFmpeg-Android-Java (FFmpegCommandAlreadyRunningException). See FFmpeg.java for why
 * the library is stood in for.
 */
package com.github.hiteshsondhi88.libffmpeg.exceptions;

/**
 * Thrown by FFmpeg.execute while an earlier command has not finished.
 */
public class FFmpegCommandAlreadyRunningException extends Exception {

    public FFmpegCommandAlreadyRunningException(String message) {
        super(message);
    }
}
