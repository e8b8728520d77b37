/*
 * Drives the app under Robolectric against the fake backend held in server, checking that the GCM
 * instance token reaches the backend only for a signed-in user, that incoming pushes become
 * notifications and that tapping each kind opens the matching screen. Each test first builds users
 * and content on the server, then feeds a push payload through receive, turns a shown notification
 * into an intent with tap and hands it to a running activity with deliver, or to a fresh one with
 * launch. The tests read server state while holding the server object's lock.
 */
package quamelor.notifs;

import android.app.Notification;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import quamelor.App;
import quamelor.R;
import quamelor.activities.DetailPostActivity;
import quamelor.activities.DialogsActivity;
import quamelor.activities.MainActivity;
import quamelor.activities.NotificationsActivity;
import quamelor.backend.Bands;
import quamelor.backend.Posts;
import quamelor.backend.Users;
import quamelor.fragments.BandProfileFragment;
import quamelor.fragments.LoginFragment;
import quamelor.fragments.MomentsFragment;
import quamelor.fragments.ProfileFragment;
import quamelor.gcm.AppInstanceIDListenerService;
import quamelor.gcm.InstanceIdHelper;
import quamelor.managers.SharedPreferencesManager;
import quamelor.models.apimodels.Peer;
import quamelor.models.apimodels.Post;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Push registration, a push shown as a notification and its tap. */
public class PushTest extends NotifScreens {

    /**
     * Asks InstanceID for the current token for the app's sender id and the GCM scope; after
     * deleteToken the same call yields a new token, which the second half of the token test relies
     * on.
     */
    private static String token() throws Exception {
        return InstanceID.getInstance(App.get()).getToken(InstanceIdHelper.QUAMELOR_SENDER_ID,
                GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
    }

    private static void refreshToken() {
        // Simulates the platform's token-refresh broadcast by building the listener service with
        // the InstanceID action and running a single start command.
        Intent intent = new Intent("com.google.android.gms.iid.InstanceID");
        Robolectric.buildService(AppInstanceIDListenerService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void loginAndTokenRefreshSendThePushToken() throws Exception {
        // A fixed ANDROID_ID, so the device_name sent with the token can be compared exactly
        // below.
        Settings.Secure.putString(App.get().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        Users.User anna = user("anna");
        FragmentActivity login = (FragmentActivity) start();
        // The refresh fires before login on purpose: while signed out it must post no token, which
        // the single create request asserted below proves.
        refreshToken();
        click(view(login, R.id.loginTV));
        LoginFragment fragment = (LoginFragment) currentFragment(login);
        type(view(fragment, R.id.usernameET), "anna");
        type(view(fragment, R.id.codeET), "secret1");
        click(view(fragment, R.id.loginBtn));
        // Login finishes the start screen, and MainActivity must be the next activity started.
        waitUntil("the login", login::isFinishing);
        next(MainActivity.class);
        String token = token();
        // The token upload is asynchronous, so this polls the server until the token appears as a
        // key.
        waitForServer("the token sent", () -> server.users.pushTokens.containsKey(token));
        synchronized (server) {
            assertEquals("signed out, a refresh sends nothing", 1, server.requestsTo("/push_notification_tokens/create").size());
            assertEquals(anna.id, server.users.pushTokens.get(token).userId);
            assertEquals("android", server.users.pushTokens.get(token).fields.get("device_type"));
            assertEquals("a1b2c3d4", server.users.pushTokens.get(token).fields.get("device_name"));
        }

        // Deleting the token and refreshing again must post the new token for the same user,
        // leaving two stored tokens.
        InstanceID.getInstance(App.get()).deleteToken(InstanceIdHelper.QUAMELOR_SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
        refreshToken();
        waitForServer("the new token sent", () -> server.users.pushTokens.size() == 2);
        synchronized (server) {
            // token() now returns the regenerated value, so this reads the second entry.
            assertEquals(anna.id, server.users.pushTokens.get(token()).userId);
        }
    }

    @Test
    public void likePushShowsANotificationThatOpensThePost() throws Exception {
        MainActivity main = startSignedIn("bob");
        Users.User bob = server.users.byNick("bob");
        Users.User anna = user("anna");
        // The post belongs to bob, the signed-in user, so a like push from anna addressed to bob
        // is meant for this device.
        Posts.Post post = server.posts.add(bob, null, "sunset", false);
        // The like is also made on the server, so the notifications list has a row for it later.
        act(anna, "/black/api/likes/create", "post_id", post.id);
        // The extra JSON carries the id of the post the tap must open.
        List<Notification> shown = receive(payload("post-like", anna, bob, "{\"post_id\":\"" + post.id + "\"}"));
        assertEquals(1, shown.size());
        assertEquals(main.getString(R.string.app_name), shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("anna post-like", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        // Receiving a push must leave the cached current user alone; its stored following count
        // stays at 0.
        assertEquals("a push leaves the stored following count", 0, SharedPreferencesManager.getCurrentUser(main).getFollowingCount());

        // The tap goes through NotificationsActivity, which then starts DetailPostActivity with
        // the post as a serializable extra.
        deliver(main, tap(shown.get(0)));
        next(NotificationsActivity.class);
        DetailPostActivity detail = next(DetailPostActivity.class);
        assertEquals(post.id, ((Post) detail.getIntent().getSerializableExtra("POST")).getId());
        waitUntil("the post's text", () -> texts(detail.getWindow().getDecorView()).contains("sunset"));
        // The detail screen asks the server for the post by id; the first entry of post_ids must
        // be this post.
        assertEquals(post.id, server.lastRequest("/posts/refresh_by_ids").json.getAsJsonArray("post_ids").get(0).getAsString());

        // Once the post is gone from the server, a tap on a second like push must stop at the
        // notifications list.
        server.posts.remove(post);
        // The second push is read at index 1, since the list from receive holds every notification
        // shown so far in the test.
        deliver(main, tap(receive(payload("post-like", anna, bob, "{\"post_id\":\"" + post.id + "\"}")).get(1)));
        NotificationsActivity only = next(NotificationsActivity.class);
        waitUntil("the list", () -> texts(only.getWindow().getDecorView()).contains(main.getString(R.string.liked_your_photo)));
        // No further activity was started after the list, because the post no longer exists.
        assertEquals("a deleted post opens nothing", null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void followPushTappedWhileTheAppIsClosedOpensTheFollowersProfile() throws Exception {
        Users.User bob = user("bob");
        signIn(bob);
        Users.User anna = user("anna");
        server.users.follow(anna, bob.id);
        // No activity is running here: the notification's intent launches MainActivity cold, which
        // must route through NotificationsActivity to anna's ProfileFragment.
        Intent open = tap(receive(payload("follow", anna, bob, "{}")).get(0));
        launch(MainActivity.class, open);
        NotificationsActivity notifications = next(NotificationsActivity.class);
        waitUntil("anna's profile", () -> currentFragment(notifications) instanceof ProfileFragment
                && texts(currentFragment(notifications).getView()).contains("@anna"));
    }

    @Test
    public void chatPromoAndBandPushesOpenTheirScreens() throws Exception {
        MainActivity main = startSignedIn("bob");
        Users.User bob = server.users.byNick("bob");
        Users.User anna = user("anna");
        Bands.Band band = server.bands.add(anna, "annaband", "Anna's band", "we play");
        // The room between anna and bob exists before the chat push, so the Peer handed to
        // DialogsActivity carries its id.
        String roomId = server.chat.room(anna, bob).id;
        deliver(main, tap(receive(payload("chat-message", anna, bob, "{}")).get(0)));
        DialogsActivity chat = next(DialogsActivity.class);
        Peer peer = (Peer) chat.getIntent().getSerializableExtra("BASE_SERVER_USER");
        assertEquals(anna.id, peer.getId());
        assertEquals(roomId, peer.getChatRoomId());

        act(anna, "/black/api/bands/invitations/create", "band_id", band.id, "user_id", bob.id);
        // The second and third pushes of this test are read at indexes 1 and 2 of the shown
        // notifications.
        deliver(main, tap(receive(payload("band-invite", anna, bob, "{\"band_id\":\"" + band.id + "\"}")).get(1)));
        NotificationsActivity notifications = next(NotificationsActivity.class);
        waitUntil("the band's page", () -> currentFragment(notifications) instanceof BandProfileFragment
                && texts(currentFragment(notifications).getView()).contains("@annaband"));

        // A promo push names no target and lands on the camera tab, which is MomentsFragment in
        // the main activity.
        deliver(main, tap(receive(payload("promo", anna, bob, "{}")).get(2)));
        waitUntil("the camera tab", () -> currentFragment(main) instanceof MomentsFragment);
    }

    @Test
    public void pushForAnotherUserShowsNothing() throws Exception {
        startSignedIn("bob");
        Users.User anna = user("anna");
        Users.User carl = user("carl");
        // carl is not the signed-in user, so a push addressed to him must show no notification.
        assertEquals(0, receive(payload("follow", anna, carl, "{}")).size());
    }
}
