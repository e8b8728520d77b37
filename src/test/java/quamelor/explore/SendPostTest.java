/*
 * Anna opens carol's post, and bob then follows anna. Through the post's menu, anna sends the post
 * to her followers list and taps bob. The test checks the confirmation toast and the return to the
 * post. It then runs the chat service and finds the start intent that carries a post id, checking
 * that it names the post and bob. Finally it waits for the server's last chat message and checks
 * that it carries the post and sits in a room with bob.
 */
package quamelor.explore;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;

import quamelor.R;
import quamelor.activities.DetailPostActivity;
import quamelor.backend.Chat;
import quamelor.backend.Posts;
import quamelor.backend.Users;
import quamelor.fragments.DetailPostFragment;
import quamelor.fragments.LikedFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A post sent to a follower as a chat message, through the followers list. */
public class SendPostTest extends ExploreScreens {

    @Test
    public void postGoesToTheFollowerTapped() throws Exception {
        Posts.Post post = server.posts.add(server.users.add("carol", "+79990000003", "secret1"), null, "sea", false);
        Users.User bob = server.users.add("bob", "+79990000002", "secret1");
        DetailPostActivity detail = openFirstPost(startSignedIn("anna"));
        // The follow is made after the post opens but before the followers list is requested, so
        // the list loads with bob in it.
        server.users.follow(bob, server.users.byNick("anna").id);
        click(view(detail, R.id.postMoreIV));
        tapItem(detail.getString(R.string.send_in_message));
        waitUntil("anna's followers", () -> currentFragment(detail) instanceof LikedFragment);
        RecyclerView followers = view(currentFragment(detail), R.id.list);
        waitUntil("bob among them", () -> texts(followers).contains("bob"));
        // Bob is anna's only follower, so he is at position 0.
        click(followers.findViewHolderForAdapterPosition(0).itemView);
        waitUntil("the confirmation", () -> detail.getString(R.string.post_is_sent).equals(latestToast()));
        waitUntil("back at the post", () -> detail.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DetailPostFragment);

        Intent sent = null;
        // Several start intents can be queued, and the last one carrying POST_ID is the one kept.
        for (Intent start : runChatService()) {
            if (start.getStringExtra("POST_ID") != null) {
                sent = start;
            }
        }
        assertEquals(post.id, sent.getStringExtra("POST_ID"));
        assertEquals(bob.id, sent.getStringExtra("USER_ID"));
        waitForServer("the message at the server", () -> server.chat.last() != null);
        // The server is locked while the last message and its room are read, so both reads see the
        // same state.
        synchronized (server) {
            Chat.Message message = server.chat.last();
            assertEquals(post.id, message.postId);
            assertTrue(server.chat.rooms.get(message.roomId).userIds.contains(bob.id));
        }
    }
}
