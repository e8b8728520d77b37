/*
 * Takes the camera tab from the shutter to a published post. openCameraTab readies the device and
 * starts the preview, tap or press on the shutter chooses a photo or a video, started waits for
 * the app to launch PostActivity, and publication opens its feed tab, where the description is
 * typed and published. DeviceRecorder.last holds the most recently started recorder, so tests wait
 * on it to know recording has begun and reset it before a second recording. backendUnreachable is
 * always undone in a finally so later steps reach a working server.
 */
package quamelor.camera;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import quamelor.R;
import quamelor.activities.MainActivity;
import quamelor.activities.PostActivity;
import quamelor.backend.Posts;
import quamelor.fragments.PostPublicationFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The camera tab takes a photo or records a video for the posting screen, and the
 * photo or video is published to the feed; one video at a time.
 */
public class CameraTest extends CameraAppTest {

    @Test
    public void photoPostGoesToFeed() throws Exception {
        // A short tap on the shutter takes a photo rather than starting a video.
        tap(shutter(openCameraTab("anna")));
        PostActivity post = started(PostActivity.class);
        PostPublicationFragment publication = publication(post);
        type(view(publication, R.id.commentET), "Evening #sea");
        click(view(publication, R.id.publishPhotoTV));
        waitUntil("the post", post::isFinishing);
        synchronized (server) {
            assertEquals(1, server.requestsTo("posts/upload_image").size());
            Posts.Post created = server.posts.last();
            assertEquals("Evening #sea", created.description);
            assertEquals(server.users.byNick("anna").id, created.userId);
        }
        // After a publish, the main screen is started on the feed tab; the default of -1 makes a
        // missing extra fail the check.
        assertEquals(MainActivity.Tab.FEED.ordinal(), next(MainActivity.class).getIntent().getIntExtra(MainActivity.ARG_TAB_NUMBER, -1));
    }

    @Test
    public void holdRecordsVideoUpToElevenSeconds() throws Exception {
        press(shutter(openCameraTab("anna")));
        waitUntil("the recording", () -> DeviceRecorder.last != null);
        // The app limits each recording to 11000 of the recorder's duration units.
        assertEquals(11000, DeviceRecorder.last.getMaxDuration());
        // The recorder reports the limit as reached, so the app stops by itself, with no release,
        // and opens the posting screen on the recorded file.
        DeviceRecorder.last.reachMaxDuration();
        PostActivity post = started(PostActivity.class);
        assertEquals(DeviceRecorder.last.getOutputPath(), post.getIntent().getStringExtra("VIDEO_PATH"));
    }

    @Test
    public void releaseRightAfterTheRecordingStartsStopsTheVideo() throws Exception {
        View shutter = shutter(openCameraTab("anna"));
        // The press is held for only 600 of the looper's clock, unlike press with its 2000 and
        // wall-clock wait; once recording has begun, an immediate release must still yield a
        // video.
        long t = SystemClock.uptimeMillis();
        shutter.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        later(600);
        waitUntil("the recording", () -> DeviceRecorder.last != null);
        release(shutter);
        PostActivity post = started(PostActivity.class);
        assertEquals(DeviceRecorder.last.getOutputPath(), post.getIntent().getStringExtra("VIDEO_PATH"));
    }

    @Test
    public void videoPostIsCompressedAndPublished() throws Exception {
        View shutter = shutter(openCameraTab("anna"));
        press(shutter);
        waitUntil("the recording", () -> DeviceRecorder.last != null);
        release(shutter);
        PostActivity post = started(PostActivity.class);
        PostPublicationFragment publication = publication(post);
        type(view(publication, R.id.commentET), "Wind");
        click(view(publication, R.id.publishPhotoTV));
        // The posting screen closes as soon as publish is clicked, while the video upload runs on,
        // so the post is awaited through waitForServer.
        assertTrue(post.isFinishing());
        waitForServer("the video post", () -> server.posts.last() != null);
        synchronized (server) {
            assertEquals(1, server.requestsTo("posts/upload_video").size());
            assertEquals("Wind", server.posts.last().description);
        }
    }

    @Test
    public void videoPostThatFailedToUploadIsSentWhenTheAppResumes() throws Exception {
        MainActivity main = openCameraTab("anna");
        View shutter = shutter(main);
        press(shutter);
        waitUntil("the recording", () -> DeviceRecorder.last != null);
        release(shutter);
        PostActivity post = started(PostActivity.class);
        // The backend goes down only once the posting screen has started, so the recording and its
        // handoff are unaffected.
        backendUnreachable();
        try {
            click(view(publication(post), R.id.publishPhotoTV));
            waitUntil("the failure", () -> post.getString(R.string.has_error_occurred_when_sending_post).equals(latestToast()));
        } finally {
            backendReachable();
        }
        // Pausing and resuming the main screen makes the app send the failed video again, which
        // now reaches the backend.
        pauseAndResume(main);
        waitForServer("the video post", () -> server.posts.last() != null);
    }

    @Test
    public void newVideoWaitsWhileOneIsPublishing() throws Exception {
        MainActivity main = openCameraTab("anna");
        View shutter = shutter(main);
        press(shutter);
        release(shutter);
        PostActivity post = started(PostActivity.class);
        PostPublicationFragment publication = publication(post);
        // The moments container's status line shows upload progress as publishing followed by done
        // and total counts.
        TextView status = view(main, R.id.momentsContainer).findViewById(R.id.postingStatus);
        // the stand-in answers nothing while the test holds its lock, so the upload waits
        synchronized (server) {
            click(view(publication, R.id.publishPhotoTV));
            waitUntil("the upload", () -> status.isShown()
                    && status.getText().toString().equals(main.getString(R.string.publishing) + " 1/1"));
            // Clearing last lets the wait below see only the second recorder.
            DeviceRecorder.last = null;
            press(shutter);
            waitUntil("the recording", () -> DeviceRecorder.last != null);
            release(shutter);
            // A second video finished while the first is still uploading is refused with a
            // please-wait toast.
            waitUntil("the refusal", () -> main.getString(R.string.previous_video_is_loading_please_wait).equals(latestToast()));
        }
        // Once the lock is released, the first upload completes and the status line hides.
        waitForServer("the first video post", () -> server.posts.last() != null);
        waitUntil("the status gone", () -> !status.isShown());
    }
}
