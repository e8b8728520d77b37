/*
 * Covers other users as seen by the signed-in user: mention links in an own post's caption open a
 * user or band profile by nick, rows of the following and followers lists open profiles by id, and
 * the follow button toggles both on a profile and in list rows. openOwnPost is the shared entry
 * point; it goes through the own profile grid into DetailPostActivity, and the profiles and lists
 * opened after it stack as fragments inside that activity. Loading is asynchronous, so each step
 * polls with waitUntil or waitForServer before asserting.
 */
package quamelor.profile;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;

import quamelor.AppTest;
import quamelor.R;
import quamelor.activities.DetailPostActivity;
import quamelor.activities.MainActivity;
import quamelor.backend.Users;
import quamelor.fragments.BandProfileFragment;
import quamelor.fragments.LikedFragment;
import quamelor.fragments.ProfileFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Another user's profile, follow / unfollow, followers and following lists. */
public class PeopleTest extends AppTest {

    /** Opens the own post from the profile grid: the post detail with its caption. */
    private DetailPostActivity openOwnPost(MainActivity main, String caption) throws Exception {
        ProfileFragment own = openOwnProfile(main);
        // Position 0 of the grid holds the header (ProfileTest reads the name from the grid's
        // text), so position 1 is the first row of tiles and photo1IV is its first tile.
        RecyclerView grid = view(own, R.id.profileListView);
        waitUntil("the grid", () -> grid.findViewHolderForAdapterPosition(1) != null);
        click(grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.photo1IV));
        DetailPostActivity detail = next(DetailPostActivity.class);
        // Returns only once the caption is rendered, so callers can tap links in it straight away.
        waitUntil("the post", () -> findTextContaining(detail.getWindow().getDecorView(), caption) != null);
        return detail;
    }

    @Test
    public void profileByNickAndById() throws Exception {
        MainActivity main = startSignedIn("anna");
        Users.User anna = server.users.byNick("anna");
        Users.User bob = user("bob");
        Users.User carl = user("carl");
        // Names are set under the server lock, like every direct change to server users in these
        // tests.
        synchronized (server) {
            bob.fullName = "Bob Brown";
            carl.fullName = "Carl Clark";
        }
        server.posts.add(bob, null, "bob's post", false);
        // bob follows carl, making carl the only row of bob's following list used below.
        server.users.follow(bob, carl.id);
        server.posts.add(anna, null, "Hi @bob", false);
        DetailPostActivity detail = openOwnPost(main, "Hi @bob");
        // A tap on the @bob span resolves the profile by nick, which the with_posts_by_nick
        // request below confirms.
        tapLink(findTextContaining(detail.getWindow().getDecorView(), "Hi @bob"), "@bob");
        waitUntil("bob's profile", () -> currentFragment(detail) instanceof ProfileFragment
                && texts(currentFragment(detail).getView()).contains("Bob Brown"));
        synchronized (server) {
            assertEquals("bob", server.lastRequest("/with_posts_by_nick").params.get("nick"));
        }
        ProfileFragment bobs = (ProfileFragment) currentFragment(detail);
        // The header is read after the profile refresh, so the nick shown comes from loaded data.
        waitUntilRefreshed(bobs);
        assertTrue(texts(bobs.getView()).contains("@bob"));

        // by id: a row of bob's following list
        click(view(bobs, R.id.profileFollowingLL));
        LikedFragment following = (LikedFragment) currentFragment(detail);
        RecyclerView list = view(following, R.id.list);
        waitUntil("bob's following", () -> list.findViewHolderForAdapterPosition(0) != null);
        // Opening from a list row resolves the profile by id instead, checked through the id
        // parameter of users/with_posts.
        click(list.findViewHolderForAdapterPosition(0).itemView);
        waitUntil("carl's profile", () -> currentFragment(detail) instanceof ProfileFragment
                && texts(currentFragment(detail).getView()).contains("Carl Clark"));
        waitUntilRefreshed((ProfileFragment) currentFragment(detail));
        synchronized (server) {
            assertEquals(carl.id, server.lastRequest("/users/with_posts").params.get("id"));
        }
    }

    @Test
    public void nickOfBandOpensBandProfileAndUnknownNickIsReported() throws Exception {
        MainActivity main = startSignedIn("anna");
        Users.User anna = server.users.byNick("anna");
        server.bands.add(user("bob"), "rockers", "The Rockers", null);
        // One mention is a band nick and one matches nobody; the unknown one is tapped first and
        // must only raise the not-found toast, leaving the detail screen ready for the second tap.
        server.posts.add(anna, null, "Hi @rockers and @nobody", false);
        DetailPostActivity detail = openOwnPost(main, "Hi @rockers");
        tapLink(findTextContaining(detail.getWindow().getDecorView(), "Hi @rockers"), "@nobody");
        waitUntil("not found", () -> "Пользователь не найден".equals(latestToast()));
        tapLink(findTextContaining(detail.getWindow().getDecorView(), "Hi @rockers"), "@rockers");
        waitUntil("the band profile", () -> currentFragment(detail) instanceof BandProfileFragment);
        synchronized (server) {
            assertEquals("rockers", server.lastRequest("/bands/with_posts_by_nick").params.get("nick"));
        }
    }

    @Test
    public void followAndUnfollowFromProfileAndList() throws Exception {
        MainActivity main = startSignedIn("anna");
        Users.User anna = server.users.byNick("anna");
        Users.User bob = user("bob");
        Users.User carl = user("carl");
        // carl follows bob, so carl is the single row in bob's followers list.
        server.users.follow(carl, bob.id);
        server.posts.add(anna, null, "Hi @bob", false);
        DetailPostActivity detail = openOwnPost(main, "Hi @bob");
        tapLink(findTextContaining(detail.getWindow().getDecorView(), "Hi @bob"), "@bob");
        waitUntil("bob's profile", () -> currentFragment(detail) instanceof ProfileFragment);
        ProfileFragment bobs = (ProfileFragment) currentFragment(detail);
        TextView follow = view(bobs, R.id.followTV);
        waitUntilRefreshed(bobs);
        // anna starts out not following bob, so after the refresh the button offers to follow.
        assertEquals("ПОДПИСАТЬСЯ", follow.getText().toString());
        click(follow);
        // Once the server records the follow, the button must switch to the unfollow label.
        waitForServer("follow sent", () -> server.users.isFollowing(anna.id, bob.id));
        assertEquals("ОТПИСАТЬСЯ", follow.getText().toString());
        click(follow);
        // Unfollow is awaited by counting requests, because waiting for the relation to be false
        // would pass before the click even lands.
        waitForServer("unfollow sent", () -> server.requestsTo("/users/unfollow").size() == 1);
        assertEquals("ПОДПИСАТЬСЯ", follow.getText().toString());
        synchronized (server) {
            assertTrue(!server.users.isFollowing(anna.id, bob.id));
        }

        // from a row of bob's followers list
        click(view(bobs, R.id.profileFollowersLL));
        RecyclerView list = view(currentFragment(detail), R.id.list);
        waitUntil("bob's followers", () -> list.findViewHolderForAdapterPosition(0) != null);
        // The row's own button acts on carl, the listed user, not on bob whose list this is.
        TextView rowFollow = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.followTV);
        assertEquals("ПОДПИСАТЬСЯ", rowFollow.getText().toString());
        click(rowFollow);
        waitForServer("follow sent from the row", () -> server.users.isFollowing(anna.id, carl.id));
        assertEquals("ОТПИСАТЬСЯ", rowFollow.getText().toString());
    }

    @Test
    public void followersAndFollowingListsPage() throws Exception {
        MainActivity main = startSignedIn("anna");
        Users.User anna = server.users.byNick("anna");
        // 25 followers span at least two pages, as the two followers requests asserted below show.
        for (int i = 0; i < 25; i++) {
            server.users.follow(user("fan" + i), anna.id);
        }
        // anna follows only fan3, so her following list has exactly one row.
        server.users.follow(anna, server.users.byNick("fan3").id);
        ProfileFragment own = openOwnProfile(main);
        // Seeing 25 in the header means the follower counter has loaded.
        waitUntil("the counters", () -> texts(own.getView()).contains("25"));
        click(view(own, R.id.profileFollowersLL));
        LikedFragment followers = (LikedFragment) currentFragment(main);
        RecyclerView list = view(followers, R.id.list);
        waitUntil("both pages", () -> list.getAdapter().getItemCount() == 25);
        synchronized (server) {
            assertTrue(server.requestsTo("/users/followers").size() >= 2);
            // The first page is requested without created_after and the next one with it, so that
            // value is the paging key.
            assertEquals(null, server.requestsTo("/users/followers").get(0).params.get("created_after"));
            assertTrue(server.requestsTo("/users/followers").get(1).params.get("created_after") != null);
        }
        assertTrue(texts(list).contains("fan24"));
        main.onBackPressed();
        // The current fragment is read only after idle, once the back navigation has taken effect.
        idle();
        ProfileFragment back = (ProfileFragment) currentFragment(main);
        waitUntil("the profile again", () -> back.getView() != null);
        click(view(back, R.id.profileFollowingLL));
        RecyclerView following = view(currentFragment(main), R.id.list);
        waitUntil("the following list", () -> following.getAdapter().getItemCount() == 1);
        assertTrue(texts(following).contains("fan3"));
    }
}
