/*
 * Anna has two posts, and carl comments on the newer one, which is the post the feed shows first
 * and openFirstPost opens. Anna deletes carl's comment through a long press and a confirm dialog,
 * then deletes the post through its menu and a confirm dialog. Each deletion must reach the server
 * as a DELETE request. The post screen must then close, and the feed's first row must be left
 * holding only the older post.
 */
package quamelor.feed;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;

import quamelor.R;
import quamelor.activities.DetailPostActivity;
import quamelor.activities.MainActivity;
import quamelor.backend.Posts;
import quamelor.backend.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A comment deleted from one's own post, then the post itself; the feed drops it. */
public class DeletionTest extends FeedBase {

    @Test
    public void deleteACommentOnOwnPostThenThePost() throws Exception {
        Users.User anna = user("anna");
        Users.User carl = user("carl");
        server.posts.add(anna, null, "anna's older post", false);
        // Added second, this post comes first in the feed, so it is the one opened below.
        Posts.Post post = server.posts.add(anna, null, "anna's post", false);
        act(carl, "/black/api/comments/create", "post_id", post.id, "content", "rude words");
        MainActivity main = openFeed(anna);
        DetailPostActivity detail = openFirstPost(main);
        ListView list = view(detail, R.id.listView);
        waitUntil("the comment", () -> bottomTexts(list).contains("rude words"));

        textView(list, "rude words").performLongClick();
        tapItem(detail.getString(R.string.delete));
        // The menu entry only opens a dialog, and nothing is deleted until its delete button is
        // pressed.
        clickButton(latestDialog(), R.string.delete);
        // This waits on the server's own state rather than the screen, so the request has been
        // handled.
        waitForServer("the comment deleted", () -> server.posts.commentsOf(post.id).isEmpty());
        assertEquals("DELETE", server.lastRequest("/comments/delete").method);
        waitUntil("the comment gone", () -> !bottomTexts(list).contains("rude words"));

        click(view(detail, R.id.postMoreIV));
        tapItem(detail.getString(R.string.delete));
        View confirm = latestDialog().getWindow().getDecorView();
        assertTrue(texts(confirm).contains(detail.getString(R.string.confirm_deletion_of_post)));
        clickButton(latestDialog(), R.string.delete);
        waitForServer("the post deleted", () -> server.posts.deletedIds.containsKey(post.id));
        assertEquals("DELETE", server.lastRequest("/posts/delete").method);
        waitUntil("the post closed", detail::isFinishing);
        // The feed's first item drops from two posts to one, which shows it was updated in place.
        waitUntil("the feed without the post", () -> feedAdapter(main).getItems().get(0).getPosts().size() == 1);
        // The trailing newline makes only a whole text match, so "anna's post" cannot be found as
        // part of a longer text.
        assertFalse(texts(row(feedList(main), 1)).contains("anna's post\n"));
        assertTrue(texts(row(feedList(main), 1)).contains("anna's older post"));
    }
}
