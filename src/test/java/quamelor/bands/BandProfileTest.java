/*
 * Drives a band's profile page from a signed-in user's main screen. Each test seeds users, bands,
 * memberships, requests and posts straight into server, opens the band with openBand, clicks
 * through the screens and checks both the views and the backend records that the app's requests
 * changed. Edits to a band's members or requests maps, and reads of backend state after the app
 * has acted, happen while holding the server's lock, so they never interleave with the backend
 * answering the app.
 */
package quamelor.bands;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import quamelor.App;
import quamelor.R;
import quamelor.activities.MainActivity;
import quamelor.backend.Bands;
import quamelor.backend.Users;
import quamelor.fragments.BandListFragment;
import quamelor.fragments.BandProfileFragment;
import quamelor.fragments.EditBandFragment;
import quamelor.fragments.LikedFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** A band's page and counters, editing it, leaving it, members. */
public class BandProfileTest extends BandScreens {

    @Test
    public void pageShowsHeaderPostsAndCountersOpenLists() throws Exception {
        MainActivity main = startSignedIn("anna");
        Users.User anna = server.users.byNick("anna");
        Users.User bob = server.users.add("bob", "+79990000002", "secret1");
        Bands.Band band = server.bands.add(anna, "annaband", "Anna's band", "we play");
        synchronized (server) {
            // The value stored for each member or request id is a time derived from createdAt;
            // offsetting it by 1 and 2 keeps bob ahead of carl in time order.
            band.members.put(bob.id, band.createdAt + 1);
            // Carl exists only as a pending request, so he must appear in the requests list and
            // counter but not among the members.
            band.requests.put(server.users.add("carl", "+79990000003", "secret1").id, band.createdAt + 2);
        }
        server.posts.add(anna, band.id, "first gig", false);
        BandProfileFragment page = openBand(main, "annaband");
        RecyclerView grid = view(page, R.id.profileListView);
        // The wait on a count of two is taken as the sign that the one seeded post has loaded, so
        // the header texts read below are complete.
        waitUntil("the post", () -> grid.getAdapter().getItemCount() == 2);
        String header = texts(page.getView());
        // The texts come in layout order, each ending in a newline: full name, @nick, status, then
        // 1, which matches the single seeded post.
        assertTrue(header, header.contains("Anna's band\n@annaband\nwe play\n1\n"));
        // Two followers from one added member: anna, who created the band, counts as well as bob.
        assertEquals("2", ((TextView) view(page, R.id.profileFollowersTV)).getText().toString());
        // Only carl's request is counted here; requests are kept apart from members.
        assertEquals("1", ((TextView) view(page, R.id.profileBandRequestsTV)).getText().toString());

        click(view(page, R.id.profileFollowersLL));
        waitUntil("the members", () -> currentFragment(main) instanceof LikedFragment);
        LikedFragment members = (LikedFragment) currentFragment(main);
        row(view(members, R.id.list), "bob");
        assertEquals(App.get().getString(R.string.members), ((TextView) view(members, R.id.screenTitleTextView)).getText().toString());
        // Back must return to the same page instance, not a rebuilt one, which the identity check
        // in the wait shows.
        main.onBackPressed();
        waitUntil("the page again", () -> currentFragment(main) == page);

        click(view(page, R.id.profileBandRequestsLL));
        waitUntil("the requests", () -> currentFragment(main) instanceof LikedFragment);
        row(view(currentFragment(main), R.id.list), "carl");
        main.onBackPressed();
        waitUntil("the page again", () -> currentFragment(main) == page);

        // A band's following list is loaded through the users endpoint, with the band's id sent as
        // user_id.
        click(view(page, R.id.profileFollowingLL));
        waitUntil("the band's following", () -> currentFragment(main) instanceof LikedFragment);
        waitUntil("its load", () -> server.lastRequest("/users/following") != null);
        assertEquals(band.id, server.lastRequest("/users/following").params.get("user_id"));
    }

    @Test
    public void editsBandWithNewAvatar() throws Exception {
        MainActivity main = startSignedIn("anna");
        Users.User anna = server.users.byNick("anna");
        Bands.Band band = server.bands.add(anna, "annaband", "Anna's band", "we play");
        BandProfileFragment page = openBand(main, "annaband");
        click(view(page, R.id.editButton));
        waitUntil("the edit screen", () -> currentFragment(main) instanceof EditBandFragment);
        EditBandFragment edit = (EditBandFragment) currentFragment(main);
        assertEquals("annaband", ((TextView) view(edit, R.id.usernameET)).getText().toString());
        // Picking a picture from the photo view hides the blur overlay; the wait on GONE marks the
        // new avatar as chosen.
        click(view(edit, R.id.profilePhotoIV));
        pickPicture(main);
        waitUntil("the picked photo", () -> view(edit, R.id.profilePhotoBlurTV).getVisibility() == View.GONE);
        // A nick of "annas." is rejected: this save only shows the enter_correct_data toast and
        // sends nothing, which the count of exactly one update request below confirms.
        type((TextView) view(edit, R.id.usernameET), "annas.");
        click(view(main, R.id.toolBarSaveTV));
        assertEquals(App.get().getString(R.string.enter_correct_data), latestToast());
        type((TextView) view(edit, R.id.nameET), "The Annas");
        type((TextView) view(edit, R.id.aboutMeET), "we rock");
        // The nick is typed last and made valid, so the second save goes through with all three
        // new values and the avatar.
        type((TextView) view(edit, R.id.usernameET), "annas");
        click(view(main, R.id.toolBarSaveTV));
        waitUntil("back on the page", () -> currentFragment(main) == page);
        synchronized (server) {
            assertEquals(1, server.requestsTo("/bands/update").size());
            assertEquals("annas", band.nick);
            assertEquals("The Annas", band.fullName);
            assertEquals("we rock", band.status);
            assertNotNull(band.avatarId);
        }
        // The page refreshes its header from the saved band without being reopened.
        waitUntil("the new header", () -> texts(page.getView()).contains("The Annas\n@annas\nwe rock\n"));
    }

    @Test
    public void memberLeavesBand() throws Exception {
        MainActivity main = startSignedIn("anna");
        Users.User anna = server.users.byNick("anna");
        Users.User bob = server.users.add("bob", "+79990000002", "secret1");
        // Bob creates the band and anna is only a member, so she gets the leave action but not
        // editing.
        Bands.Band band = server.bands.add(bob, "bobband", "Bob's band", "his");
        synchronized (server) {
            band.members.put(anna.id, band.createdAt + 1);
        }
        BandProfileFragment page = openBand(main, "bobband");
        assertEquals(View.GONE, view(page, R.id.editButton).getVisibility());
        click(view(page, R.id.moreButton));
        // Leaving goes through the more menu; the app then returns to the band list.
        tapItem(App.get().getString(R.string.leave_the_band));
        waitUntil("back on the list", () -> currentFragment(main) instanceof BandListFragment);
        synchronized (server) {
            // After leaving, the backend reports anna's role in the band as guest.
            assertEquals("guest", server.bands.roleOf(band.id, anna.id));
        }
        RecyclerView rows = view(currentFragment(main), R.id.list);
        waitUntil("the band gone from the list", () -> !texts(rows).contains("@bobband"));
    }

    @Test
    public void adminRemovesMember() throws Exception {
        MainActivity main = startSignedIn("anna");
        Users.User anna = server.users.byNick("anna");
        Users.User bob = server.users.add("bob", "+79990000002", "secret1");
        Users.User carl = server.users.add("carl", "+79990000003", "secret1");
        Bands.Band band = server.bands.add(anna, "annaband", "Anna's band", "we play");
        synchronized (server) {
            band.members.put(bob.id, band.createdAt + 1);
            band.members.put(carl.id, band.createdAt + 2);
        }
        BandProfileFragment page = openBand(main, "annaband");
        click(view(page, R.id.profileFollowersLL));
        waitUntil("the members", () -> currentFragment(main) instanceof LikedFragment);
        RecyclerView rows = view(currentFragment(main), R.id.list);
        // A long click on a member's row opens the menu that holds the delete action, available
        // here because anna created the band.
        row(rows, "carl").performLongClick();
        tapItem(App.get().getString(R.string.delete));
        waitUntil("carl gone", () -> !texts(rows).contains("carl"));
        synchronized (server) {
            // Only carl is demoted to guest; bob keeps his member role and his row.
            assertEquals("guest", server.bands.roleOf(band.id, carl.id));
            assertEquals("member", server.bands.roleOf(band.id, bob.id));
        }
        assertTrue(texts(rows).contains("bob"));
    }
}
