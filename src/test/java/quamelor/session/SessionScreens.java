package quamelor.session;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import quamelor.AppTest;
import quamelor.R;
import quamelor.activities.MainActivity;
import quamelor.fragments.PreferencesFragment;
import quamelor.fragments.ProfileFragment;

/** The way to the settings (profile tab, then the own profile's settings button) and dialog buttons. */
abstract class SessionScreens extends AppTest {

    protected PreferencesFragment openPreferences(MainActivity main) throws Exception {
        click(view(main, R.id.profileTabBtn));
        waitUntil("the own profile", () -> currentFragment(main) instanceof ProfileFragment
                && currentFragment(main).getView() != null
                && currentFragment(main).getView().findViewById(R.id.settingsButton) != null);
        click(view(currentFragment(main), R.id.settingsButton));
        waitUntil("the settings", () -> currentFragment(main) instanceof PreferencesFragment);
        return (PreferencesFragment) currentFragment(main);
    }

    /** Clicks the dialog's button with the text; the styled dialogs' buttons have no ids. */
    protected static void clickButton(Dialog dialog, int textId) {
        click(withText(dialog.getWindow().getDecorView(), dialog.getContext().getText(textId)));
    }

    private static View withText(View root, CharSequence text) {
        if (root instanceof TextView && text.toString().equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
