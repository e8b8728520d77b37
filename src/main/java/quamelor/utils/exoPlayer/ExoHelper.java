package quamelor.utils.exoPlayer;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;

import quamelor.utils.Callback;
import quamelor.utils.helpers.Tracer;

/**
 * Plays a list of video URIs one after another in a TextureView added to a given container,
 * using android.media.MediaPlayer. The playback listener gets ExoPlayer's state numbers: 1 idle
 * (also after an error), 2 buffering, 3 ready and playing, 4 ended.
 * Use: setView, setParams, optionally setPlaybackListener, initializePlayer; releasePlayer ends
 * it. Call on the main thread.
 */
public class ExoHelper {

    private static final int STATE_IDLE = 1;
    private static final int STATE_BUFFERING = 2;
    private static final int STATE_READY = 3;
    private static final int STATE_ENDED = 4;

    /**
     * Bundle key of the String[] of URIs to play, in order.
     */
    private static final String URI_LIST = "uri_list";

    private Activity activity;
    private ViewGroup container;
    private Uri[] uris = new Uri[0];
    private Callback<Integer> playbackListener;

    private MediaPlayer player;
    private TextureView textureView;
    private Surface surface;
    private int uriIndex;
    private int videoWidth;
    private int videoHeight;

    public void setView(Activity activity, ViewGroup container) {
        this.activity = activity;
        this.container = container;
    }

    /**
     * Reads the "uri_list" String[]. A null bundle or a missing list leaves nothing to play.
     */
    public void setParams(Bundle params) {
        String[] uriStrings = params == null ? null : params.getStringArray(URI_LIST);
        if (uriStrings == null) {
            uris = new Uri[0];
        } else {
            uris = new Uri[uriStrings.length];
            for (int i = 0; i < uriStrings.length; i++) {
                uris[i] = Uri.parse(uriStrings[i]);
            }
        }
    }

    public void setPlaybackListener(Callback<Integer> playbackListener) {
        this.playbackListener = playbackListener;
    }

    /**
     * Adds the video view to the container and starts preparing the first URI; playback starts
     * once it is prepared. A player already running is released first. Without URIs or a view
     * nothing happens.
     */
    public void initializePlayer() {
        releasePlayer();
        if (activity == null || container == null || uris.length == 0) {
            return;
        }

        textureView = new TextureView(activity);
        textureView.setSurfaceTextureListener(surfaceTextureListener);
        container.addView(textureView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mp != player) return;
                mp.start();
                notifyState(STATE_READY);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp != player) return;
                if (uriIndex + 1 < uris.length) {
                    playUri(uriIndex + 1);
                } else {
                    notifyState(STATE_ENDED);
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Tracer.e("player error what = " + what + " extra = " + extra + " uri = " + uris[uriIndex]);
                notifyState(STATE_IDLE);
                // Handled here, so the completion listener is not called for the error.
                return true;
            }
        });
        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                videoWidth = width;
                videoHeight = height;
                fitVideo();
            }
        });
        if (surface != null) {
            player.setSurface(surface);
        }

        playUri(0);
    }

    /**
     * Stops playback, frees the player and removes the video view. Safe to call more than once.
     */
    public void releasePlayer() {
        if (player != null) {
            MediaPlayer released = player;
            player = null;
            try {
                released.release();
            } catch (Exception e) {
                Tracer.e(e);
            }
        }
        if (textureView != null) {
            textureView.setSurfaceTextureListener(null);
            if (container != null) {
                container.removeView(textureView);
            }
            textureView = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        videoWidth = 0;
        videoHeight = 0;
    }

    private void playUri(int index) {
        uriIndex = index;
        try {
            player.reset();
            if (surface != null) {
                player.setSurface(surface);
            }
            player.setDataSource(activity, uris[index]);
            notifyState(STATE_BUFFERING);
            player.prepareAsync();
        } catch (Exception e) {
            Tracer.e(e);
            notifyState(STATE_IDLE);
        }
    }

    private void notifyState(int state) {
        if (playbackListener != null) {
            playbackListener.call(state);
        }
    }

    /**
     * Scales the view content so the whole video shows at its aspect ratio, centred in the view.
     */
    private void fitVideo() {
        if (textureView == null || videoWidth == 0 || videoHeight == 0) {
            return;
        }
        int viewWidth = textureView.getWidth();
        int viewHeight = textureView.getHeight();
        if (viewWidth == 0 || viewHeight == 0) {
            return;
        }
        float scale = Math.min((float) viewWidth / videoWidth, (float) viewHeight / videoHeight);
        Matrix matrix = new Matrix();
        // The content is first stretched to the view; these factors undo the stretch, then scale.
        matrix.setScale(videoWidth * scale / viewWidth, videoHeight * scale / viewHeight,
                viewWidth / 2f, viewHeight / 2f);
        textureView.setTransform(matrix);
    }

    private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            surface = new Surface(surfaceTexture);
            if (player != null) {
                player.setSurface(surface);
            }
            fitVideo();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            fitVideo();
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            if (player != null) {
                player.setSurface(null);
            }
            if (surface != null) {
                surface.release();
                surface = null;
            }
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    };
}
