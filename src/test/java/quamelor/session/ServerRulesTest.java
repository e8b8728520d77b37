package quamelor.session;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;

import quamelor.App;
import quamelor.AppTest;
import quamelor.R;
import quamelor.activities.MainActivity;
import quamelor.backend.BackendServer;
import quamelor.fragments.PreferencesFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The network rules the session jobs rest on, seen through account deletion (S8), whose requests
 * go through ServerHelper: how a Request puts its values into the query of a POST, and how
 * ServerHelper's statuses (error answer, 401, no network) reach the dialogs.
 */
public class ServerRulesTest extends AppTest {

    /** Opens the code dialog from the settings and waits for its request's outcome. */
    private Dialog openCodeDialog(PreferencesFragment preferences) throws Exception {
        int before = server.requestsTo("/delete_account_token").size();
        click(view(preferences, R.id.deleteAccountTV));
        clickButton(latestDialog(), R.string.yes);
        Dialog dialog = latestDialog();
        waitUntil("the token request", () -> server.requestsTo("/delete_account_token").size() > before);
        return dialog;
    }

    @Test
    public void deleteRequestsCarryValuesInTheQueryAndAnErrorAnswerKeepsTheDialog() throws Exception {
        MainActivity main = startSignedIn("anna");
        String key = App.get().getUserApiKey();
        Dialog dialog = openCodeDialog(openPreferences(main));
        waitUntil("the code form", () -> dialog.findViewById(R.id.dialogContent).isShown());
        BackendServer.Request tokenRequest = server.lastRequest("/delete_account_token");
        assertEquals("POST", tokenRequest.method);
        assertEquals("api_key=" + key, tokenRequest.query);

        String code = server.users.lastSmsCode();
        String wrong = String.format("%04d", (Integer.parseInt(code) + 1) % 10000);
        TextView delete = dialog.findViewById(R.id.deleteTV);
        type(dialog.findViewById(R.id.deleteConfirmET), wrong);
        click(delete);
        waitUntil("the refusal", () -> main.getString(R.string.has_error_occurred).equals(latestToast()));
        assertTrue(dialog.isShowing());
        assertTrue(delete.isEnabled());
        assertTrue(server.users.deleted.isEmpty());

        type(dialog.findViewById(R.id.deleteConfirmET), code);
        click(delete);
        waitUntil("the deletion", main::isFinishing);
        BackendServer.Request refused = server.requestsTo("/delete_account").get(0);
        String token = server.lastRequest("/delete_account").params.get("delete_account_token");
        assertEquals("POST", refused.method);
        assertEquals(422, refused.status);
        assertEquals("delete_account_token=" + token + "&code=" + wrong + "&api_key=" + key, refused.query);
        assertNull(refused.json);
        assertEquals(3, refused.params.size());
    }

    @Test
    public void unauthorizedIsRetriedOnceAndNoNetworkIsToldApart() throws Exception {
        MainActivity main = startSignedIn("anna");
        PreferencesFragment preferences = openPreferences(main);
        synchronized (server) {
            server.users.tokens.clear();
        }
        Dialog dialog = openCodeDialog(preferences);
        waitUntil("the failure", () -> !dialog.isShowing());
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
