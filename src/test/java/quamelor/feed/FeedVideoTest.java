/*
 * Plays a feed video through Robolectric's MediaPlayer. bob uploads and posts a small MP4, and the
 * test registers media info for its URL and records each player created before opening anna's
 * feed. The framework VideoView runs under the RealVideoView shadow, and the test fires the
 * surface callbacks itself before waiting for playback. It then checks the player's source,
 * looping and volume, and the sound icon across two taps.
 */
package quamelor.feed;

import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import quamelor.R;
import quamelor.activities.MainActivity;
import quamelor.backend.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A video post in the feed plays by itself, muted; its sound icon turns the sound on and off. */
@Config(shadows = RealVideoView.class)
public class FeedVideoTest extends FeedBase {

    @Test
    public void feedVideoPlaysMutedAndSoundToggles() throws Exception {
        Users.User anna = user("anna");
        Users.User bob = user("bob");
        String url = publishVideo(bob);
        server.users.follow(anna, bob.id);
        // The video is 3000 ms long and is prepared 100 ms after the app asks; rendering start is
        // reported 1 ms into playback.
        ShadowMediaPlayer.MediaInfo video = new ShadowMediaPlayer.MediaInfo(3000, 100);
        video.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(url), null);
        // Keyed by the same URL the app is given, so the app's player finds this media info.
        ShadowMediaPlayer.addMediaInfo(source, video);
        List<MediaPlayer> players = new ArrayList<>();
        // Collects each player the app creates; the test expects exactly one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        MainActivity main = openFeed(anna);
        RecyclerView posts = row(feedList(main), 1).findViewById(R.id.postsRV);
        View item = posts.getChildAt(0);
        SurfaceView videoView = item.findViewById(R.id.videoView);
        waitUntil("the video shown", () -> videoView.getVisibility() == View.VISIBLE);
        // the window puts a surface under the visible video view, as a device does
        ShadowSurfaceView.FakeSurfaceHolder surface = ((ShadowSurfaceView) Shadow.extract(videoView)).getFakeSurfaceHolder();
        // Iterates over a copy, so a callback may add or remove callbacks without breaking the
        // loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(surface.getCallbacks())) {
            callback.surfaceCreated(surface);
        }
        // Lets the 100 ms preparation delay pass.
        later(200);
        waitUntil("the video playing", () -> players.size() == 1 && players.get(0).isPlaying());
        MediaPlayer player = players.get(0);
        ShadowMediaPlayer shadowPlayer = shadowOf(player);
        assertEquals(source, shadowPlayer.getDataSource());
        assertTrue("plays in a loop", player.isLooping());
        // A left volume of 0 means the player is muted, and the icon shows the volume-off
        // drawable.
        assertEquals("starts muted", 0f, shadowPlayer.getLeftVolume(), 0);
        ImageView sound = item.findViewById(R.id.soundVideoIV);
        assertEquals(R.drawable.ic_video_volumeo_off, shadowOf(sound.getDrawable()).getCreatedFromResId());

        click(sound);
        assertEquals("sound on", 1f, shadowPlayer.getLeftVolume(), 0);
        // The icon is read again from the list's first child rather than from the earlier item
        // reference.
        assertEquals(R.drawable.ic_video_volumeo_on, shadowOf(((ImageView) posts.getChildAt(0).findViewById(R.id.soundVideoIV)).getDrawable()).getCreatedFromResId());
        click(posts.getChildAt(0).findViewById(R.id.soundVideoIV));
        assertEquals("sound off again", 0f, shadowPlayer.getLeftVolume(), 0);
    }

    /** Bob publishes a 3 s video from his own phone: uploads a tiny MP4 (ftyp, moov/mvhd), then creates the post. */
    private String publishVideo(Users.User bob) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // A one-part multipart body with boundary b0 and a part named video, the way a phone
        // uploads the file.
        body.write("--b0\r\nContent-Disposition: form-data; name=\"video\"; filename=\"video.mp4\"\r\nContent-Type: video/mp4\r\n\r\n".getBytes("UTF-8"));
        body.write(ByteBuffer.allocate(132).putInt(16).put("ftypisom".getBytes()).putInt(0x200).putInt(116).put("moov".getBytes())
                .putInt(108).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(3000).array());
        body.write("\r\n--b0--\r\n".getBytes("UTF-8"));
        // The upload's JSON response carries the media id, which the post is then created with as
        // image_id.
        String id = new JsonParser().parse(callAs(bob, "POST", "/black/api/posts/upload_video", "multipart/form-data; boundary=b0",
                body.toByteArray())).getAsJsonObject().get("id").getAsString();
        callAs(bob, "POST", "/black/api/posts/create?image_id=" + id + "&description=video");
        // The URL the app will stream, which must match the data source registered above.
        return server.mediaUrl(server.media(id));
    }
}
