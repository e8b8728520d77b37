/*
 * Signs in as anna and opens bob's post, which holds a comment seeded through the API. The test
 * then complains about the post through its more menu and about the comment through a long press.
 * Each complaint must show the confirmation toast, and the server's request count must stay where
 * it was before the first tap.
 */
package quamelor.explore;

import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;


import quamelor.R;
import quamelor.activities.DetailPostActivity;
import quamelor.backend.Posts;
import quamelor.backend.Users;

import static org.junit.Assert.assertEquals;

/** Complaints about a post and about a comment are confirmed (the app sends none). */
public class ComplaintTest extends ExploreScreens {

    @Test
    public void complaintsAboutPostAndCommentAreConfirmed() throws Exception {
        Users.User bob = server.users.add("bob", "+79990000002", "secret1");
        Posts.Post post = server.posts.add(bob, null, "sea", false);
        // The comment is created as bob before the screen opens, so it comes back with the post's
        // first load.
        callAs(bob, "POST", "/black/api/comments/create?post_id=" + post.id + "&content=rude");
        DetailPostActivity detail = openFirstPost(startSignedIn("anna"));
        ListView comments = view(detail, R.id.listView);
        // This scrolls to the last row, so the comment's row is laid out and can be found by its
        // text.
        comments.setSelection(comments.getCount() - 1);
        waitUntil("the comment", () -> texts(comments).contains("rude"));
        waitForServerHelper(); // what the screen loads has arrived before the count is taken
        // This is the baseline for the final assert: any request caused by either complaint would
        // raise this count.
        int requests = server.requests().size();

        click(view(detail, R.id.postMoreIV));
        tapItem(detail.getString(R.string.complain_about_post));
        tapItem(detail.getString(R.string.spam));
        waitUntil("the post's complaint confirmed", () -> detail.getString(R.string.your_complaint_is_sent).equals(latestToast()));

        // Without the reset, the second wait would pass at once on the first complaint's toast.
        ShadowToast.reset();
        textView(comments, "rude").performLongClick();
        tapItem(detail.getString(R.string.complain_about_comment));
        tapItem(detail.getString(R.string.violence));
        waitUntil("the comment's complaint confirmed", () -> detail.getString(R.string.your_complaint_is_sent).equals(latestToast()));
        assertEquals(requests, server.requests().size());
    }
}
