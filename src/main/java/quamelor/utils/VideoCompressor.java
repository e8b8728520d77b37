/*
 * Converts a video file into a smaller one by two routes. The first is ffmpeg, which runs
 * asynchronously. compressWithFFmpeg loads the ffmpeg binary once per app, through the App flag,
 * and then hands a command to compress; the shared mBusy flag tracks whether a conversion is still
 * running. The second is the blocking compress(File, File), which resamples with VideoResampler on
 * the calling thread and does not touch mBusy.
 */
package quamelor.utils;

import android.graphics.Point;
import android.net.Uri;
import android.support.annotation.WorkerThread;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.roryhool.commonvideolibrary.Resolution;
import com.roryhool.commonvideolibrary.SamplerClip;
import com.roryhool.commonvideolibrary.VideoResampler;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.ArrayList;

import quamelor.App;
import quamelor.managers.CameraHelper;
import quamelor.utils.helpers.CrashlyticsHelper;
import quamelor.utils.helpers.Dumper;
import quamelor.utils.helpers.Profiler;
import quamelor.utils.helpers.Tracer;
import quamelor.utils.helpers.ViewHelper;
import quamelor.utils.helpers.file.FileHelper;
import quamelor.utils.helpers.file.filter.FileType;

public class VideoCompressor {

    /**
     * Set true when an ffmpeg conversion begins and cleared by the callbacks or error paths that
     * end it. It is volatile because those callbacks may run on threads other than the caller's.
     */
    private static volatile boolean mBusy = false;

    public static boolean isBusy() {return mBusy;}

    /**
     * Returns before the conversion ends, so callers poll isBusy to learn when it has finished. If
     * the binary is already loaded, it goes straight to compress; otherwise the load callback
     * starts compress after a successful load.
     */
    public static void compressWithFFmpeg(final File input, final File output) {
        Tracer.config().threadInfo().print();

        mBusy = true;

        try {
            final FFmpeg ffmpeg = FFmpeg.getInstance(App.get());

            if (App.get().isFFmpegLibLoaded()) {
                compress(input, output, ffmpeg);
            } else {
                loadFFmpegLib(input, output, ffmpeg);
            }
        } catch (Throwable e) {
            Tracer.e(e);
            CrashlyticsHelper.e(e);
        }
    }

    /**
     * Removes any old output, then builds one ffmpeg command and queues it with a handler. Only
     * onFinish, or one of the catch blocks, clears mBusy.
     */
    private static void compress(final File input, final File output, FFmpeg ffmpeg) {
        Tracer.config().threadInfo().print();

        Tracer.print("input: " + ViewHelper.getVideoFileInfoWithPath(input));
        Tracer.print("output: " + ViewHelper.getVideoFileInfoWithPath(output));

        output.delete();

        try {

            final Point size = ViewHelper.getVideoSize(input);
            Tracer.print("size = " + Dumper.dump(size));
            // scale the video down to fit inside the camera frame size
            final Point scaledSize = ViewHelper.fillInside(CameraHelper.getFrameSize(), size);
            Tracer.print("scaled size = " + Dumper.dump(scaledSize));

            // The scale filter with force_original_aspect_ratio=decrease fits the video inside a
            // box of scaledSize while keeping its shape: for example, a 640x640 box and a 1280x720
            // input give 640x360. The command re-encodes video as H.264 at 23 fps and 1000 kbit/s,
            // copies audio unchanged, and uses -y to overwrite the output.
            final String cmd =
                "-y -i " + input.getAbsolutePath() +
                " -vf scale=w=" + scaledSize.x + ":h=" + scaledSize.y + ":force_original_aspect_ratio=decrease" +
                " -r 23" +
                " -c:v libx264" +
                " -preset fast" +
                " -c:a copy" +
                " -me_method zero" +
                " -tune fastdecode" +
                " -tune zerolatency" +
                " -strict -2" +
                " -b:v 1000k" +
                " -pix_fmt yuv420p" +
                " " + output.getAbsolutePath();

            Tracer.print("command = " + cmd);
            // Splitting on single spaces gives one argument per token, so both file paths must
            // contain no spaces to stay as single arguments.
            final String[] cmds = cmd.split(" ");
            ffmpeg.execute(cmds, new FFmpegExecuteResponseHandler() {
                @Override
                public void onStart() {
                    Tracer.print();
                }

                @Override
                public void onProgress(String message) {
                    Tracer.print(message);
                }

                @Override
                public void onFailure(String message) {
                    Tracer.config().threadInfo().print();
                    Tracer.e(message);
                    if (Fabric.isInitialized()) {
                        CrashlyticsHelper.e(new Exception("Debug CameraFragment CropVideoAndStartPublicationEvent execute onFailure " + message));
                    }
                }

                @Override
                public void onSuccess(String message) {
                    Tracer.config().threadInfo().print();
                    Tracer.print(message);
                }


                // This callback marks the end of the conversion whether it succeeded or failed, so
                // it is the one place the flag is cleared after execute has been accepted.
                @Override
                public void onFinish() {
                    Tracer.print();
                    mBusy = false;
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            Tracer.config().threadInfo().print();
            Tracer.e(e);
            if (Fabric.isInitialized()) {
                CrashlyticsHelper.e(e);
            }
            // When another command is still running, the flag stays true for as long as that
            // command runs, instead of being cleared here.
            mBusy = ffmpeg.isFFmpegCommandRunning();
        } catch (Throwable e) {
            Tracer.e(e);
            if (Fabric.isInitialized()) {
                CrashlyticsHelper.e(e);
            }
            mBusy = false;
        }
    }

    /**
     * Loads the binary through the library's callbacks. A successful load records the flag in App,
     * so later calls skip loading, and then starts the conversion.
     */
    private static void loadFFmpegLib(final File input, final File output, final FFmpeg ffmpeg) {
        Tracer.config().threadInfo().print();

        try {
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onStart() {
                    Tracer.print();
                }

                @Override
                public void onFailure() {
                    Tracer.config().threadInfo().print();
                    Tracer.e("failure load");
                    // A failed load ends the attempt without any conversion, so the busy flag is
                    // released here; onFinish leaves the flag alone because the success path hands
                    // off to compress.
                    mBusy = false;
                }

                @Override
                public void onSuccess() {
                    Tracer.config().threadInfo().print();
                    Tracer.print("success load");
                    App.get().setFFmpegLibLoaded(true);
                    compress(input, output, ffmpeg);
                }

                @Override
                public void onFinish() {
                    Tracer.print();
                }
            });
        } catch (FFmpegNotSupportedException e) {
            if (Fabric.isInitialized()) {
                CrashlyticsHelper.e(e);
            }
            Tracer.config().threadInfo().print();
            Tracer.e(e);
            mBusy = false;
        }
    }

    /**
     * Blocks until VideoResampler finishes and returns true once start returns, or false if it
     * throws. The output keeps the input's width, height and bitrate.
     */
    @WorkerThread
    public static boolean compress(final File input, final File output) {

        Tracer.print("==Instagram info==");
        // This block only logs: it lists every .mp4 file under another package's external files
        // directory, or "null" when that directory is missing.
        final File inst = Utils.getAppFileDirExternal(App.get(), "com.instagram.android");
        Tracer.print("base dir:");
        Tracer.print(inst == null ? "null" : inst.getAbsolutePath());
        final ArrayList<File> files = new ArrayList<>();
        FileHelper.findFiles(inst, files, null, new FileType(new String[]{".mp4"}));
        for (File f : files) {
            Tracer.print(ViewHelper.getVideoFileInfoWithPath(f));
        }
        Tracer.print("==Instagram info==");

        // The sampler clip is built from the input file's path and the output is set to the output
        // file's path, whatever the variable names suggest.
        Uri mOutputUri = Uri.parse(input.getAbsolutePath());
        Uri mInputUri = Uri.parse(output.getAbsolutePath());
        output.delete();


        final Point size = ViewHelper.getVideoSize(input);
        final int bitrate = ViewHelper.getVideoBitrate(input);
        Resolution mOutputResolution = new Resolution(size.x, size.y);

        // The timer is reset before each run, so the report after stop covers only this
        // resampling.
        Profiler.get("compress_video").reset();
        Profiler.get("compress_video").start();
        Tracer.print(input.getAbsolutePath() + "\n" + ViewHelper.getVideoFileInfo(input));
        VideoResampler vr = new VideoResampler();

        final SamplerClip clip = new SamplerClip(mOutputUri);
        vr.addSamplerClip(clip);

        vr.setOutput(mInputUri);
        vr.setOutputResolution(mOutputResolution.getWidth(), mOutputResolution.getHeight());
        vr.setOutputBitRate(bitrate);

        // Errors from start are logged and the method returns false.
        try {
            vr.start();
        } catch (Throwable e) {
            Tracer.e(e);
            return false;
        }

        Tracer.print(output.getAbsolutePath() + "\n" + ViewHelper.getVideoFileInfo(output));
        Profiler.get("compress_video").stop();
        Tracer.print(Profiler.get("compress_video").getFullReport());

        return true;
    }
}
