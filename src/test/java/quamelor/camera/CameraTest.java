package quamelor.camera;

import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;

import quamelor.R;
import quamelor.backend.Posts;
import quamelor.fragments.PostPublicationFragment;
import quamelor.activities.MainActivity;
import quamelor.activities.PostActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** C1, C2: the camera tab takes photos and records videos for posting. */
public class CameraTest extends CameraAppTest {

    @Test
    public void tapTakesPhotoForPosting() throws Exception {
        MainActivity main = openCameraTab("anna");
        View shutter = view(main, R.id.momentsContainer).findViewById(R.id.takePictureIV);
        tap(shutter);
        PostActivity post = started(PostActivity.class);
        assertNotNull(post);
    }

    @Test
    public void photoPostGoesToFeed() throws Exception {
        MainActivity main = openCameraTab("anna");
        tap(view(main, R.id.momentsContainer).findViewById(R.id.takePictureIV));
        PostActivity post = started(PostActivity.class);
        click(((ViewGroup) ((TabLayout) view(post, R.id.tabLayout)).getChildAt(0)).getChildAt(0));
        PostPublicationFragment publication = find(post, PostPublicationFragment.class);
        type(view(publication, R.id.commentET), "Evening #sea");
        click(view(publication, R.id.publishPhotoTV));
        waitUntil("the post", () -> post.isFinishing());
        synchronized (server) {
            assertEquals(1, server.requestsTo("posts/upload_image").size());
            Posts.Post created = server.posts.last();
            assertEquals("Evening #sea", created.description);
            assertEquals(server.users.byNick("anna").id, created.userId);
        }
        assertEquals(MainActivity.Tab.FEED.ordinal(), next(MainActivity.class).getIntent().getIntExtra(MainActivity.ARG_TAB_NUMBER, -1));
    }
}
