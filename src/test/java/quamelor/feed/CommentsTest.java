/*
 * Anna opens bob's post, which holds a comment from carl. A send with an empty field must show a
 * prompt and send nothing. The test then types "@ca" and "#sun" key by key and picks carl and
 * #sunset from the dropdown suggestions. It sends the comment and checks the text and author
 * stored on the server. A reply through carl's comment menu fills the field with "@carl ", and
 * that text must remain as the post's draft after going back and reopening the post.
 */
package quamelor.feed;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import quamelor.R;
import quamelor.activities.DetailPostActivity;
import quamelor.activities.MainActivity;
import quamelor.backend.Posts;
import quamelor.backend.Users;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A comment with #tag and @user picked from the suggestions; a reply to a comment, kept as a draft. */
public class CommentsTest extends FeedBase {

    @Test
    public void commentWithSuggestedUserAndTagThenReply() throws Exception {
        Users.User anna = user("anna");
        Users.User bob = user("bob");
        Users.User carl = user("carl");
        Posts.Post post = server.posts.add(bob, null, "at the sea #sunset", false);
        act(carl, "/black/api/comments/create", "post_id", post.id, "content", "hello from carl");
        server.users.follow(anna, bob.id);
        MainActivity main = openFeed(anna);
        DetailPostActivity detail = openFirstPost(main);
        // The suggestion dropdown shows only in a window that is visible and has focus.
        inFront(detail);
        ListView list = view(detail, R.id.listView);
        waitUntil("the comments", () -> bottomTexts(list).contains("hello from carl"));
        EditText field = view(detail, R.id.messageET);
        click(view(detail, R.id.sendIV));
        waitUntil("the ask for a text", () -> detail.getString(R.string.add_message).equals(latestToast()));
        // The single create request so far is carl's comment, seeded above, so the empty send
        // added none.
        assertEquals("an empty comment is not sent", 1, server.requestsTo("/comments/create").size());

        // Keys are typed one at a time, so each change is seen as typing, and the search runs on
        // "ca", the text after "@".
        typeKeys(field, "Great @ca");
        assertEquals("@carl", pickSuggestion("@carl"));
        assertEquals("ca", server.lastRequest("/search/tags_and_users").params.get("q"));
        // Picking a suggestion replaces the typed fragment "@ca" with the full name followed by a
        // space.
        assertEquals("Great @carl ", field.getText().toString());
        typeKeys(field, "#sun");
        pickSuggestion("#sunset");
        assertEquals("Great @carl #sunset ", field.getText().toString());

        click(view(detail, R.id.sendIV));
        waitUntil("the new comment", () -> bottomTexts(list).contains("Great @carl #sunset"));
        // Index 1 is the comment just sent, after carl's at index 0, and it is stored with the
        // trailing space.
        assertEquals("Great @carl #sunset ", server.posts.commentsOf(post.id).get(1).content);
        assertEquals(anna.id, server.posts.commentsOf(post.id).get(1).userId);
        assertEquals("", field.getText().toString());

        View carlsComment = textView(list, "hello from carl");
        carlsComment.performLongClick();
        tapItem(detail.getString(R.string.answer));
        // The reply text fills the field only after a delay, so the test waits 300 ms before
        // checking it.
        later(300);
        assertEquals("@carl ", field.getText().toString());

        back(detail, main);
        // Reopening the same post has to restore its unsent text.
        EditText again = view(openFirstPost(main), R.id.messageET);
        assertEquals("the draft kept for the post", "@carl ", again.getText().toString());
    }

    /** Waits for the suggestion in the dropdown under the field and taps it. */
    private String pickSuggestion(String text) throws Exception {
        // The popup is the application's latest one, and it must be showing and contain the text,
        // not merely have been created.
        waitUntil("the suggestion " + text, () -> {
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return popup != null && popup.isShowing() && texts(popup.getContentView()).contains(text);
        });
        // The popup is fetched again when tapping. tapRow walks up from the text to the row inside
        // the dropdown's list.
        tapRow(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), text);
        return text;
    }
}
