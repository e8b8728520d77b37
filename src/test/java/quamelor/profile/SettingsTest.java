/*
 * Walks from the own profile's settings to the per-type notification settings and to the error
 * report form. Rows of the settings ListView are found by their visible title, so the tests do not
 * depend on row order. Each setting change is checked against the server user's settings map, and
 * the empty and filled report submissions are checked by their toasts.
 */
package quamelor.profile;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;

import quamelor.AppTest;
import quamelor.R;
import quamelor.activities.MainActivity;
import quamelor.backend.Users;
import quamelor.fragments.NotificationsSettingsFragment;
import quamelor.fragments.PreferencesFragment;
import quamelor.fragments.SendErrorFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Notification settings and error report, from the own profile's settings. */
public class SettingsTest extends AppTest {

    /** The row of the list whose title is the given text, scrolled into view. */
    private static View row(ListView list, String title) {
        // Scans adapter items rather than child views, because a ListView only has children for
        // visible rows; after selecting the match and idling, the child index is its position
        // minus the first visible position. Returns null when no title matches, which waitUntil
        // treats as not yet loaded.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((quamelor.models.NotificationSettingSection) list.getAdapter().getItem(i)).getNotificationName())) {
                list.setSelection(i);
                idle();
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        return null;
    }

    @Test
    public void notificationSettingsPerType() throws Exception {
        MainActivity main = startSignedIn("anna");
        Users.User anna = server.users.byNick("anna");
        synchronized (server) {
            // post_like starts out off on the server, so the Likes row must show its off check
            // mark.
            anna.settings.put("post_like", "off");
        }
        click(view(openPreferences(main), R.id.notificationSettingsTV));
        NotificationsSettingsFragment settings = (NotificationsSettingsFragment) currentFragment(main);
        ListView list = view(settings, R.id.listView);
        waitUntil("the settings", () -> row(list, "Лайки") != null);
        assertEquals("✓", ((android.widget.TextView) row(list, "Лайки").findViewById(R.id.offCheckMarkTV)).getText().toString());
        // The new-followers row offers no followed-only option, so that layout is gone.
        assertEquals(View.GONE, row(list, "Новые подписчики").findViewById(R.id.fromThoseToWhomSignedLL).getVisibility());

        // Choosing followed-only for comments must set post_comment to followed and leave the
        // other types as they were.
        click(row(list, "Комментарии").findViewById(R.id.fromThoseToWhomSignedLL));
        waitUntil("the new setting shown", () -> "✓".equals(((android.widget.TextView) row(list, "Комментарии")
                .findViewById(R.id.fromThoseToWhomSignedCheckMarkTV)).getText().toString()));
        synchronized (server) {
            assertEquals("followed", anna.settings.get("post_comment"));
            assertEquals("off", anna.settings.get("post_like"));
            assertEquals("on", anna.settings.get("chat_message"));
        }
        // The all option's mark is cleared, so only one option per row is checked.
        assertEquals("", ((android.widget.TextView) row(list, "Комментарии").findViewById(R.id.allCheckMarkTV)).getText().toString());
    }

    @Test
    public void sendErrorReport() throws Exception {
        MainActivity main = startSignedIn("anna");
        click(view(openPreferences(main), R.id.reportErrorTV));
        SendErrorFragment report = (SendErrorFragment) currentFragment(main);
        click(view(main, R.id.toolBarSaveTV));
        // An empty report is refused with a toast and the form stays open.
        waitUntil("the empty report refused", () -> "Введите корректные данные".equals(latestToast()));
        assertTrue(currentFragment(main) == report);
        type(view(report, R.id.sendErrorET), "The feed does not scroll");
        click(view(main, R.id.toolBarSaveTV));
        waitUntil("the report confirmed", () -> "Сообщение отправлено".equals(latestToast()));
        waitUntil("back to the settings", () -> currentFragment(main) instanceof PreferencesFragment);
    }
}
