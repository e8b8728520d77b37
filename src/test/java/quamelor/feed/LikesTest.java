/*
 * Walks one post in anna's feed through a like, an unlike and a second like, then opens the list
 * of its likers. After each step it checks the shown count and the request the server received.
 */
package quamelor.feed;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import quamelor.R;
import quamelor.activities.DetailPostActivity;
import quamelor.activities.MainActivity;
import quamelor.backend.Posts;
import quamelor.backend.Users;
import quamelor.fragments.LikedFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Like and unlike a post by tap or double tap; the list of its likers. */
public class LikesTest extends FeedBase {

    @Test
    public void likeByTapUnlikeAndLikeByDoubleTapThenLikers() throws Exception {
        Users.User anna = user("anna");
        Users.User bob = user("bob");
        Users.User carl = user("carl");
        Posts.Post post = server.posts.add(bob, null, "bob's post", false);
        // carl's like makes the starting count 1, so each of anna's steps moves it between 1 and
        // 2.
        act(carl, "/black/api/likes/create", "post_id", post.id);
        server.users.follow(anna, bob.id);
        MainActivity main = openFeed(anna);
        RecyclerView posts = row(feedList(main), 1).findViewById(R.id.postsRV);
        View item = posts.getChildAt(0);
        TextView likes = item.findViewById(R.id.postLikesTV);
        assertEquals("1", likes.getText().toString());

        click(item.findViewById(R.id.postLikesIV));
        waitForServer("the like", () -> post.likes.containsKey(anna.id));
        assertEquals(post.id, server.lastRequest("/likes/create").params.get("post_id"));
        assertEquals("2", likes.getText().toString());

        click(item.findViewById(R.id.postLikesIV));
        waitForServer("the unlike", () -> !post.likes.containsKey(anna.id));
        assertEquals(post.id, server.lastRequest("/likes/delete").params.get("post_id"));
        assertEquals("1", likes.getText().toString());

        View photo = item.findViewById(R.id.postPhotoIV);
        // Two quick taps on the photo count as a double tap and like the post.
        click(photo);
        click(photo);
        waitForServer("the like by double tap", () -> post.likes.containsKey(anna.id));
        assertEquals("2", likes.getText().toString());
        // 300 ms pass first, so a post opened late by either tap would show up.
        later(300);
        assertNull("a double tap opens no post", nextIntent(DetailPostActivity.class));

        click(likes);
        // Tapping the count opens the likers: carl, who liked first, and anna.
        waitUntil("the likers", () -> currentFragment(main) instanceof LikedFragment
                && texts(currentFragment(main).getView()).contains("carl"));
        assertTrue(texts(currentFragment(main).getView()).contains("anna"));
        assertEquals(post.id, server.lastRequest("/likes/list_for_post").params.get("post_id"));
    }
}
