/*
 * Drives the main feed end to end against the test server, where a tuple is one followed author's
 * row of posts. Rows load in pages downward, and each row loads its own posts in pages sideways.
 * The tests also cover pull to refresh, and the refresh of posts changed or deleted while the
 * screen was away. They follow a user from the recommendations header and check the empty and
 * offline placeholders with a tap to retry. Each test seeds server state, opens the feed as anna,
 * then waits on adapter items, shown texts or recorded requests.
 */
package quamelor.feed;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;

import quamelor.R;
import quamelor.activities.MainActivity;
import quamelor.adapters.FeedAdapter;
import quamelor.backend.BackendServer;
import quamelor.backend.Posts;
import quamelor.backend.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The main feed of tuples, its pages, its rows' pages and the recommendations header. */
public class FeedTest extends FeedBase {

    @Test
    public void feedPagesTuplesAndAnAuthorsPostsSideways() throws Exception {
        Users.User anna = user("anna");
        // Eleven authors plus bob give 12 rows, more than one page: the first page holds bob,
        // whose posts are added last, then user10 down to user2, which makes 10 tuples.
        for (int i = 0; i < 11; i++) {
            Users.User u = user("user" + i);
            server.posts.add(u, null, "post of user" + i, false);
            server.users.follow(anna, u.id);
        }
        Users.User bob = user("bob");
        for (int i = 1; i <= 7; i++) {
            server.posts.add(bob, null, "bob " + i, false);
        }
        server.users.follow(anna, bob.id);
        MainActivity main = openFeed(anna);
        RecyclerView list = feedList(main);
        FeedAdapter adapter = feedAdapter(main);
        waitUntil("two pages of tuples", () -> adapter.getItems().size() == 12);

        BackendServer.Request second = server.requestsTo("/posts/tuples").get(1);
        String firstLast = server.posts.postsOf(server.users.byNick("user2").id, false).get(0).createdAt + "";
        // The second page starts after the first page's last tuple, user2, so its created_after is
        // the time of user2's newest post.
        assertEquals(firstLast, second.params.get("created_after"));
        assertEquals("bob", adapter.getItems().get(0).getUser().getNick());
        // A row first shows 5 of bob's 7 posts.
        assertEquals(5, adapter.getItems().get(0).getPosts().size());
        for (int i = 0; i < 14; i++) {
            drag(list, 0, -list.getHeight() + 10);
        }
        waitUntil("the last row", () -> texts(list).contains("post of user0"));
        // Scrolling to the end makes a third request that adds no rows.
        assertEquals(12, adapter.getItems().size());
        assertEquals(3, server.requestsTo("/posts/tuples").size());

        // Row 0 is the header, so bob's row, the first tuple, is row 1.
        RecyclerView posts = row(list, 1).findViewById(R.id.postsRV);
        assertTrue(texts(posts).contains("bob 7"));
        for (int i = 0; i < 4; i++) {
            drag(posts, -posts.getWidth() + 10, 0);
        }
        waitUntil("bob's older posts", () -> adapter.getItems().get(0).getPosts().size() == 7);
        BackendServer.Request sideways = server.lastRequest("/posts/for_user");
        assertEquals(bob.id, sideways.params.get("user_id"));
        // The sideways request resumes after bob's fifth newest post, index 4, the last one the
        // row showed.
        assertEquals(server.posts.postsOf(bob.id, false).get(4).createdAt + "", sideways.params.get("created_after"));
    }

    @Test
    public void pullToRefreshAndChangedOrDeletedPostsRefreshed() throws Exception {
        Users.User anna = user("anna");
        Users.User bob = user("bob");
        Users.User carl = user("carl");
        Posts.Post carlsPost = server.posts.add(carl, null, "carl's only post", false);
        Posts.Post bobsPost = server.posts.add(bob, null, "bob's post", false);
        server.users.follow(anna, bob.id);
        server.users.follow(anna, carl.id);
        MainActivity main = openFeed(anna);
        FeedAdapter adapter = feedAdapter(main);
        waitUntil("two rows", () -> adapter.getItems().size() == 2);

        server.posts.add(bob, null, "bob's fresh post", false);
        pullToRefresh(view(main, R.id.swipeRefreshLayout));
        waitUntil("the fresh post", () -> texts(row(feedList(main), 1)).contains("bob's fresh post"));
        // Both the first load and the refresh ask for the first page, without created_after.
        assertEquals(2, server.requestsTo("/posts/tuples").stream().filter(r -> r.params.get("created_after") == null).count());

        act(carl, "/black/api/likes/create", "post_id", bobsPost.id);
        server.posts.remove(carlsPost);
        leaveAndReturn(main);
        waitUntil("carl's row gone", () -> adapter.getItems().size() == 1);
        // Coming back sends the shown posts' ids to refresh_by_ids; carl's deleted post is among
        // them, and his row goes.
        assertTrue(server.lastRequest("/posts/refresh_by_ids").json.toString().contains(carlsPost.id));
        RecyclerView posts = row(feedList(main), 1).findViewById(R.id.postsRV);
        // bob's fresh post comes first, so his older post, with carl's like, is the second item.
        View bobsRow = row(posts, 1);
        assertEquals("1", ((android.widget.TextView) bobsRow.findViewById(R.id.postLikesTV)).getText().toString());
    }

    @Test
    public void recommendedUserFollowedFromTheHeader() throws Exception {
        Users.User anna = user("anna");
        Users.User bob = user("bob");
        server.posts.add(anna, null, "anna's post", false);
        user("carl");
        MainActivity main = openFeed(anna);
        // anna follows nobody, so the header recommends the other users, bob and carl.
        View header = row(feedList(main), 0);
        waitUntil("the recommendations", () -> texts(header).contains("bob"));
        textView(header, "carl");
        // The follow button is not beside the name view itself; it sits two levels up, under the
        // line that holds both.
        View bobsLine = (View) textView(header, "bob").getParent().getParent();
        click(textView(bobsLine, main.getString(R.string.follow_caps_lock)));
        waitForServer("the follow", () -> server.users.isFollowing(anna.id, bob.id));
        assertEquals(bob.id, server.lastRequest("/users/follow").params.get("user_id"));
        // After the follow, the button's text switches to the unfollow caption.
        assertTrue(texts(bobsLine).contains(main.getString(R.string.un_follow_caps_lock)));
    }

    @Test
    public void emptyFeedThenNoNetworkAndRetry() throws Exception {
        Users.User anna = user("anna");
        MainActivity main = openFeed(anna);
        View placeholder = view(main, R.id.placeholderContainer);
        waitUntil("the empty feed", () -> texts(placeholder).contains(main.getString(R.string.there_is_no_posts)));

        // With the backend unreachable, a refresh replaces the empty-feed message with the network
        // problem one.
        backendUnreachable();
        pullToRefresh(view(main, R.id.swipeRefreshLayout));
        waitUntil("the network problem", () -> texts(placeholder).contains(main.getString(R.string.network_problems_msg)));
        backendReachable();
        Users.User bob = user("bob");
        server.posts.add(bob, null, "bob's post", false);
        server.users.follow(anna, bob.id);
        // Tapping the placeholder retries the load, which now finds bob's post and hides the
        // placeholder.
        click(placeholder);
        waitUntil("the feed after the retry", () -> feedAdapter(main).getItems().size() == 1);
        assertEquals(View.GONE, placeholder.getVisibility());
        assertTrue(texts(row(feedList(main), 1)).contains("bob's post"));
    }
}
