/*
 * Checks app launch: with no session the launch activity shows StartLoginFragment; after signIn it
 * finishes, MainActivity opens on the feed tab, and ChatService is started.
 */
package quamelor;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import quamelor.activities.MainActivity;
import quamelor.fragments.FeedFragment;
import quamelor.fragments.StartLoginFragment;
import quamelor.services.ChatService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start screen without a session, the main screen with one. */
public class StartTest extends AppTest {

    @Test
    public void withoutSavedKeyShowsStartLogin() {
        Activity login = start();
        assertTrue(currentFragment((android.support.v4.app.FragmentActivity) login) instanceof StartLoginFragment);
    }

    @Test
    public void withSavedKeyOpensFeedAndChatService() throws Exception {
        // Signing in before start() is all that separates this case from the one above.
        signIn(server.users.add("anna", "+79990000001", "secret1"));
        Activity login = start();
        // With a session the launch activity closes itself instead of staying up.
        assertTrue(login.isFinishing());
        MainActivity main = next(MainActivity.class);
        waitUntil("the feed tab", () -> currentFragment(main) instanceof FeedFragment);
        // Robolectric's application shadow records started services in order, and the first one
        // recorded must be ChatService.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ChatService.class.getName(), service.getComponent().getClassName());
    }
}
