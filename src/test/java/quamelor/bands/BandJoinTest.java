/*
 * Exercises band membership flows through the UI against the test's server: a guest's join request
 * and its repeat, an admin accepting and rejecting requests, an admin inviting followers with
 * search, and an invited user answering two invitations. Each test signs in with startSignedIn and
 * seeds users and bands on server. Some tests also call the API as other users with callAs. They
 * drive views and dialogs by id, wait for toasts or fragment changes with waitUntil, then check
 * the server's maps while holding its lock.
 */
package quamelor.bands;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import quamelor.App;
import quamelor.R;
import quamelor.activities.MainActivity;
import quamelor.backend.Bands;
import quamelor.backend.Users;
import quamelor.fragments.BandProfileFragment;
import quamelor.fragments.LikedFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Join requests, invitations. */
public class BandJoinTest extends BandScreens {

    @Test
    public void guestAsksToJoinOnce() throws Exception {
        MainActivity main = startSignedIn("bob");
        Users.User bob = server.users.byNick("bob");
        Users.User anna = server.users.add("anna", "+79990000001", "secret1");
        Bands.Band band = server.bands.add(anna, "annaband", "Anna's band", "we play");
        main.openUserProfile("annaband");
        waitUntil("the band's page", () -> currentFragment(main) instanceof BandProfileFragment);
        BandProfileFragment page = (BandProfileFragment) currentFragment(main);
        waitUntil("the header", () -> texts(page.getView()).contains("@annaband"));
        // Bob neither created nor joined the band, so the guest page hides the admin menu and the
        // pending-requests row.
        assertEquals(View.GONE, view(page, R.id.moreButton).getVisibility());
        assertEquals(View.GONE, view(page, R.id.profileBandRequestsLL).getVisibility());
        click(view(page, R.id.profileFollowersLL));
        // For a guest the members row is inert: the same page instance stays current after the
        // click.
        assertTrue("a guest sees no members", currentFragment(main) == page);
        click(view(page, R.id.joinBand));
        // The page's joinBand button only opens a confirmation dialog, which has its own button
        // with the same id that actually sends the request.
        click(dialogView(latestDialog(), R.id.joinBand));
        waitUntil("sent", () -> "Запрос отправлен".equals(latestToast()));
        // Backend maps are read under the server's monitor so the read does not interleave with
        // request handling that locks it.
        synchronized (server) {
            assertTrue(band.requests.containsKey(bob.id));
        }
        // A second request for the same band must be refused with a different toast while the
        // first is still pending.
        click(view(page, R.id.joinBand));
        click(dialogView(latestDialog(), R.id.joinBand));
        waitUntil("already sent", () -> "Вы уже отправили запрос".equals(latestToast()));
    }

    @Test
    public void adminAcceptsAndRejectsRequests() throws Exception {
        MainActivity main = startSignedIn("anna");
        Users.User anna = server.users.byNick("anna");
        Users.User bob = server.users.add("bob", "+79990000002", "secret1");
        Users.User carl = server.users.add("carl", "+79990000003", "secret1");
        Bands.Band band = server.bands.add(anna, "annaband", "Anna's band", "we play");
        // Requests are created straight through the API as bob and carl, so both are pending
        // before anna opens the page.
        callAs(bob, "POST", "/black/api/bands/requests/create?band_id=" + band.id);
        callAs(carl, "POST", "/black/api/bands/requests/create?band_id=" + band.id);
        BandProfileFragment page = openBand(main, "annaband");
        click(view(page, R.id.profileBandRequestsLL));
        waitUntil("the requests", () -> currentFragment(main) instanceof LikedFragment);
        RecyclerView rows = view(currentFragment(main), R.id.list);
        // Rows are picked by the nick shown in them, so the test does not depend on the order the
        // two requests are listed in.
        click(in(row(rows, "bob"), R.id.acceptButton));
        waitUntil("accepted", () -> App.get().getString(R.string.request_accepted).equals(latestToast()));
        // The row must leave the list after the server accepts, not just show the toast.
        waitUntil("bob gone", () -> !texts(rows).contains("bob"));
        click(in(row(rows, "carl"), R.id.rejectButton));
        waitUntil("declined", () -> App.get().getString(R.string.request_declined).equals(latestToast()));
        waitUntil("carl gone", () -> !texts(rows).contains("carl"));
        synchronized (server) {
            // Accepting turns bob into a member; rejecting leaves carl a guest, and both decisions
            // clear the pending requests.
            assertEquals("member", server.bands.roleOf(band.id, bob.id));
            assertEquals("guest", server.bands.roleOf(band.id, carl.id));
            assertTrue(band.requests.isEmpty());
        }
    }

    @Test
    public void adminInvitesFollowers() throws Exception {
        MainActivity main = startSignedIn("anna");
        Users.User anna = server.users.byNick("anna");
        Users.User bob = server.users.add("bob", "+79990000002", "secret1");
        Users.User carl = server.users.add("carl", "+79990000003", "secret1");
        // Only followers of anna are offered for invitation, so both users follow her before the
        // band exists.
        server.users.follow(bob, anna.id);
        server.users.follow(carl, anna.id);
        Bands.Band band = server.bands.add(anna, "annaband", "Anna's band", "we play");
        BandProfileFragment page = openBand(main, "annaband");
        click(view(page, R.id.profileFollowersLL));
        waitUntil("the members", () -> currentFragment(main) instanceof LikedFragment);
        // The invite screen is also a LikedFragment, so the wait below tells it apart from the
        // members list by its visible search field.
        click(view(currentFragment(main), R.id.inviteToBandButton));
        waitUntil("the invite list", () -> currentFragment(main) instanceof LikedFragment
                && view(currentFragment(main), R.id.searchView).getVisibility() == View.VISIBLE);
        LikedFragment invite = (LikedFragment) currentFragment(main);
        RecyclerView rows = view(invite, R.id.list);
        // Looking up carl's row first makes the test require both followers in the list, not only
        // the one it invites.
        row(rows, "carl");
        TextView inviteBob = in(row(rows, "bob"), R.id.inviteTV);
        click(inviteBob);
        waitUntil("invited", () -> App.get().getString(R.string.user_invited).equals(latestToast()));
        // The invited row switches its label to R.string.invited, which is checked as well as the
        // server's invitations map.
        waitUntil("bob's row invited", () -> texts(row(rows, "bob")).contains(App.get().getString(R.string.invited)));
        synchronized (server) {
            assertTrue(band.invitations.containsKey(bob.id));
        }

        ((SearchView) view(invite, R.id.searchView)).setQuery("car", false);
        // Typing car must leave carl and drop bob; the next assertion shows the filtering comes
        // from the server's followers_for_band search, which received q=car.
        waitUntil("only carl", () -> !texts(rows).contains("bob") && texts(rows).contains("carl"));
        assertEquals("car", server.lastRequest("/search/followers_for_band").params.get("q"));
    }

    @Test
    public void invitedUserAcceptsOneAndDeclinesAnother() throws Exception {
        MainActivity main = startSignedIn("bob");
        Users.User bob = server.users.byNick("bob");
        Users.User anna = server.users.add("anna", "+79990000001", "secret1");
        Bands.Band first = server.bands.add(anna, "annaband", "Anna's band", "we play");
        Bands.Band second = server.bands.add(anna, "otherband", "Other band", "");
        // Two invitations from the same admin give two separate notices, one per band name, which
        // openInvitation tells apart.
        callAs(anna, "POST", "/black/api/bands/invitations/create?band_id=" + first.id + "&user_id=" + bob.id);
        callAs(anna, "POST", "/black/api/bands/invitations/create?band_id=" + second.id + "&user_id=" + bob.id);

        BandProfileFragment page = openInvitation(main, "Anna's band");
        click(view(page, R.id.joinButton));
        waitUntil("joined", () -> App.get().getString(R.string.you_joined_a_gang).equals(latestToast()));
        // Once joined, the invite-mode accept and decline buttons are hidden.
        assertEquals(View.GONE, view(page, R.id.buttonsLL).getVisibility());
        // Going back and letting the main looper run returns to the notices before the second
        // invitation is looked up.
        main.onBackPressed();
        idle();

        page = openInvitation(main, "Other band");
        click(view(page, R.id.declineButton));
        waitUntil("declined", () -> App.get().getString(R.string.the_invitation_has_been_declined).equals(latestToast()));
        synchronized (server) {
            assertEquals("member", server.bands.roleOf(first.id, bob.id));
            // Declining keeps bob a guest of the second band and removes his invitation from it,
            // while the first band's membership is unaffected.
            assertEquals("guest", server.bands.roleOf(second.id, bob.id));
            assertFalse(second.invitations.containsKey(bob.id));
        }
    }

    /** Own profile, its notices button, the invitation's row: the band's page in invite mode. */
    private BandProfileFragment openInvitation(MainActivity main, String bandName) throws Exception {
        openNotifications(main);
        // The notice text is built from the same format string the app uses, with the band name
        // filled in.
        String text = App.get().getString(R.string.invited_you_to_the, bandName);
        // A one-slot array lets the waitUntil lambda store the view it finds, since a lambda
        // cannot assign a local variable.
        TextView[] found = new TextView[1];
        waitUntil("the invitation", () -> (found[0] = findTextContaining(main.getWindow().getDecorView(), text)) != null);
        click(found[0]);
        waitUntil("the band's page", () -> currentFragment(main) instanceof BandProfileFragment
                && texts(currentFragment(main).getView()).contains(bandName));
        BandProfileFragment page = (BandProfileFragment) currentFragment(main);
        // Opening the band from an invitation, rather than from search, must show the accept and
        // decline buttons.
        assertEquals(View.VISIBLE, view(page, R.id.buttonsLL).getVisibility());
        return page;
    }
}
