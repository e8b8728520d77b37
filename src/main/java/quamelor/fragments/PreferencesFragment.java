/*
 * Builds a settings screen: setViews finds eight rows and a version label in the layout named by
 * getViewId, and setActions then gives each row it found a click handler. Each handler either
 * pushes another fragment through the host activity's openFragment with true, shows a dialog,
 * opens the guide, or opens a terms page in the browser. setActions reads the fields that setViews
 * fills, so it must run after setViews. The remaining overrides tell the host which action bar,
 * title and top-tab setting to use.
 */
package quamelor.fragments;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import quamelor.App;
import quamelor.Constants;
import quamelor.R;
import quamelor.dialogs.DeleteAccountDialog;
import quamelor.managers.AnalyticHelper;
import quamelor.utils.Utils;
import quamelor.utils.helpers.Debuger;

public class PreferencesFragment extends BaseMainScreenFragment {

    /**
     * These row views are filled by setViews. Any of them stays null when the layout lacks that
     * id, which is why setActions checks each one before use.
     */
    private TextView editProfileTV;
    private TextView termsOfUseTV;
    private TextView guideTV;
    private TextView reportErrorTV;
    private TextView changePasswordTV;
    private TextView deleteAccountTV;
    private TextView exit;
    private TextView notificationSettingsTV;

    // EVENTS

    @Override
    public void onResume() {
        super.onResume();

        // Tracks the screen on every resume, so coming back from a pushed child fragment is
        // reported again.
        AnalyticHelper.trackScreen("Экран настроек");
    }

    @Override
    protected int getViewId() {
        return R.layout.fragment_preferences;
    }

    @Override
    protected void setViews(View view) {
        editProfileTV = (TextView) view.findViewById(R.id.editProfileTV);
        termsOfUseTV = (TextView) view.findViewById(R.id.termsOfUseTV);
        guideTV = (TextView) view.findViewById(R.id.guideTV);
        reportErrorTV = (TextView) view.findViewById(R.id.reportErrorTV);
        deleteAccountTV = (TextView) view.findViewById(R.id.deleteAccountTV);
        changePasswordTV = (TextView) view.findViewById(R.id.changePasswordTV);
        exit = (TextView) view.findViewById(R.id.exit);
        notificationSettingsTV = (TextView) view.findViewById(R.id.notificationSettingsTV);

        // Unlike the rows, the version label is not null-checked, so setText throws if the layout
        // has no view with this id.
        TextView version = (TextView) view.findViewById(R.id.version);
        version.setText("v1.9.55");
    }

    @Override
    protected void setActions() {
        // A row gets a listener only when it was found. A missing row is silently left without any
        // action.
        if (exit != null) {
            exit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The exit confirmation is requested from the activity's dialog manager by
                    // key, with null as its argument.
                    getBaseActivity().getDialogManager().showDialog("EXIT_DIALOG", null);
                }
            });
        }

        if (termsOfUseTV != null) {
            termsOfUseTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only an exact "ru" picks the Russian terms page. Any other value, null
                    // included, falls through to the English page.
                    if (TextUtils.equals(Utils.getLanguage(), "ru")) {
                        getBaseActivity().openBrowser("https://appmaker.example/eula_ru.html");

                    } else {
                        getBaseActivity().openBrowser("https://appmaker.example/eula_en.html");
                    }
                }
            });
        }

        if (editProfileTV != null) {
            editProfileTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the user returned by App.get().getCurrentUser(). The cast assumes
                    // newInstance returns an EditProfileFragment.
                    EditProfileFragment fragment = (EditProfileFragment) EditProfileFragment.newInstance(App.get().getCurrentUser());
                    getBaseActivity().openFragment(fragment, true);
                }
            });
        }

        if (reportErrorTV != null) {
            reportErrorTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SendErrorFragment fragment = new SendErrorFragment();
                    getBaseActivity().openFragment(fragment, true);
                }
            });
        }

        if (deleteAccountTV != null) {
            deleteAccountTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike the other rows, this dialog is shown on the activity's support
                    // fragment manager, wrapped by Debuger, rather than through the base activity.
                    DeleteAccountDialog fragment = new DeleteAccountDialog();
                    fragment.show(Debuger.wrap(getActivity().getSupportFragmentManager()));
                }
            });
        }

        if (guideTV != null) {
            guideTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getBaseActivity().openGuide();
                }
            });
        }

        if (changePasswordTV != null) {
            changePasswordTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChangePasswordFragment fragment = new ChangePasswordFragment();
                    getBaseActivity().openFragment(fragment, true);
                }
            });
        }

        if (notificationSettingsTV != null) {
            notificationSettingsTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NotificationsSettingsFragment fragment = new NotificationsSettingsFragment();
                    getBaseActivity().openFragment(fragment, true);
                }
            });
        }
    }

    @Override
    public int getActionBarType() {
        return Constants.UI.ActionBarType.ACTION_BAR_WITH_EXIT;
    }

    @Override
    public String getActivityTitle() {
        // getString needs the fragment to be attached to a context, so a detached fragment returns
        // null instead of throwing.
        if (!isAdded()) {
            return null;
        }

        return getString(R.string.action_settings);
    }

    @Override
    public boolean isTopTabsNeeded() {
        // This screen shows no top tabs.
        return false;
    }
}
