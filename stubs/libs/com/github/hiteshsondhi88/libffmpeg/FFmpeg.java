/*
 * Stand-in for FFmpeg-Android-Java (com.github.hiteshsondhi88.libffmpeg.FFmpeg). Maven Central
 * serves com.writingminds:FFmpegAndroid 0.3.2, but it runs an Android ffmpeg binary through a
 * shell and probes the CPU through a JNI library, neither of which loads on the JVM (loadBinary
 * fails there with UnsatisfiedLinkError). No ffmpeg is run here: execute() writes the command's
 * output file as a byte copy of its input file, off the calling thread, and reports through the
 * handler as the library does.
 */
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One instance per process. onStart is called on the calling thread; the other callbacks are
 * posted to the main thread. Of a command only "-i INPUT", "-y" (overwrite) and the last
 * argument (the output file) are read.
 */
public class FFmpeg {

    private static FFmpeg instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean running;

    private FFmpeg() {
    }

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /**
     * There is no binary to install, so loading always succeeds.
     */
    public void loadBinary(final LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        handler.onStart();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onSuccess();
                handler.onFinish();
            }
        });
    }

    /**
     * Starts the command in the background. Throws while an earlier command is still running.
     */
    public synchronized void execute(final String[] cmd, final FFmpegExecuteResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        if (running) {
            throw new FFmpegCommandAlreadyRunningException("An ffmpeg command is already running");
        }
        running = true;
        handler.onStart();

        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                String output;
                try {
                    output = copy(cmd);
                } catch (IOException | RuntimeException e) {
                    output = null;
                    error = String.valueOf(e.getMessage());
                }
                final String result = output;
                final String failure = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure == null) {
                            handler.onProgress(result);
                            handler.onSuccess(result);
                        } else {
                            handler.onFailure(failure);
                        }
                        running = false;
                        handler.onFinish();
                    }
                });
            }
        }, "FFmpeg").start();
    }

    /**
     * Copies the "-i" file to the last argument and returns a line saying so.
     */
    private static String copy(String[] cmd) throws IOException {
        String inputPath = null;
        boolean overwrite = false;
        for (int i = 0; i < cmd.length - 1; i++) {
            if ("-i".equals(cmd[i])) {
                inputPath = cmd[i + 1];
            } else if ("-y".equals(cmd[i])) {
                overwrite = true;
            }
        }
        if (inputPath == null || cmd.length < 3) {
            throw new IllegalArgumentException("No input and output file in the command");
        }

        File input = new File(inputPath);
        File output = new File(cmd[cmd.length - 1]);
        if (!input.isFile()) {
            throw new IOException(inputPath + ": No such file or directory");
        }
        if (output.exists() && !overwrite) {
            throw new IOException("File '" + output.getPath() + "' already exists. Exiting.");
        }

        long size = 0;
        InputStream in = new FileInputStream(input);
        try {
            OutputStream out = new FileOutputStream(output);
            try {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    size += read;
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return "Copied " + input.getPath() + " to " + output.getPath() + " (" + size + " bytes)";
    }

    public boolean isFFmpegCommandRunning() {
        return running;
    }
}
