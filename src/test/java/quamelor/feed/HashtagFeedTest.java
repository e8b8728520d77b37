/*
 * Opens a hashtag feed from a tag link in bob's caption and pages through it. It checks the posts
 * shown, the title and the requests that /posts/for_hashtag receives.
 */
package quamelor.feed;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;

import java.util.List;

import quamelor.R;
import quamelor.activities.MainActivity;
import quamelor.adapters.FeedAdapter;
import quamelor.backend.BackendServer;
import quamelor.backend.Posts;
import quamelor.backend.Users;
import quamelor.fragments.PostsForTagFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The feed of a hashtag, opened from a tag link in a post's caption, paged. */
public class HashtagFeedTest extends FeedBase {

    @Test
    public void tagLinkOpensThePagedHashtagFeed() throws Exception {
        Users.User anna = user("anna");
        Users.User bob = user("bob");
        Users.User dave = user("dave");
        // dave's untagged post must stay out, while his 11 #Sunset posts match the lowercase tag.
        server.posts.add(dave, null, "no tag here", false);
        for (int i = 1; i <= 11; i++) {
            server.posts.add(dave, null, "dave's #Sunset " + i, false);
        }
        server.posts.add(bob, null, "evening walk #sunset", false);
        server.users.follow(anna, bob.id);
        MainActivity main = openFeed(anna);
        RecyclerView posts = row(feedList(main), 1).findViewById(R.id.postsRV);

        tapLink(posts.getChildAt(0).findViewById(R.id.postCaptionTV), "#sunset");
        waitUntil("the hashtag feed", () -> currentFragment(main) instanceof PostsForTagFragment);
        PostsForTagFragment tagFeed = (PostsForTagFragment) currentFragment(main);
        RecyclerView list = view(tagFeed, R.id.list);
        // 12 items: bob's post and dave's 11 tagged ones.
        waitUntil("two pages", () -> list.getAdapter() != null && ((FeedAdapter) list.getAdapter()).getItems().size() == 12);
        // The newlines make the title match the whole word only.
        assertTrue("the tag as the title", texts(main.getWindow().getDecorView()).contains("\nsunset\n"));
        for (int i = 0; i < 14; i++) {
            drag(list, 0, -list.getHeight() + 10);
        }
        waitUntil("the last post", () -> texts(list).contains("dave's #Sunset 1"));
        assertEquals(12, ((FeedAdapter) list.getAdapter()).getItems().size());

        List<BackendServer.Request> pages = server.requestsTo("/posts/for_hashtag");
        // Three requests: two pages with posts, then one past the end that adds nothing.
        assertEquals(3, pages.size());
        assertEquals("sunset", pages.get(0).params.get("hashtag"));
        assertNull(pages.get(0).params.get("created_after"));
        List<Posts.Post> tagged = server.posts.postsOf(dave.id, false);
        // The first page holds bob's post, then dave's posts 11 down to 3, for 10 posts. Among
        // dave's posts, newest first, post 3 is index 8, so page two starts after it.
        assertEquals(tagged.get(8).createdAt + "", pages.get(1).params.get("created_after"));
        assertTrue(texts(row(list, 1)).contains("evening walk #sunset"));
    }
}
