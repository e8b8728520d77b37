/*
 * Exercises the settings screen opened from a signed-in main activity: logout, password change,
 * account deletion by SMS code, the terms link and the guide pager. Each test checks both the
 * app's state (App, SharedPreferencesManager, ChatService) and what the backend recorded, so the
 * screen flow and its server effect are verified together.
 */
package quamelor.session;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import quamelor.App;
import quamelor.AppTest;
import quamelor.R;
import quamelor.activities.GuideActivity;
import quamelor.activities.LoginActivity;
import quamelor.activities.MainActivity;
import quamelor.fragments.ChangePasswordFragment;
import quamelor.fragments.GuideFragment;
import quamelor.fragments.PreferencesFragment;
import quamelor.fragments.StartLoginFragment;
import quamelor.managers.SharedPreferencesManager;
import quamelor.services.ChatService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings reached from the own profile. */
public class PreferencesTest extends AppTest {

    @Test
    public void exitClearsSessionStopsChatAndReturnsToStart() throws Exception {
        MainActivity main = startSignedIn("anna");
        // The chat service has to be running before exit so the test can check that logout stops
        // it, through both ChatService's flag and the shadow's stopped-by-self state.
        runChatService();
        PreferencesFragment preferences = openPreferences(main);
        click(view(preferences, R.id.exit));
        // Exit goes through a confirmation dialog, and its exit button is what starts the logout.
        clickButton(latestDialog(), R.string.exit);
        waitUntil("the logout", main::isFinishing);
        assertNull(App.get().getUserApiKey());
        assertNull(App.get().getCurrentUser());
        // The stored key is checked apart from the in-memory one held by App.
        assertNull(SharedPreferencesManager.getCurrentUserApiKey(main));
        assertTrue(ChatService.isStopped());
        waitUntil("the chat service to stop itself", () -> shadowOf(chatService).isStoppedBySelf());
        LoginActivity login = next(LoginActivity.class);
        assertTrue(currentFragment(login) instanceof StartLoginFragment);
    }

    @Test
    public void changePasswordAfterAWrongOldOne() throws Exception {
        MainActivity main = startSignedIn("anna");
        click(view(openPreferences(main), R.id.changePasswordTV));
        ChangePasswordFragment fragment = (ChangePasswordFragment) currentFragment(main);
        // secret9 differs from secret1, the password accepted below, so the server refuses and the
        // form stays open for a second try.
        type(view(fragment, R.id.oldPasswordET), "secret9");
        type(view(fragment, R.id.newPasswordET), "better2");
        type(view(fragment, R.id.newPasswordAgainET), "better2");
        click(view(fragment, R.id.changePasswordBtn));
        waitUntil("the server's refusal", () -> main.getString(R.string.wrong_password).equals(latestToast()));
        type(view(fragment, R.id.oldPasswordET), "secret1");
        // Only the old password and the repeat are retyped, so the new-password field is relied on
        // to keep better2 after the refusal.
        type(view(fragment, R.id.newPasswordAgainET), "better2");
        click(view(fragment, R.id.changePasswordBtn));
        waitUntil("the change", () -> main.getString(R.string.password_changed).equals(latestToast()));
        assertEquals("better2", server.users.byNick("anna").password);
    }

    @Test
    public void deleteAccountByCode() throws Exception {
        MainActivity main = startSignedIn("anna");
        click(view(openPreferences(main), R.id.deleteAccountTV));
        clickButton(latestDialog(), R.string.yes);
        // The code dialog is ready once the server has issued an SMS code and the dialog's content
        // view is visible.
        waitUntil("the SMS code", () -> server.users.lastSmsCode() != null
                && latestDialog().findViewById(R.id.dialogContent).getVisibility() == android.view.View.VISIBLE);
        Dialog codeDialog = latestDialog();
        TextView delete = codeDialog.findViewById(R.id.deleteTV);
        // a wrong code: the server's refusal keeps the dialog open for another try
        String code = server.users.lastSmsCode();
        // Builds a wrong code of the same shape by adding 1 modulo 10000 and zero-padding to four
        // digits: 0420 gives 0421, and 9999 gives 0000.
        type(codeDialog.findViewById(R.id.deleteConfirmET), String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
        click(delete);
        waitUntil("the refusal", () -> main.getString(R.string.has_error_occurred).equals(latestToast()));
        assertTrue(codeDialog.isShowing());
        assertTrue(delete.isEnabled());
        assertTrue(server.users.deleted.isEmpty());
        type(codeDialog.findViewById(R.id.deleteConfirmET), code);
        click(delete);
        waitUntil("the deletion", main::isFinishing);
        // This is the only deletion in the test, so the first entry is the removed user.
        assertEquals("anna", server.users.deleted.get(0).nick);
        assertNull(App.get().getUserApiKey());
        assertEquals(main.getString(R.string.your_account_has_been_deleted), latestToast());
        next(LoginActivity.class);
    }

    @Test
    public void guideTourAndTermsLink() throws Exception {
        MainActivity main = startSignedIn("anna");
        PreferencesFragment preferences = openPreferences(main);
        click(view(preferences, R.id.termsOfUseTV));
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The terms link starts an external ACTION_VIEW intent, and only the prefix of its URL is
        // checked.
        assertTrue(browser.getDataString().startsWith("https://appmaker.example/eula_"));

        click(view(preferences, R.id.guideTV));
        GuideActivity guide = next(GuideActivity.class);
        GuideFragment fragment = (GuideFragment) currentFragment(guide);
        ViewPager pager = view(fragment, R.id.pager);
        LinearLayout dots = view(fragment, R.id.controlL);
        // There is one dot per guide page. The last page's text is absent until its dot is
        // clicked, which moves the pager to index 2.
        assertEquals(3, dots.getChildCount());
        String lastPage = guide.getString(R.string.create_and_watch_tape_of_friends_in_past_24_hours_geotagged);
        assertFalse(texts(pager).contains(lastPage));
        click(dots.getChildAt(2));
        assertEquals(2, pager.getCurrentItem());
        assertTrue(texts(pager).contains(lastPage));
    }
}
