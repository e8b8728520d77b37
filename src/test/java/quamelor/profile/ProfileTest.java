/*
 * Checks the signed-in user's own profile tab: the header text, counters and post tiles, where
 * each header control leads, the moments tile, and recovery from a network failure. Tests put
 * posts and follows on the fake server first, then open the profile and poll until the adapter or
 * its text reflects them. The header is part of the grid's RecyclerView, which is why assertions
 * read the name and counters from the grid's text.
 */
package quamelor.profile;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;

import quamelor.AppTest;
import quamelor.R;
import quamelor.activities.DetailPostActivity;
import quamelor.activities.MainActivity;
import quamelor.activities.ProfileMomentsActivity;
import quamelor.backend.Users;
import quamelor.fragments.BandListFragment;
import quamelor.fragments.EditProfileFragment;
import quamelor.fragments.LikedFragment;
import quamelor.fragments.NotificationsViewPagerFragment;
import quamelor.fragments.PreferencesFragment;
import quamelor.fragments.ProfileFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The own profile tab, its header, counters and grid, and where they lead. */
public class ProfileTest extends AppTest {

    @Test
    public void ownProfileShowsHeaderGridAndOpensPost() throws Exception {
        MainActivity main = startSignedIn("anna");
        Users.User anna = server.users.byNick("anna");
        synchronized (server) {
            anna.fullName = "Anna K";
        }
        server.posts.add(anna, null, "first", false);
        server.posts.add(anna, null, "second", false);
        server.users.follow(user("bob"), anna.id);
        ProfileFragment profile = openOwnProfile(main);
        RecyclerView grid = view(profile, R.id.profileListView);
        // Two posts fill one row of tiles, so an item count of 2 is the header plus that row.
        waitUntil("the grid", () -> grid.getAdapter().getItemCount() == 2);
        assertTrue(texts(grid).startsWith("Anna K\n@anna\n"));
        // The counters read 2 posts, 0 following and 1 follower (bob), in that order.
        assertTrue(texts(grid).contains("2\nПубликации\n0\nПодписки\n1\nПодписчики\n"));
        synchronized (server) {
            assertEquals(anna.id, server.lastRequest("/users/with_posts").params.get("id"));
        }
        // The second tile of the only row opens "first", the older post, since newer posts are
        // placed first.
        click(grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.photo2IV));
        DetailPostActivity detail = next(DetailPostActivity.class);
        waitUntil("the post", () -> texts(detail.getWindow().getDecorView()).contains("first"));
    }

    @Test
    public void headerOpensListsBandsNotificationsEditSettingsAndMoments() throws Exception {
        MainActivity main = startSignedIn("anna");
        Users.User anna = server.users.byNick("anna");
        Users.User bob = user("bob");
        server.posts.add(anna, null, "first", false);
        // The true flag makes this post a moment, which shows as its own tile marked by momentsTV.
        server.posts.add(anna, null, "a moment", true);
        server.users.follow(bob, anna.id);
        server.users.follow(anna, bob.id);
        ProfileFragment profile = openOwnProfile(main);
        waitUntil("the counters", () -> texts(profile.getView()).contains("1\nПодписки\n1\nПодписчики"));
        // buttons and screens are parallel arrays: clicking buttons[i] must show a fragment of
        // class screens[i], and each loop step goes back and waits for the same profile instance
        // before the next click.
        int[] buttons = {R.id.profileFollowersLL, R.id.profileFollowingLL, R.id.profileRoomsLL,
                R.id.profileChatIV, R.id.editButton, R.id.settingsButton};
        Class<?>[] screens = {LikedFragment.class, LikedFragment.class, BandListFragment.class,
                NotificationsViewPagerFragment.class, EditProfileFragment.class, PreferencesFragment.class};
        for (int i = 0; i < buttons.length; i++) {
            click(view(profile, buttons[i]));
            Fragment opened = currentFragment(main);
            assertEquals(screens[i], opened.getClass());
            main.onBackPressed();
            idle();
            waitUntil("back on the profile", () -> currentFragment(main) == profile && profile.getView() != null);
        }
        RecyclerView grid = view(profile, R.id.profileListView);
        // Here the tile at position 1 is the moments tile, which opens ProfileMomentsActivity
        // instead of a post detail.
        waitUntil("the moments tile", () -> grid.findViewHolderForAdapterPosition(1) != null);
        View tile = grid.findViewHolderForAdapterPosition(1).itemView;
        assertTrue(tile.findViewById(R.id.momentsTV).isShown());
        click(tile.findViewById(R.id.photo1IV));
        ProfileMomentsActivity moments = next(ProfileMomentsActivity.class);
        waitUntil("the moment", () -> texts(moments.getWindow().getDecorView()).contains("a moment"));
    }

    @Test
    public void networkErrorOffersRetry() throws Exception {
        MainActivity main = startSignedIn("anna");
        server.posts.add(server.users.byNick("anna"), null, "first", false);
        // With the backend unreachable the profile shows its placeholder; tapping it after
        // reachability returns retries the load.
        backendUnreachable();
        ProfileFragment profile = openOwnProfile(main);
        View placeholder = view(profile, R.id.placeholderContainer);
        waitUntil("the network problem", () -> texts(placeholder).contains("Проблемы с сетью"));
        backendReachable();
        click(placeholder);
        RecyclerView grid = view(profile, R.id.profileListView);
        // A count of 2 is the header plus one row for the single post, and the placeholder must be
        // gone.
        waitUntil("the grid", () -> grid.getAdapter().getItemCount() == 2 && !placeholder.isShown());
        assertTrue(texts(grid).contains("@anna"));
    }
}
