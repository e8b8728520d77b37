/*
 * Stores video state per post and position: buffer percentage, playback state and sound flag each
 * have a getter and a setter. A MediaPlayer is attached together with its buffer percentage, and
 * one call rechecks which videos should start or stop.
 */
package quamelor.interfaces;

import android.media.MediaPlayer;

import quamelor.models.apimodels.Post;

public interface VideoInterface {
	int getBufferPercentage(Post post, int position);
	void setBufferPercentage(Post post, int bufferPercentage, int position);
	void setVideoState(Post post, int videoState, int position);
	int getVideoState(Post post, int position);
	void setSoundEnable(Post post, int position, boolean soundEnable);
	boolean isSoundEnable(Post post, int position);
	void setMediaPlayer(Post post, int buferPercentage, MediaPlayer mediaPlayer);
	void checkVideosForStartOrStop();
}
