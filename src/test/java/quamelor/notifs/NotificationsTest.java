/*
 * Tests the notifications screen as bob. Other users' actions on the server fill his "you" tab,
 * and the actions of users he follows fill the "friends" tab. Rows open the post, comment, band or
 * profile they name. A like push received through the GCM service sets the unread mark, which
 * opening the screen clears. The NotifScreens helpers select a tab, wait out the pager's delays
 * and scroll a list until a row with a given text loads.
 */
package quamelor.notifs;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import quamelor.R;
import quamelor.activities.DetailPostActivity;
import quamelor.activities.MainActivity;
import quamelor.backend.Bands;
import quamelor.backend.Posts;
import quamelor.backend.Users;
import quamelor.fragments.BandProfileFragment;
import quamelor.fragments.NotificationsViewPagerFragment;
import quamelor.fragments.ProfileFragment;
import quamelor.managers.SharedPreferencesManager;
import quamelor.models.apimodels.Post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The notifications screen, its "you" and "friends" tabs, refresh, rows and the unread mark. */
public class NotificationsTest extends NotifScreens {

    @Test
    public void youTabListsWhatOthersDidAndClearsTheUnreadMark() throws Exception {
        MainActivity main = startSignedIn("bob");
        Users.User bob = server.users.byNick("bob");
        Users.User anna = user("anna");
        Users.User carl = user("carl");
        Posts.Post post = server.posts.add(bob, null, "sunset", false);
        server.users.follow(anna, bob.id);
        act(carl, "/black/api/likes/create", "post_id", post.id);
        act(carl, "/black/api/comments/create", "post_id", post.id, "content", "nice");
        // The push names carl as actor and bob as receiver, with the post id in its data.
        receive(payload("post-like", carl, bob, "{\"post_id\":\"" + post.id + "\"}"));
        assertTrue("a like push while the chat is off marks unread", SharedPreferencesManager.hasNewNotifications(main));

        NotificationsViewPagerFragment pager = openNotifications(main);
        settle();
        // The pager opens on page 1, the "you" tab.
        assertEquals("it opens on \"you\"", 1, ((android.support.v4.view.ViewPager) view(pager, R.id.pager)).getCurrentItem());
        ListView you = tab(main, pager, 1);
        // anna's follow, carl's like and carl's comment each get their own row.
        assertTrue(texts(row(you, "anna")).contains(main.getString(R.string.started_following_you)));
        assertTrue(texts(row(you, main.getString(R.string.liked_your_photo))).contains("carl"));
        assertTrue(texts(row(you, main.getString(R.string.comment_your_photo) + ": nice")).contains("carl"));
        // Showing the "you" tab clears the mark, and the profile tab's icon is then
        // ic_extabs_bar_profile.
        waitUntil("the unread mark cleared", () -> !SharedPreferencesManager.hasNewNotifications(main));
        assertEquals(R.drawable.ic_extabs_bar_profile,
                shadowOf(((android.widget.ImageView) view(main, R.id.profileTabBtn)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void scrollingDownLoadsOlderNotifications() throws Exception {
        MainActivity main = startSignedIn("bob");
        Users.User bob = server.users.byNick("bob");
        // 17 follows give more rows than the first page returns, so reaching the oldest takes a
        // second request.
        for (int i = 1; i <= 17; i++) {
            server.users.follow(user("fan" + i), bob.id);
        }
        ListView you = tab(main, openNotifications(main), 1);
        row(you, "fan17");
        // The newline keeps fan1 from matching fan10 to fan17.
        row(you, "fan1\n");
        assertEquals(2, server.requestsTo("/notifications/for_user").size());
        // The second request carries created_after, resuming after the first page.
        assertTrue(server.lastRequest("/notifications/for_user").params.containsKey("created_after"));
    }

    @Test
    public void rowsOpenThePostTheCommentTheProfileAndTheBand() throws Exception {
        MainActivity main = startSignedIn("bob");
        Users.User bob = server.users.byNick("bob");
        Users.User anna = user("anna");
        Users.User carl = user("carl");
        Posts.Post post = server.posts.add(bob, null, "sunset", false);
        Bands.Band band = server.bands.add(carl, "carlband", "Carl's band", "we play");
        server.users.follow(anna, bob.id);
        act(carl, "/black/api/comments/create", "post_id", post.id, "content", "nice");
        act(carl, "/black/api/bands/invitations/create", "band_id", band.id, "user_id", bob.id);
        NotificationsViewPagerFragment pager = openNotifications(main);
        ListView you = tab(main, pager, 1);

        click(row(you, ": nice").findViewById(R.id.photoIconIV));
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DetailPostActivity.class.getName(), detail.getComponent().getClassName());
        // The comment's row opens the post as a serialized extra, plus the comment's id.
        assertEquals(post.id, ((Post) detail.getSerializableExtra("POST")).getId());
        String commentId;
        // Reads the comment list while holding the server's monitor, so the read does not
        // interleave with code synchronized on it.
        synchronized (server) {
            commentId = server.posts.commentsOf(post.id).get(0).id;
        }
        assertEquals(commentId, detail.getStringExtra("COMMENT_ID"));

        click(row(you, "Carl's band").findViewById(R.id.photoIconIV));
        waitUntil("the band's page", () -> currentFragment(main) instanceof BandProfileFragment);
        // The band's page loads its header with the band's handle.
        waitUntil("the band's header", () -> texts(currentFragment(main).getView()).contains("@carlband"));

        // The band's page replaced the list, so the screen is opened again before the profile row
        // is tapped.
        you = tab(main, openNotifications(main), 1);
        click(row(you, "anna").findViewById(R.id.profilePhotoIV));
        // The profile opened must be anna's, not the signed-in user's own.
        waitUntil("anna's profile", () -> currentFragment(main) instanceof ProfileFragment
                && !((ProfileFragment) currentFragment(main)).isCurrentUser());
        waitUntil("anna's header", () -> texts(currentFragment(main).getView()).contains("@anna"));
    }

    @Test
    public void friendsTabGroupsWhatFollowedUsersDid() throws Exception {
        MainActivity main = startSignedIn("bob");
        Users.User bob = server.users.byNick("bob");
        Users.User anna = user("anna");
        Users.User carl = user("carl");
        Users.User dave = user("dave");
        NotificationsViewPagerFragment pager = openNotifications(main);
        ListView friends = tab(main, pager, 0);
        // bob follows nobody yet, so the friends tab shows no notifications.
        waitUntil("the empty friends tab", () -> texts(pager.getView()).contains(main.getString(R.string.no_notifications)));

        Posts.Post first = server.posts.add(anna, null, "one", false);
        Posts.Post second = server.posts.add(anna, null, "two", false);
        // Only actions of users bob follows appear: carl's follow of dave and his two likes of
        // anna's posts.
        server.users.follow(bob, carl.id);
        act(carl, "/black/api/likes/create", "post_id", first.id);
        act(carl, "/black/api/likes/create", "post_id", second.id);
        server.users.follow(carl, dave.id);
        pullToRefresh(friends);
        assertTrue(texts(row(friends, main.getString(R.string.started_follow) + " @dave")).contains("carl"));
        // The two likes are grouped into one row, with a count of 2 and a strip of the liked
        // photos.
        android.view.View likes = row(friends, String.format(main.getString(R.string.liked_n_photos), 2));
        android.support.v7.widget.RecyclerView strip = likes.findViewById(R.id.postsRV);
        waitUntil("the liked photos", () -> strip.getChildCount() > 0);
        click(strip.getChildAt(0).findViewById(R.id.photo1IV));
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DetailPostActivity.class.getName(), detail.getComponent().getClassName());
        String opened = ((Post) detail.getSerializableExtra("POST")).getId();
        // Either liked post may come first in the strip.
        assertTrue(opened.equals(first.id) || opened.equals(second.id));
    }
}
