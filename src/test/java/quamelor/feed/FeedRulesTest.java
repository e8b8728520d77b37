/*
 * Checks three pieces of logic the feed screens use, apart from scrolling. The first is which
 * parts of a post caption become tappable links and where a tap on one leads. The second is how a
 * post's creation time becomes a relative age label, and the third is how next-page cursors are
 * read from the query strings the backend returns. The link test goes through the real detail
 * screen against the test server, while the other two build models straight from JSON.
 */
package quamelor.feed;

import android.content.Context;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import quamelor.R;
import quamelor.activities.DetailPostActivity;
import quamelor.backend.Users;
import quamelor.models.apimodels.CommentsTuple;
import quamelor.models.apimodels.Post;
import quamelor.models.apimodels.Tuple;
import quamelor.models.apimodels.Tuples;
import quamelor.utils.Utils;
import quamelor.utils.helpers.Json;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Rules the feed's screens rest on: links in post texts, the time since a post, page cursors. */
public class FeedRulesTest extends FeedBase {

    @Test
    public void tagsMentionsAndUrlsInAPostTextAreLinks() throws Exception {
        Users.User anna = user("anna");
        Users.User bob = user("bob");
        user("john.doe");
        // The caption packs the edge cases together: tags glued to a word and to each other, a
        // mention with a dot inside, a mention followed by a dot that must stay out of its link, a
        // URL, and a tag in Cyrillic letters.
        server.posts.add(bob, null, "Sunset#sea#sky with @john.doe and @ann. at http://www.example.com #последний", false);
        server.users.follow(anna, bob.id);
        DetailPostActivity detail = openFirstPost(openFeed(anna));
        ListView list = view(detail, R.id.listView);
        waitUntil("the caption", () -> bottomTexts(list).contains("Sunset#sea"));
        TextView caption = textView(list, "Sunset#sea#sky with @john.doe and @ann. at http://www.example.com #последний");

        Spanned text = (Spanned) caption.getText();
        // Collected into a set, so the check ignores span order and any duplicate spans over the
        // same text.
        Set<String> links = new HashSet<>();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            links.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
        }
        assertEquals(new HashSet<>(Arrays.asList("#sea", "#sky", "@john.doe", "@ann", "http://www.example.com", "#последний")), links);

        tapLink(caption, "http://www.example.com");
        // Tapping the URL must start an activity whose data is exactly that URL.
        assertEquals("http://www.example.com", shadowOf(detail).getNextStartedActivity().getDataString());
        tapLink(caption, "@john.doe");
        // A mention tap shows only on the server: the profile is looked up by nick, with the dot
        // inside the nick kept.
        waitForServer("the profile asked by nick", () -> !server.requestsTo("/users/with_posts_by_nick").isEmpty());
        assertEquals("john.doe", server.lastRequest("/users/with_posts_by_nick").params.get("nick"));
    }

    @Test
    public void timeSinceAPostInTheLargestWholeUnit() {
        Context ctx = RuntimeEnvironment.getApplication();
        long now = Utils.getCurrentTime();
        long min = 60_000L;
        long hour = 60 * min;
        long day = 24 * hour;
        // Each expected label drops the remainder: 30 s is 0 minutes, 59 min 30 s is 59 minutes,
        // 61 min is 1 hour, 26 h is 1 day, 40 days is 1 month and 400 days is 1 year.
        assertEquals("0 мин. назад", ago(ctx, now - 30_000));
        assertEquals("59 мин. назад", ago(ctx, now - 59 * min - 30_000));
        assertEquals("1 ч. назад", ago(ctx, now - 61 * min));
        assertEquals("23 ч. назад", ago(ctx, now - 23 * hour - 5 * min));
        assertEquals("1 дн. назад", ago(ctx, now - 26 * hour));
        assertEquals("1 мес. назад", ago(ctx, now - 40 * day));
        assertEquals("1 г. назад", ago(ctx, now - 400 * day));
        assertEquals("a time ahead of the phone's clock shows nothing", "", ago(ctx, now + 5 * min));
        assertEquals("no time shows nothing", "", ago(ctx, 0));
    }

    private static String ago(Context ctx, long createdAt) {
        // The post holds only an id and created_at, so the label depends on nothing but the time.
        return Json.fromJson("{\"id\":\"1\",\"created_at\":" + createdAt + "}", Post.class).getFormattedTime(ctx);
    }

    @Test
    public void nextPageCursorsAsTheFeedsReadThem() {
        Tuples page = Json.fromJson("{\"next_tuples_page\":\"created_after=1500&limit=10\",\"tuples\":["
                + "{\"id\":\"u7\",\"next_posts_page\":\"limit=5&user_id=u7&created_after=900\",\"posts\":[]},"
                + "{\"id\":\"u8\",\"posts\":[]}]}", Tuples.class);
        // The pointer is the created_after value inside next_tuples_page, 1500 here; a row's own
        // cursor also yields the author id u7 that its older posts are loaded for.
        assertEquals(1500, page.getNextTuplesPagePointer());
        Tuple sideways = page.getTuples().get(0);
        assertEquals(900, sideways.getNextTuplePagePointer());
        assertEquals("u7", sideways.getNextTupleUserId());
        assertEquals("a row without a next page is complete", 0, page.getTuples().get(1).getNextTuplePagePointer());

        Tuples last = Json.fromJson("{\"tuples\":[]}", Tuples.class);
        assertEquals("the last page has no cursor", 0, last.getNextTuplesPagePointer());
        // A created_after that is not a number reads as 0, the same as having no next page.
        assertEquals(0, Tuples.getNextPagePointer("created_after=soon&limit=10"));
        CommentsTuple comments = Json.fromJson("{\"next_comments_page\":\"created_after=77&limit=20&post_id=5\",\"comments\":[]}", CommentsTuple.class);
        assertEquals(77, Tuples.getLongUrlParameterValue(comments.getNextCommentsPage(), "created_after"));
    }
}
