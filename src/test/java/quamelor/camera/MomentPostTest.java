/*
 * Drives the camera tab through publishing a moment, then checks both the requests the server
 * recorded and what the app shows afterwards. The photo case picks a band in a list dialog before
 * publishing. It then expects the moments list to be requested again and the main screen to be
 * reopened on the camera tab. The video case records by holding the shutter and publishes to the
 * own profile. It then checks that the new own moment opens in a history fragment that plays it
 * through Robolectric's media player shadow.
 */
package quamelor.camera;

import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import quamelor.R;
import quamelor.activities.MainActivity;
import quamelor.activities.PostActivity;
import quamelor.backend.Bands;
import quamelor.dialogs.ListDialog;
import quamelor.fragments.HistoryFragment;
import quamelor.fragments.PostMomentFragment;
import quamelor.storage.CommonStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A photo or video from the camera published as a moment, to the own profile or a band; the
 * moments reload and a video moment plays.
 */
public class MomentPostTest extends CameraAppTest {

    @Test
    public void photoMomentGoesToChosenBandAndMomentsReload() throws Exception {
        MainActivity main = openCameraTab("anna");
        Bands.Band band = server.bands.add(server.users.byNick("anna"), "surfers", "Surfers", "");
        // The count taken before the shot is the baseline, so the later wait passes only on a
        // histories/list request made after publishing, not on loads from opening the tab.
        int historyLoads = server.requestsTo("histories/list").size();
        tap(shutter(main));
        PostActivity post = started(PostActivity.class);
        PostMomentFragment moment = find(post, PostMomentFragment.class);
        click(view(moment, R.id.bandProfilePhotoIV));
        ListDialog bands = find(post, ListDialog.class);
        // The dialog's rows arrive asynchronously, so the row lookup is retried until the band's
        // row exists; clicking earlier would hit a null view.
        waitUntil("the bands", () -> row(bands.getDialog().getWindow().getDecorView(), "@surfers", R.id.itemLikedLL) != null);
        click(row(bands.getDialog().getWindow().getDecorView(), "@surfers", R.id.itemLikedLL));
        click(view(moment, R.id.publishPhotoTV));
        waitUntil("the moment", post::isFinishing);
        // The server's records are read under its lock, so these reads don't interleave with
        // threads that write them while holding the same lock.
        synchronized (server) {
            assertEquals(band.id, server.lastRequest("bands/posts/create_moment").params.get("band_id"));
            assertTrue(server.posts.last().moment);
            assertEquals(band.id, server.posts.last().bandId);
        }
        waitUntil("the moments reload", () -> server.requestsTo("histories/list").size() > historyLoads);
        // -1 is the default for a missing extra, so this fails both when the next main activity
        // opens another tab and when it carries no tab number at all.
        assertEquals(MainActivity.Tab.CAMERA.ordinal(), next(MainActivity.class).getIntent().getIntExtra(MainActivity.ARG_TAB_NUMBER, -1));
    }

    @Test
    public void videoMomentIsUploadedAndPlaysOnCameraTab() throws Exception {
        List<String> played = new ArrayList<>();
        // Every source the media player shadow is asked about is recorded. The 3000 ms duration
        // and zero preparation delay let playback start without the test advancing time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source.toString());
            return new ShadowMediaPlayer.MediaInfo(3000, 0);
        });
        CommonStorage.updatePreviewMoments(null);
        MainActivity main = openCameraTab("anna");
        View shutter = shutter(main);
        // Holding the shutter, unlike tapping it, starts a recording. The release waits until
        // DeviceRecorder.last is set, so there is a recording to stop and publish.
        press(shutter);
        waitUntil("the recording", () -> DeviceRecorder.last != null);
        release(shutter);
        PostActivity post = started(PostActivity.class);
        click(view(find(post, PostMomentFragment.class), R.id.publishPhotoTV));
        assertTrue(post.isFinishing());
        waitForServer("the moment", () -> server.posts.last() != null);
        synchronized (server) {
            assertTrue(server.posts.last().moment);
            assertEquals(server.users.byNick("anna").id, server.posts.last().userId);
            assertTrue(server.media(server.posts.last().mediaId).isVideo());
        }
        waitUntil("the own moment", () -> view(main, R.id.momentsContainer).findViewById(R.id.userAvatar) != null);
        // Sources recorded before the history opens are dropped, so the wait below passes only on
        // playback started from the history itself.
        played.clear();
        HistoryFragment history = openFirstHistory(main);
        waitUntil("the video playing", () -> !played.isEmpty());
        assertEquals(View.VISIBLE, view(history, R.id.textureViewContainer).getVisibility());
        assertEquals(View.VISIBLE, view(history, R.id.momentViewsLL).getVisibility());
    }
}
