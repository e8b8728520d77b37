/*
 * Exercises viewing followed users' moments from the camera tab, and a band's moments from its
 * page, against the test server. bobsMoments builds the shared state: it fills anna and bob, makes
 * anna follow bob and gives bob two moments, so tests read those fields only after calling it.
 * Tests then check the server's viewer lists, the activities that start, toasts and saved media
 * paths. One test pauses the Choreographer, and runFrames unpauses it after every test so later
 * tests don't start with frames frozen.
 */
package quamelor.camera;

import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaScannerConnection;


import quamelor.R;
import quamelor.activities.DialogsActivity;
import quamelor.activities.MainActivity;
import quamelor.activities.ProfileMomentsActivity;
import quamelor.backend.Bands;
import quamelor.backend.Posts;
import quamelor.backend.Users;
import quamelor.fragments.HistoryFragment;
import quamelor.models.apimodels.Peer;
import quamelor.storage.CommonStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Followed users' moments on the camera tab, watched one after another; chat, save, complain.
 * A band's moments from its page.
 */
public class MomentsTest extends CameraAppTest {

    /**
     * Set only by bobsMoments, so they stay null in tests that don't call it, and seen can't be
     * used there.
     */
    private Users.User anna;
    private Users.User bob;

    @After
    public void runFrames() {
        ShadowChoreographer.setPaused(false);
    }

    /** Anna follows Bob, who has two photo moments; she has watched the app's intro moments. */
    private MainActivity bobsMoments() throws Exception {
        anna = server.users.add("anna", "+79990000001", "secret1");
        bob = server.users.add("bob", "+79990000002", "secret1");
        server.users.follow(anna, bob.id);
        server.posts.add(bob, null, "one", true);
        server.posts.add(bob, null, "two", true);
        CommonStorage.updatePreviewMoments(null);
        return openCameraTab(anna);
    }

    /**
     * Reports whether anna's id is among the moment's viewers. The list is read under the server
     * lock because the server fills it as the app reports viewed moments.
     */
    private boolean seen(Posts.Post moment) {
        synchronized (server) {
            return moment.viewers.contains(anna.id);
        }
    }

    @Test
    public void tapShowsNextMomentEachMarkedSeen() throws Exception {
        MainActivity main = bobsMoments();
        Posts.Post first;
        Posts.Post second;
        // Both moments are fetched before the history opens. The first is expected on screen
        // first, so the second must stay unseen until the tap.
        synchronized (server) {
            first = server.posts.momentsOf(bob.id).get(0);
            second = server.posts.momentsOf(bob.id).get(1);
        }
        // From here on the moments' time passes only as the test lets it.
        ShadowChoreographer.setPaused(true);
        HistoryFragment history = openFirstHistory(main);
        waitUntil("the first moment seen", () -> seen(first));
        assertFalse(seen(second));
        // Tapping the top layer advances to the next moment. With frames paused, only this tap can
        // move the history past the first moment.
        click(view(history, R.id.historyTopLayer));
        waitUntil("the second moment seen", () -> seen(second));
    }

    @Test
    public void chatWithAuthorOfMoment() throws Exception {
        MainActivity main = bobsMoments();
        HistoryFragment history = openFirstHistory(main);
        click(view(history, R.id.chatButton));
        DialogsActivity chat = started(DialogsActivity.class);
        assertEquals(bob.id, ((Peer) chat.getIntent().getSerializableExtra("BASE_SERVER_USER")).getId());
    }

    @Test
    public void momentIsSavedOrComplainedAbout() throws Exception {
        MainActivity main = bobsMoments();
        HistoryFragment history = openFirstHistory(main);
        // Saving needs a moment on screen, which is taken as true once the app has reported a
        // viewed moment to the server.
        waitUntil("a moment shown", () -> server.requestsTo("posts/viewed_moment").size() > 0);
        click(view(history, R.id.moreButton));
        ListView actions = dialogList();
        // Item 0 of the more menu saves the moment; the media scanner shadow must then hold
        // exactly one saved path.
        actions.performItemClick(actions.getChildAt(0), 0, 0);
        waitUntil("the moment saved", () -> main.getString(R.string.saved).equals(latestToast()));
        assertEquals(1, ShadowMediaScannerConnection.getSavedPaths().size());

        click(view(history, R.id.moreButton));
        actions = dialogList();
        // Item 1 opens a second list of reasons, and picking its first reason sends the complaint.
        actions.performItemClick(actions.getChildAt(1), 1, 1);
        ListView reasons = dialogList();
        reasons.performItemClick(reasons.getChildAt(0), 0, 0);
        waitUntil("the complaint confirmed", () -> main.getString(R.string.your_complaint_is_sent).equals(latestToast()));
    }

    @Test
    public void bandsMomentsFromItsPage() throws Exception {
        MainActivity main = startSignedIn("anna");
        Bands.Band band = server.bands.add(server.users.byNick("anna"), "surfers", "Surfers", "");
        server.posts.add(server.users.byNick("anna"), band.id, "a wave", true);
        RecyclerView grid = view(openBand(main, "surfers"), R.id.profileListView);
        // The moments tile is expected at adapter position 1, and its view holder exists only
        // after the grid has bound it, hence the wait.
        waitUntil("the moments tile", () -> grid.findViewHolderForAdapterPosition(1) != null);
        click(grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.photo1IV));
        ProfileMomentsActivity moments = next(ProfileMomentsActivity.class);
        waitUntil("the band's moment", () -> texts(moments.getWindow().getDecorView()).contains("a wave"));
        synchronized (server) {
            // The band's id must reach the bands/with_posts request, which ties the moments shown
            // to the band rather than to the user.
            assertEquals(band.id, server.lastRequest("bands/with_posts").params.get("band_id"));
        }
    }
}
