/*
 * Bob's post has twelve comments from carl, and anna opens it from her feed. The test checks that
 * the newest comments and their author show at the bottom, that the list and viewed requests carry
 * the post id, and that only ten comments load at first. Tapping "more comments (2)" must load the
 * two older ones and remove the button. A like on the post is then checked both on the post screen
 * and, after going back, on the feed.
 */
package quamelor.feed;

import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import quamelor.R;
import quamelor.activities.DetailPostActivity;
import quamelor.activities.MainActivity;
import quamelor.backend.Posts;
import quamelor.backend.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A post opened from the feed, with its comments; the post is marked viewed. */
public class DetailPostTest extends FeedBase {

    @Test
    public void tapOnAPhotoOpensThePostWithItsCommentsPaged() throws Exception {
        Users.User anna = user("anna");
        Users.User bob = user("bob");
        Users.User carl = user("carl");
        Posts.Post post = server.posts.add(bob, null, "sunset at the sea", false);
        // Twelve comments give ten on the first page plus two older ones behind the more button.
        for (int i = 1; i <= 12; i++) {
            act(carl, "/black/api/comments/create", "post_id", post.id, "content", "comment " + i);
        }
        server.users.follow(anna, bob.id);
        MainActivity main = openFeed(anna);
        DetailPostActivity detail = openFirstPost(main);
        ListView list = view(detail, R.id.listView);
        waitUntil("the comments", () -> bottomTexts(list).contains("comment 12"));
        assertTrue(bottomTexts(list).contains("carl"));
        assertEquals(post.id, server.lastRequest("/comments/list_for_post").params.get("post_id"));
        waitForServer("the post marked viewed", () -> post.viewers.contains(anna.id));
        assertEquals(post.id, server.lastRequest("/posts/viewed").params.get("post_id"));

        list.setSelection(0);
        idle();
        assertTrue(texts(list).contains("sunset at the sea"));
        // The trailing newline keeps "comment 2" from matching "comment 12". Comments 1 and 2 are
        // the two oldest and are not loaded yet.
        assertFalse("the ten newest first", texts(list).contains("comment 2\n"));
        // The count in the label is 12 − 10 = 2, the comments still on the server.
        click(textView(list, detail.getString(R.string.more_comments) + " (2)"));
        // The test scrolls back to the top on each poll, since loading older comments shifts the
        // rows.
        waitUntil("the older comments", () -> {
            list.setSelection(0);
            idle();
            return texts(list).contains("comment 1\n") && texts(list).contains("comment 2\n");
        });
        // Comments are oldest first, so index 2 is comment 3, the oldest one loaded. The request
        // for older comments passes its createdAt as created_after.
        assertEquals(server.posts.commentsOf(post.id).get(2).createdAt + "", server.lastRequest("/comments/list_for_post").params.get("created_after"));
        // Once every comment is loaded, the more button disappears.
        assertFalse(texts(list).contains(detail.getString(R.string.more_comments)));

        click(view(detail, R.id.postLikesIV));
        waitForServer("the like", () -> post.likes.containsKey(anna.id));
        assertEquals("1", ((TextView) view(detail, R.id.postLikesTV)).getText().toString());
        back(detail, main);
        // Row 1 is the first content row of the feed, and its first child is the post that was
        // opened.
        RecyclerView posts = row(feedList(main), 1).findViewById(R.id.postsRV);
        assertEquals("back on the feed, the post shows the like", "1",
                ((TextView) posts.getChildAt(0).findViewById(R.id.postLikesTV)).getText().toString());
    }
}
