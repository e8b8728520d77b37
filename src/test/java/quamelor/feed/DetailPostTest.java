package quamelor.feed;

import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.Test;

import java.net.URLEncoder;

import quamelor.R;
import quamelor.activities.DetailPostActivity;
import quamelor.activities.MainActivity;
import quamelor.backend.Posts;
import quamelor.backend.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** F3: a post opened from the feed, with its comments; the post is marked viewed. */
public class DetailPostTest extends FeedBase {

    @Test
    public void tapOnAPhotoOpensThePostWithItsComments() throws Exception {
        Users.User anna = server.users.add("anna", "+79990000001", "secret1");
        Users.User bob = server.users.add("bob", "+79990000002", "secret1");
        Users.User carl = server.users.add("carl", "+79990000003", "secret1");
        Posts.Post post = server.posts.add(bob, null, "sunset at the sea", false);
        for (String text : new String[]{"first comment", "second comment"}) {
            callAs(carl, "POST", "/black/api/comments/create?post_id=" + post.id + "&content=" + URLEncoder.encode(text, "UTF-8"));
        }
        server.users.follow(anna, bob.id);
        MainActivity main = openFeed(anna);
        RecyclerView posts = row(feedList(main), 1).findViewById(R.id.postsRV);
        click(posts.getChildAt(0).findViewById(R.id.postPhotoIV));
        later(300);

        DetailPostActivity detail = next(DetailPostActivity.class);
        ListView list = view(detail, R.id.listView);
        waitUntil("the comments", () -> bottomTexts(list).contains("second comment"));
        String shown = bottomTexts(list);
        assertTrue(shown, shown.contains("sunset at the sea") && shown.contains("first comment") && shown.contains("carl"));
        assertEquals(post.id, server.lastRequest("/comments/list_for_post").params.get("post_id"));
        waitUntil("the post marked viewed", () -> post.viewers.contains(anna.id));
        assertEquals(post.id, server.lastRequest("/posts/viewed").params.get("post_id"));
    }
}
