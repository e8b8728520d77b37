/*
 * Plays a list of video URIs through a MediaPlayer that draws into a TextureView, scaled so the
 * video fills the display and is centred. Callers pass the view to setTextureView and add URIs
 * with addVideo, then call initVideo, which sizes the view, sets its transform and waits for the
 * surface. prepare then builds the player and prepares it asynchronously. play may come before or
 * after preparation: the volatile isPlay and isPrepared flags let either play or the onPrepared
 * callback start playback, whichever runs second, and onDestroy stops and releases the player and
 * its Surface.
 */
package quamelor.managers;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Objects;

import quamelor.App;
import quamelor.utils.helpers.Dumper;
import quamelor.utils.helpers.Tracer;
import quamelor.utils.helpers.ViewHelper;

public class VideoHelper {
    private ViewGroup container;
    private ArrayList<Uri> mVideoUriList = new ArrayList<Uri>();
    private TextureView textureView;
    /**
     * Index in mVideoUriList of the file last given to the player; initVideo sets it to -1 before
     * the first.
     */
    private int videoFileNumber;
    private volatile boolean isPlay; // playback requested
    private volatile boolean isPrepared; // media player is prepared

    private boolean mLoopPlayback;
    private MediaPlayer mMediaPlayer;
    private Surface mSurface;
    /**
     * URI last set as the data source; initVideo keeps the existing player when asked for this
     * same URI again.
     */
    private Uri mLastUri;
    /**
     * When true, the screen size replaces the video's own size in the layout math.
     */
    private boolean ignoreSize;

    public void setTextureView(ViewGroup container, TextureView textureView) {
        this.textureView = textureView;
        this.container = container;
    }

    public void initVideo() {
        initVideo(true); // video looping
    }

    /**
     * Needs at least one added URI, since it reads the first entry, and only that entry decides
     * the early return and the sizing. isPlay is cleared even when the existing player is kept, so
     * play must be called again.
     */
    public void initVideo(boolean isLooping) {
        isPlay = false; // should not call play
        Uri uri = mVideoUriList.get(0);

        if (mMediaPlayer != null && Objects.equals(mLastUri, uri)) {
            return;
        }

        isPrepared = false; // it should be finished in onPrepared callback
        mLoopPlayback = isLooping;
        if (ignoreSize) {
            videoSize = ViewHelper.getScreenSize();
        } else {
            videoSize = ViewHelper.getVideoSize(uri);
            if (videoSize == null) {
                videoSize = ViewHelper.getScreenSize();
            } else {
                // The size comes from the rectangle ViewHelper.rotate returns for the video's
                // rotation; the screen size is used when the video size cannot be read.
                Rect videoSizeRect = ViewHelper.toRect(videoSize);
                videoSizeRect = ViewHelper.rotate(
                        videoSizeRect, ViewHelper.getVideoRotation(uri), 0, 0);
                videoSize = new Point(videoSizeRect.width(), videoSizeRect.height());
            }
        }

        Tracer.print();
        // Starts below 0 so the first step in setNextVideoFileForPlayback lands on index 0.
        videoFileNumber = -1;

        Point displaySize = ViewHelper.getDisplaySize();
        Rect viewSizeRect = new Rect(0, 0, displaySize.x, displaySize.y);

        Point viewSize = ViewHelper.toSize(viewSizeRect);
        Tracer.print("viewSize " + Dumper.dump(viewSize));
        Tracer.print("videoSize " + Dumper.dump(videoSize));

        //Scale video to fill view
        Rect videoSizeScaledRect = ViewHelper.fillOutside(viewSizeRect, ViewHelper.toRect(videoSize));
        Point videoSizeScaled = ViewHelper.toSize(videoSizeScaledRect);

        Tracer.print("videoSizeScaled " + Dumper.dump(videoSizeScaled));

        Rect videoArea = new Rect(videoSizeScaledRect);
        videoArea.offsetTo(0, 0);

        float scaleX = 1;
        float scaleY = 1;

        // The TextureView stretches the video to the view, so the matrix scales that image to the
        // filled size and shifts it to centre. For example, a 1080x1920 view with a filled size of
        // 1080x2400 gives scaleX 1, scaleY 1.25 and a shift of (1920-2400)/2 = -240, cropping 240
        // pixels at the top and bottom. If neither side matches, both scales stay 1 and there is
        // no shift.
        if (viewSize.x == videoSizeScaled.x) {
            scaleX = 1;
            scaleY = (float)videoSizeScaled.y / viewSize.y;
            videoArea.offset(0, (viewSize.y - videoSizeScaled.y)/2);
        } else if (viewSize.y == videoSizeScaled.y) {
            scaleX = (float)videoSizeScaled.x / viewSize.x;
            scaleY = 1;
            videoArea.offset((viewSize.x - videoSizeScaled.x)/2, 0);
        }

        Tracer.print("videoArea " + Dumper.dump(videoArea));
        Tracer.print("scaleX " + scaleX);
        Tracer.print("scaleY " + scaleY);

        ViewHelper.setWidth(textureView, viewSize.x);
        ViewHelper.setHeight(textureView, viewSize.y);
        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY);
        // Scaling first about the origin and then translating keeps the offset in view pixels, so
        // the offset is not itself scaled.
        matrix.postTranslate(videoArea.left, videoArea.top);
        textureView.setTransform(matrix);

        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                prepare(surfaceTexture);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // Returning true lets the TextureView release the SurfaceTexture; the player's
                // Surface is released separately in releasePlayer.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

            }
        });

        if (textureView.isAvailable()) {// surface already available, onSurfaceTextureAvailable won't be called, so we init manually
            prepare(textureView.getSurfaceTexture());
        }

        Tracer.print();
    }

    /**
     * Any earlier player and Surface are released first, so at most one pair is held at a time. If
     * a step throws, the newly made player and Surface are released and mMediaPlayer stays null,
     * so play, pause and stop then do nothing.
     */
    private void prepare(SurfaceTexture surfaceTexture) {
        Tracer.config().threadInfo().print();
        MediaPlayer mp = null;
        Surface surface = null;
        try {
            Tracer.print("textureView " + Dumper.dump(textureView));

            releasePlayer();
            isPrepared = false;

            mp = new MediaPlayer();
            surface = new Surface(surfaceTexture);
            mp.setSurface(surface);
            mp.setLooping(mLoopPlayback);

            setNextVideoFileForPlayback(mp);
            mp.prepareAsync();
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    Tracer.print();
                    isPrepared = true;
                    if (isPlay) { // if playback started before prepare finished
                        Tracer.print("play");
                        mediaPlayer.start();
                    }
                }
            });

            // Stored only once every step above has succeeded.
            mMediaPlayer = mp;
            mSurface = surface;
        } catch (Exception e) {
            Tracer.e(e);
            if (mp != null) {
                mp.release();
            }
            if (surface != null) {
                surface.release();
            }
        }
    }

    private Point videoSize;

    /**
     * Returns 0 when there is no player or it cannot report a position, since any exception,
     * including one from a null player, is caught.
     */
    public int getCurrentPosition() {
        int time;
        try {
            time = mMediaPlayer.getCurrentPosition();
        } catch (Exception e) {
            time = 0;
        }

        return time;
    }

    /**
     * Records the request first so onPrepared can start playback if preparation is still running.
     */
    public void play() {
        Tracer.print();
        isPlay = true;
        if (isPrepared && mMediaPlayer != null  && !mMediaPlayer.isPlaying()) {
            Tracer.print("play");
            mMediaPlayer.start();
        }
    }

    /**
     * Advances videoFileNumber; past the last URI it wraps to 0 when looping and otherwise returns
     * without setting a data source. A failing setDataSource is only logged.
     */
    private void setNextVideoFileForPlayback(final MediaPlayer mp) {
        Tracer.print();
        if (mVideoUriList.size() != 0) {
            videoFileNumber++;

            if (videoFileNumber == mVideoUriList.size()) {
                if (mLoopPlayback) {
                    videoFileNumber = 0;
                } else {
                    return;
                }
            }

            final Uri next = mVideoUriList.get(videoFileNumber);
            Tracer.print("play " + videoFileNumber + " " + next);

            videoSize = ignoreSize ? ViewHelper.getScreenSize() : ViewHelper.getVideoSize(next);
            mLastUri = next;

            try {
                mp.setDataSource(getContext(), next);
            } catch (Exception e) {
                Tracer.e(e);
            }
        }
    }

    private Context getContext() {
        return App.get();
    }

    /**
     * Exceptions from stop are logged so that the release still happens.
     */
    public void onDestroy() {
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
            }
        } catch (Exception e) {
            Tracer.e(e);
        }
        releasePlayer();
    }

    private void releasePlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
    }

    public void addVideo(Uri videoFileUri) {
        mVideoUriList.add(videoFileUri);
    }

    /**
     * Only empties the list; a player already built keeps its current source.
     */
    public void clearVideos() {
        videoFileNumber = 0;
        mVideoUriList.clear();
    }

    public void ignoreSize(boolean ignore) {
        ignoreSize = ignore;
    }

    /**
     * False until preparation has finished, even when a player exists.
     */
    public boolean isPlaying() {
        return isPrepared && mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    public void pause() {
        if (isPrepared && mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    /**
     * Stops and at once prepares again asynchronously, so a later play can start once onPrepared
     * sets isPrepared. Clearing isPlay keeps that callback from starting playback by itself.
     */
    public void stop() {
        if (isPrepared && mMediaPlayer != null) {
            mMediaPlayer.stop();
            isPrepared = false;
            isPlay = false;
            mMediaPlayer.prepareAsync();
        }
    }
}
