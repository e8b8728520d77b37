/*
 * Tracks the one feed item that currently owns video playback, identified by post id plus tuple
 * position, with its playback state, buffer percentage, sound flag and MediaPlayer. Getters return
 * idle defaults (WAIT_STATE, 0, false) for any other item and setters ignore other items, so only
 * the active item's views see live values. checkVideosForStartOrStop switches the active item,
 * resetting state and calling updatePost on the previous item so it can redraw. startActiveVideos
 * and stopActiveVideos turn a global playback flag on or off and notify the current item. Methods
 * that assert the UI thread must be called on it.
 */
package quamelor.managers;

import android.media.MediaPlayer;
import android.text.TextUtils;

import quamelor.activities.BaseActivity;
import quamelor.interfaces.FeedVideoManagerInterface;
import quamelor.models.apimodels.Post;
import quamelor.utils.helpers.Log;
import quamelor.utils.helpers.ViewHelper;

public class FeedVideosManager {
    public static final int WAIT_STATE = 0; // Ничего не воспроизводится
    public static final int WAIT_BUFFERING_STATE = 1; // Идет загрузка видео
    public static final int PLAYING_STATE = 2; // Видео воспроизводится
    public static final int PLAYING_RENDERING_STATE = 3; // Видео на экране и мы можем его проигрывать.
    public static final int PLAYING_RENDERING_BUFFERING_STATE = 4; // Видео на экране и мы можем его проигрывать + идет кеширование.

    private BaseActivity ctx;
    private FeedVideoManagerInterface feedVideoManagerInterface;
    /**
     * Global on/off switch; while true, an item that becomes active goes straight to
     * WAIT_BUFFERING_STATE.
     */
    private boolean isActiveVideosStarted;
    private Post post;

    private int tuplePosition;
    private int state = WAIT_STATE;
    private int bufferPercentage;
    private MediaPlayer mediaPlayer;
    private boolean isSoundEnable;

    public FeedVideosManager(BaseActivity ctx, FeedVideoManagerInterface feedVideoManagerInterface) {
        this.ctx = ctx;
        this.feedVideoManagerInterface = feedVideoManagerInterface;
        isActiveVideosStarted = false;
        isSoundEnable = false;
        post = null;
        state = WAIT_STATE;
        bufferPercentage = 0;
        mediaPlayer = null;
    }

    public void setVideoState(Post post, int tuplePosition, int state) {
        ViewHelper.assertUiThread();
        if (equals(post, tuplePosition)) {
            this.state = state;
            // The buffer percentage is kept only in the three playing states and reset to 0
            // otherwise.
            if (state != PLAYING_STATE && state != PLAYING_RENDERING_STATE && state != PLAYING_RENDERING_BUFFERING_STATE) {
                bufferPercentage = 0;
            }

            // Returning to WAIT_STATE also mutes sound and drops the player reference.
            if (state == WAIT_STATE) {
                isSoundEnable = false;
                mediaPlayer = null;
            }
        }
    }

    public int getVideoState(Post post, int tuplePosition) {
        return equals(post, tuplePosition) ? state : WAIT_STATE;
    }

    /**
     * Matches only when both posts are non-null, the positions are equal and the ids are equal by
     * TextUtils.equals, so the same post at position 3 does not match it at position 5.
     */
    private boolean equals(Post post, int tuplePosition) {
        return post != null && this.post != null && this.tuplePosition == tuplePosition && TextUtils.equals(post.getId(), this.post.getId());
    }

    public void checkVideosForStartOrStop(Post postInp, int tuplePositionInp) {
        ViewHelper.assertUiThread();
        // For the active item, brings its state in line with the global flag: start if playback is
        // on but the item is idle, stop if playback is off but the item is not idle.
        if (equals(postInp, tuplePositionInp)) {
            if (isActiveVideosStarted && state == WAIT_STATE) {
                startActiveVideos();
            } else if (!isActiveVideosStarted && state != WAIT_STATE) {
                stopActiveVideos();
            }
        } else {
            // A different item takes over: everything is reset, the previous item is told to
            // redraw as idle, and the new one starts at once if playback is on.
            state = WAIT_STATE;
            bufferPercentage = 0;
            isSoundEnable = false;
            mediaPlayer = null;

            if (post != null && feedVideoManagerInterface != null) {
                feedVideoManagerInterface.updatePost(post, tuplePosition);
            }

            post = postInp;
            tuplePosition = tuplePositionInp;

            if (isActiveVideosStarted) {
                startActiveVideos();
            }
        }
    }

    /**
     * Also clears the global flag, so items selected later stay idle until startActiveVideos is
     * called.
     */
    public void stopActiveVideos() {
        ViewHelper.assertUiThread();
        isActiveVideosStarted = false;
        state = WAIT_STATE;
        bufferPercentage = 0;
        isSoundEnable = false;
        mediaPlayer = null;
        if (post != null && feedVideoManagerInterface != null) {
            feedVideoManagerInterface.updatePost(post, tuplePosition);
        }
    }

    public int getBufferPercentage(Post post, int tuplePosition) {
        return equals(post, tuplePosition) ? bufferPercentage : 0;
    }

    public void setBufferPercentage(Post post, int tuplePosition, int bufferPercentage) {
        if (equals(post, tuplePosition)) {
            this.bufferPercentage = bufferPercentage;
        }
    }

    /**
     * With no current post this only sets the flag; the next item chosen in
     * checkVideosForStartOrStop then starts.
     */
    public void startActiveVideos() {
        ViewHelper.assertUiThread();
        isActiveVideosStarted = true;
        if (post != null) {
            state = WAIT_BUFFERING_STATE;
            bufferPercentage = 0;
            isSoundEnable = false;
            mediaPlayer = null;
            if (feedVideoManagerInterface != null) {
                feedVideoManagerInterface.updatePost(post, tuplePosition);
            }
        }
    }

    public boolean isSoundEnable(Post post, int tuplePosition) {
        return equals(post, tuplePosition) && isSoundEnable;
    }

    /**
     * The change is applied to the player immediately, volume 1 for on and 0 for off; exceptions
     * from setVolume are logged and ignored.
     */
    public void setSoundEnable(Post post, int tuplePosition, boolean soundEnable) {
        if (equals(post, tuplePosition)) {
            this.isSoundEnable = soundEnable;

            if (mediaPlayer != null) {
                try {
                    if (isSoundEnable) {
                        mediaPlayer.setVolume(1, 1);
                    } else {
                        mediaPlayer.setVolume(0, 0);
                    }
                } catch (Exception e) {
                    Log.e("quamelorError", "FeedVideosManager setSoundEnable", e);
                }
            }
        }
    }

    /**
     * The stored sound flag is applied to the new player, so it plays muted unless sound was
     * already enabled for this item.
     */
    public void setMediaPlayer(Post post, int tuplePosition, MediaPlayer mediaPlayer) {
        if (equals(post, tuplePosition)) {
            this.mediaPlayer = mediaPlayer;
            setSoundEnable(post, tuplePosition, isSoundEnable);
        }
    }
}
