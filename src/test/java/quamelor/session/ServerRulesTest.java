/*
 * Checks, through account deletion, how server failures reach the dialogs. With all tokens
 * removed, the token request gets a 401, is retried once and ends in the generic error toast with
 * no SMS sent. With the backend stopped, the dialog closes with the no-connection toast while the
 * main screen stays open.
 */
package quamelor.session;

import android.app.Dialog;

import org.junit.Test;

import quamelor.App;
import quamelor.AppTest;
import quamelor.R;
import quamelor.activities.MainActivity;
import quamelor.fragments.PreferencesFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The network rules the session jobs rest on, seen through account deletion, whose requests
 * go through ServerHelper: how ServerHelper's statuses (401, no network) reach the dialogs.
 */
public class ServerRulesTest extends AppTest {

    /** Opens the code dialog from the settings and waits for its request's outcome. */
    private Dialog openCodeDialog(PreferencesFragment preferences) throws Exception {
        // Counting first lets the wait see a new request even when earlier ones are already in the
        // log.
        int before = server.requestsTo("/delete_account_token").size();
        click(view(preferences, R.id.deleteAccountTV));
        clickButton(latestDialog(), R.string.yes);
        Dialog dialog = latestDialog();
        waitUntil("the token request", () -> server.requestsTo("/delete_account_token").size() > before);
        return dialog;
    }

    @Test
    public void unauthorizedIsRetriedOnceAndNoNetworkIsToldApart() throws Exception {
        MainActivity main = startSignedIn("anna");
        PreferencesFragment preferences = openPreferences(main);
        // Request handling holds the same lock, so the next request's token lookup finds no user
        // and me() answers 401.
        synchronized (server) {
            server.users.tokens.clear();
        }
        Dialog dialog = openCodeDialog(preferences);
        waitUntil("the failure", () -> !dialog.isShowing());
        // Two requests, the original and one retry, and the last of them was answered 401 too.
        assertEquals(2, server.requestsTo("/delete_account_token").size());
        assertEquals(401, server.lastRequest("/delete_account_token").status);
        assertEquals(main.getString(R.string.has_error_occurred), latestToast());
        assertTrue(server.users.sms.isEmpty());

        server.stop();
        click(view(preferences, R.id.deleteAccountTV));
        clickButton(latestDialog(), R.string.yes);
        Dialog offline = latestDialog();
        waitUntil("the network error", () -> !offline.isShowing());
        assertEquals(main.getString(R.string.no_server_connection_msg), latestToast());
        assertFalse(main.isFinishing());
    }
}
