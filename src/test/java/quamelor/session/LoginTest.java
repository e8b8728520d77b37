/*
 * Drives the start screen's login form against the in-process backend. A seeded user first submits
 * a wrong password, which must show the unauthorized toast and leave no api key. Then the right
 * password must finish the login activity, open the main screen and make the seeded user the app's
 * current user.
 */
package quamelor.session;

import android.support.v4.app.FragmentActivity;

import org.junit.Test;

import quamelor.App;
import quamelor.AppTest;
import quamelor.R;
import quamelor.activities.MainActivity;
import quamelor.fragments.LoginFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Log in with nick and password from the start screen. */
public class LoginTest extends AppTest {

    @Test
    public void logInOpensMainAndWrongPasswordShowsServerError() throws Exception {
        server.users.add("anna", "+79990000001", "secret1");
        FragmentActivity login = (FragmentActivity) start();
        click(view(login, R.id.loginTV));
        LoginFragment fragment = (LoginFragment) currentFragment(login);
        // The nick is typed with a leading @, yet the server is expected below to receive plain
        // "anna", so the @ must not reach the request.
        type(view(fragment, R.id.usernameET), "@anna");
        type(view(fragment, R.id.codeET), "wrong1");
        click(view(fragment, R.id.loginBtn));
        waitUntil("the server's refusal", () -> login.getString(R.string.unauthorized_msg).equals(latestToast()));
        assertTrue(App.get().getUserApiKey() == null || App.get().getUserApiKey().isEmpty());

        type(view(fragment, R.id.codeET), "secret1");
        click(view(fragment, R.id.loginBtn));
        waitUntil("the login", login::isFinishing);
        next(MainActivity.class);
        assertEquals("anna", server.lastRequest("/login.json").params.get("nick"));
        assertEquals(server.users.byNick("anna").id, App.get().getCurrentUser().getId());
    }
}
