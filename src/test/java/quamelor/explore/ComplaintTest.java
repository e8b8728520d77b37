package quamelor.explore;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import quamelor.R;
import quamelor.activities.DetailPostActivity;
import quamelor.backend.Posts;
import quamelor.backend.Users;

/** F8: complaints about a post and about a comment are confirmed. */
public class ComplaintTest extends ExploreScreens {

    @Test
    public void complaintsAboutPostAndCommentAreConfirmed() throws Exception {
        Users.User bob = server.users.add("bob", "+79990000002", "secret1");
        Posts.Post post = server.posts.add(bob, null, "sea", false);
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.getBaseUrl()
                + "/black/api/comments/create?post_id=" + post.id + "&content=rude&api_key=" + server.users.tokenOf(bob)).openConnection();
        c.setRequestMethod("POST");
        System.out.println("COMMENT " + c.getResponseCode());
        DetailPostActivity detail = openFirstPost(startSignedIn("anna"));
        int before = server.requests().size();
        click(view(detail, R.id.postMoreIV));
        tapItem(detail.getString(R.string.complain_about_post));
        tapItem(detail.getString(R.string.spam));
        waitUntil("the confirmation", () -> detail.getString(R.string.your_complaint_is_sent).equals(latestToast()));
        System.out.println("REQS " + server.requests().subList(before, server.requests().size()));
        ListView comments = view(detail, R.id.listView);
        comments.setSelection(comments.getCount() - 1);
        waitUntil("the comment", () -> texts(comments).contains("rude"));
        ShadowToast.reset();
        withText(comments, "rude").performLongClick();
        tapItem(detail.getString(R.string.complain_about_comment));
        tapItem(detail.getString(R.string.violence));
        waitUntil("the confirmation", () -> detail.getString(R.string.your_complaint_is_sent).equals(latestToast()));
        System.out.println("REQS2 " + server.requests().subList(before, server.requests().size()));
    }
}
