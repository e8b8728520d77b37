/*
 * Plays a list of video URIs one after another on a TextureView through a MediaPlayer, drawing
 * each frame through a transform matrix worked out from the video size and the display size.
 * Callers add URIs with addVideo and attach the view with setTextureView, then call initVideo.
 * initVideo sizes the view and sets its matrix, then runs prepare once the surface is available,
 * and prepare builds the player. Starting is split between two volatile flags: play sets isPlay
 * and onPrepared sets isPrepared, and whichever of the two runs second calls start. When a file
 * completes, the next URI is loaded into the same player, and onDestroy stops the player and
 * releases it along with its Surface.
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

public class VideoHelperOld {

    /**
     * URIs are played in list order, and the one at index 0 decides whether initVideo rebuilds the
     * player.
     */
    private ArrayList<Uri> mVideoUriList = new ArrayList<>();
    private ViewGroup container;
    private TextureView textureView;
    private MediaPlayer mMediaPlayer;
    private Surface mSurface;
    private Uri mLastUri;
    private boolean mLoopPlayback;
    /**
     * Index of the URI most recently loaded into the player; initVideo sets it to -1 so that the
     * first setNextVideoFileForPlayback moves it to 0.
     */
    private int videoFileNumber;
    /**
     * Pixel size of the current video, or the screen size when ignoreSize is set; in initVideo it
     * is taken from the video's rectangle after rotation.
     */
    private Point videoSize;
    private boolean ignoreSize;

    /**
     * These are written from player callbacks as well as from the public methods, and together
     * they decide when start is called.
     */
    private volatile boolean isPlay;
    private volatile boolean isPrepared;

    public void setTextureView(ViewGroup container, TextureView textureView) {
        this.textureView = textureView;
        this.container = container;
    }

    public void initVideo() {
        initVideo(true);
    }

    /**
     * Rebuilds the view setup and the player only when no player exists or the first URI differs
     * from the last one loaded; otherwise it only clears isPlay. An empty list throws
     * IndexOutOfBoundsException at get(0).
     */
    public void initVideo(boolean loopPlayback) {
        // Cleared even when nothing is rebuilt, so the caller has to call play again afterwards.
        isPlay = false;
        Uri uri = mVideoUriList.get(0);
        if ((mMediaPlayer == null || !Objects.equals(mLastUri, uri))) {
            isPrepared = false;
            mLoopPlayback = loopPlayback;

            // With ignoreSize set, the screen size stands in for the video size; otherwise the
            // video's own size is turned by its rotation value so that width and height match the
            // displayed orientation.
            if (ignoreSize) {
                videoSize = ViewHelper.getScreenSize();
            } else {
                videoSize = ViewHelper.getVideoSize(uri);
                Rect videoRect = ViewHelper.toRect(videoSize);
                videoRect = ViewHelper.rotate(videoRect, ViewHelper.getVideoRotation(uri), 0.0f, 0.0f);
                videoSize = new Point(videoRect.width(), videoRect.height());
            }

            Tracer.print();

            // -1 so that the call to setNextVideoFileForPlayback inside prepare moves to index 0.
            videoFileNumber = -1;
            Point viewSize = ViewHelper.getDisplaySize();
            Rect viewRect = new Rect(0, 0, viewSize.x, viewSize.y);
            viewSize = ViewHelper.toSize(viewRect);
            Tracer.print("viewSize " + Dumper.dump(viewSize));
            Tracer.print("videoSize " + Dumper.dump(videoSize));
            // videoArea keeps the scaled size but is moved to the origin so that the offsets below
            // can centre it.
            Rect videoRectScaled = ViewHelper.fillOutside(viewRect, ViewHelper.toRect(videoSize));
            Point videoSizeScaled = ViewHelper.toSize(videoRectScaled);
            Tracer.print("videoSizeScaled " + Dumper.dump(videoSizeScaled));
            Rect videoArea = new Rect(videoRectScaled);
            videoArea.offsetTo(0, 0);
            float scaleX = 1.0f;
            float scaleY = 1.0f;
            // Only the axis that differs from the view is scaled and centred. Example: a 1080x1920
            // view and a 1080x2400 scaled video have equal x, so scaleY = 2400/1920 = 1.25 and the
            // area shifts by (1920-2400)/2 = -240. If neither axis matches, the scale stays 1 with
            // no offset.
            if (viewSize.x == videoSizeScaled.x) {
                scaleY = (float) videoSizeScaled.y / viewSize.y;
                videoArea.offset(0, (viewSize.y - videoSizeScaled.y) / 2);
            } else if (viewSize.y == videoSizeScaled.y) {
                scaleX = (float) videoSizeScaled.x / viewSize.x;
                videoArea.offset((viewSize.x - videoSizeScaled.x) / 2, 0);
            }
            Tracer.print("videoArea " + Dumper.dump(videoArea));
            Tracer.print("scaleX " + scaleX);
            Tracer.print("scaleY " + scaleY);

            // The view covers the whole display; the matrix then stretches its content along one
            // axis and shifts it so the video sits centred.
            ViewHelper.setWidth(textureView, viewSize.x);
            ViewHelper.setHeight(textureView, viewSize.y);
            Matrix matrix = new Matrix();
            matrix.setScale(scaleX, scaleY);
            matrix.postTranslate(videoArea.left, videoArea.top);
            textureView.setTransform(matrix);

            // The listener handles a surface that appears later, and the isAvailable check below
            // handles one that already exists.
            textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
                    prepare(surfaceTexture);
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {

                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                    // Returning true lets the TextureView release the SurfaceTexture itself.
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

                }
            });

            if (textureView.isAvailable()) {
                prepare(textureView.getSurfaceTexture());
            }

            Tracer.print();
        }
    }

    /**
     * Builds a fresh player on the given surface. The data source must be set before prepareAsync.
     * Any previous player is released first. On any exception the error is logged and
     * mMediaPlayer is left null.
     */
    private void prepare(SurfaceTexture surfaceTexture) {
        Tracer.config().threadInfo().print();
        releasePlayer();
        try {
            Tracer.print("textureView " + Dumper.dump(textureView));

            final MediaPlayer mp = new MediaPlayer();
            mMediaPlayer = mp;
            mSurface = new Surface(surfaceTexture);
            mp.setSurface(mSurface);
            // MediaPlayer loops by itself only when there is a single URI; with several URIs the
            // completion listener advances through them and wraps around.
            mp.setLooping(mLoopPlayback && mVideoUriList.size() == 1);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Advances while files remain, or every time when looping is on. reset puts
                    // the player back in the idle state, where a new data source may be set.
                    if (mVideoUriList.size() > 1 && (mLoopPlayback || videoFileNumber < mVideoUriList.size() - 1)) {
                        try {
                            isPrepared = false;
                            mediaPlayer.reset();
                            setNextVideoFileForPlayback(mediaPlayer);
                            mediaPlayer.prepareAsync();
                        } catch (Exception e) {
                            Tracer.e(e);
                        }
                    }
                }
            });
            // Loads the URI at index videoFileNumber + 1 and starts asynchronous preparation.
            setNextVideoFileForPlayback(mp);
            mp.prepareAsync();
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    Tracer.print();
                    // Starts only if play was requested before preparation finished; otherwise a
                    // later play call starts it.
                    isPrepared = true;
                    if (isPlay) {
                        Tracer.print("play");
                        mediaPlayer.start();
                    }
                }
            });
            mMediaPlayer = mp;

        } catch (Exception e) {
            Tracer.e(e);
            releasePlayer();
        }
    }

    /**
     * Releases the player before its Surface, and nulls each one so that repeated calls do
     * nothing.
     */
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

    /**
     * Returns 0 when there is no player, because the NullPointerException is caught, and also when
     * the player refuses to report a position.
     */
    public int getCurrentPosition() {
        try {
            return mMediaPlayer.getCurrentPosition();
        } catch (Exception ignored) {
            return 0;
        }

    }

    public void play() {
        Tracer.print();
        isPlay = true;
        // If the player is not prepared yet, the isPlay flag makes onPrepared start it later.
        if (isPrepared && mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
            Tracer.print("play");
            mMediaPlayer.start();
        }
    }

    /**
     * Moves videoFileNumber forward by one. Past the end it wraps to 0 only when looping;
     * otherwise it returns with the index equal to the list size and sets no data source. An empty
     * list returns before the index changes.
     */
    private void setNextVideoFileForPlayback(MediaPlayer pm) {
        Tracer.print();

        if (mVideoUriList.size() == 0) {
            return;
        }

        videoFileNumber++;

        if (videoFileNumber == mVideoUriList.size()) {
            if (!mLoopPlayback) {
                return;
            }
            videoFileNumber = 0;
        }

        Uri url = mVideoUriList.get(videoFileNumber);

        Tracer.print("play " + videoFileNumber + " " + url);

        // Updates videoSize for the new file, but the view matrix computed in initVideo is left
        // unchanged.
        videoSize = ignoreSize ? ViewHelper.getScreenSize() : ViewHelper.getVideoSize(url);

        mLastUri = url;

        try {
            // A failing setDataSource is only logged, and the caller still goes on to
            // prepareAsync.
            pm.setDataSource(getContext(), url);
        } catch (Exception e) {
            Tracer.e(e);
        }
    }

    private Context getContext() {
        return App.get();
    }

    /**
     * Exceptions from stop are logged, and the release still runs afterwards.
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

    public void addVideo(Uri videoUri) {
        mVideoUriList.add(videoUri);
    }

    /**
     * Sets the index to 0; initVideo sets it back to -1 before the next rebuild.
     */
    public void clearVideos() {
        videoFileNumber = 0;
        mVideoUriList.clear();
    }

    public void ignoreSize(boolean ignore) {
        ignoreSize = ignore;
    }

    public boolean isPlaying() {
        return isPrepared && mMediaPlayer != null ? mMediaPlayer.isPlaying() : false;
    }

    public void pause() {
        if (isPrepared && mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    /**
     * A stopped player needs prepareAsync before it can start again. isPlay is cleared so that
     * onPrepared will not restart it unless play is called.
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
