package quamelor.feed;

import android.widget.VideoView;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Lets the framework's own VideoView run (Robolectric's default shadow of it only records calls),
 * so a feed video plays through Robolectric's MediaPlayer; its SurfaceView keeps the fake holder.
 */
@Implements(VideoView.class)
public class RealVideoView extends ShadowSurfaceView {
}
