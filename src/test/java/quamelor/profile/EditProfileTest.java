/*
 * Exercises the own-profile editor: each test signs in as anna, opens EditProfileFragment from her
 * profile, changes fields and saves with the toolbar button, then checks the fake server's record
 * and the app's cached current user. Phone confirmation takes two steps: confirming reveals a code
 * row, and the code the server issued for that number is typed back. The last test walks through a
 * local validation failure, a server-side duplicate nick and a wrong SMS code, and proves that
 * none of them altered the server record.
 */
package quamelor.profile;

import android.widget.EditText;

import org.junit.Test;

import quamelor.AppTest;
import quamelor.R;
import quamelor.activities.MainActivity;
import quamelor.backend.Users;
import quamelor.fragments.EditProfileFragment;
import quamelor.fragments.ProfileFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Edit the own profile; confirm a phone by SMS code. */
public class EditProfileTest extends AppTest {

    private EditProfileFragment openEdit(MainActivity main) throws Exception {
        // The cast on the next line assumes the click has already replaced the main activity's
        // fragment with the editor.
        click(view(openOwnProfile(main), R.id.editButton));
        return (EditProfileFragment) currentFragment(main);
    }

    @Test
    public void editNickNameAndStatus() throws Exception {
        MainActivity main = startSignedIn("anna");
        Users.User anna = server.users.byNick("anna");
        EditProfileFragment edit = openEdit(main);
        type(view(edit, R.id.usernameET), "anna_k");
        type(view(edit, R.id.nameET), "Anna Karenina");
        type(view(edit, R.id.aboutMeET), "All happy families");
        click(view(main, R.id.toolBarSaveTV));
        // The return to ProfileFragment marks the save as done, so the server record is checked
        // only after it.
        waitUntil("saved and back", () -> currentFragment(main) instanceof ProfileFragment);
        synchronized (server) {
            assertEquals("anna_k", anna.nick);
            assertEquals("Anna Karenina", anna.fullName);
            assertEquals("All happy families", anna.status);
        }
        waitUntil("the profile shows the new data", () -> currentFragment(main).getView() != null
                && texts(currentFragment(main).getView()).contains("@anna_k"));
        // The app's cached user must carry the new nick too, not just the server.
        assertEquals("anna_k", quamelor.App.get().getCurrentUser().getNick());
    }

    @Test
    public void confirmPhoneByCode() throws Exception {
        MainActivity main = startSignedIn("anna");
        Users.User anna = server.users.byNick("anna");
        EditProfileFragment edit = openEdit(main);
        EditText phone = view(edit, R.id.phoneET);
        type(phone, "+79995554433");
        click(view(edit, R.id.confirmPhoneTV));
        waitUntil("the code row", () -> view(edit, R.id.codeLL).isShown());
        // The code is looked up on the fake server by the exact number typed above, so the two
        // strings must match.
        type(view(edit, R.id.codeET), server.users.lastSmsCode("+79995554433"));
        click(view(edit, R.id.sendCodeTV));
        waitUntil("confirmed", () -> "Телефон подтверждён".equals(latestToast()));
        synchronized (server) {
            assertEquals("+79995554433", anna.phone);
        }
        assertEquals("+79995554433", quamelor.App.get().getCurrentUser().getPhone());
        // A successful confirmation hides the code row again.
        assertTrue(!view(edit, R.id.codeLL).isShown());
    }

    @Test
    public void changeAvatar() throws Exception {
        MainActivity main = startSignedIn("anna");
        Users.User anna = server.users.byNick("anna");
        EditProfileFragment edit = openEdit(main);
        click(view(edit, R.id.profilePhotoIV));
        pickPicture(main);
        // The blur label over the photo disappears once the picked picture is applied, which
        // signals that saving may go ahead.
        waitUntil("the picked photo", () -> !view(edit, R.id.profilePhotoBlurTV).isShown());
        click(view(main, R.id.toolBarSaveTV));
        waitUntil("saved and back", () -> currentFragment(main) instanceof ProfileFragment);
        synchronized (server) {
            // The avatar is sent as a file part named image, and the cached user's avatar URL must
            // contain the id the server assigned.
            assertTrue(server.lastRequest("/upload_avatar").files.containsKey("image"));
            assertTrue(anna.avatarId != null);
            assertTrue(quamelor.App.get().getCurrentUser().getAvatarUrl().contains(anna.avatarId));
        }
    }

    @Test
    public void mistakesAreShownAndNothingChanges() throws Exception {
        MainActivity main = startSignedIn("anna");
        Users.User anna = server.users.byNick("anna");
        user("bob");
        EditProfileFragment edit = openEdit(main);
        // A trailing dot fails the local nick check, so no update request is sent for it.
        type(view(edit, R.id.usernameET), "anna.");
        click(view(main, R.id.toolBarSaveTV));
        waitUntil("the local check", () -> "Введите корректные данные".equals(latestToast()));
        // bob exists, so this nick reaches the server and is refused as taken while the editor
        // stays open.
        type(view(edit, R.id.usernameET), "bob");
        click(view(main, R.id.toolBarSaveTV));
        waitUntil("the server's error", () -> "Ник уже занят".equals(latestToast()));
        assertTrue(currentFragment(main) == edit);
        type(view(edit, R.id.phoneET), "+79995554433");
        click(view(edit, R.id.confirmPhoneTV));
        waitUntil("the code row", () -> view(edit, R.id.codeLL).isShown());
        type(view(edit, R.id.codeET), "wrong");
        click(view(edit, R.id.sendCodeTV));
        waitUntil("the wrong code", () -> "Неверный код".equals(latestToast()));
        synchronized (server) {
            assertEquals("anna", anna.nick);
            assertTrue(!"+79995554433".equals(anna.phone));
            // Exactly one update request reached the server, the duplicate nick; the malformed
            // nick never left the device.
            assertEquals(1, server.requestsTo("/api/users.json").size());
        }
    }
}
