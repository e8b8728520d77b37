/*
 * Shows the login screen: setViews binds the fields and focuses the username field with the
 * keyboard up, and setActions wires the buttons. The login button or the keyboard's send action
 * posts a LoginEvent to the event bus. onEventAsync handles that event: it checks the input, shows
 * a loading dialog, logs in through the network manager, posts the switch to MainActivity on the
 * main handler when the login succeeds, and hides the dialog. The registration and remind links
 * both open RegistrationFragment, the remind link with setData(true).
 */
package quamelor.fragments;

import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import quamelor.App;
import quamelor.Constants;
import quamelor.R;
import quamelor.activities.BaseActivity;
import quamelor.activities.MainActivity;
import quamelor.events.serverdata.LoginEvent;
import quamelor.events.ui.DialogUIEvent;
import quamelor.managers.AnalyticHelper;
import quamelor.utils.MainHandler;
import quamelor.utils.helpers.AlertHelper;
import quamelor.utils.helpers.KeyboardHelper;

/**
 * Фрагмент экрана для входа пользователей
 */
public class LoginFragment extends BaseMainScreenFragment {

    private EditText codeET, usernameET;
    private TextView loginBtn, remindBtn, titleTV, registrationTV;

    @Override
    protected int getViewId() {
        return R.layout.fragment_login;
    }

    @Override
    protected void setViews(View view) {

        usernameET = (EditText) view.findViewById(R.id.usernameET);
        codeET = (EditText) view.findViewById(R.id.codeET);
        remindBtn = (TextView) view.findViewById(R.id.remindBtn);
        loginBtn = (TextView) view.findViewById(R.id.loginBtn);
        titleTV = (TextView) view.findViewById(R.id.titleTV);
        registrationTV = (TextView) view.findViewById(R.id.registrationTV);

        titleTV.setTypeface(App.get().getMainActivityTitleFont());


        // Focus is requested before showing the keyboard so that the keyboard attaches to the
        // username field.
        usernameET.requestFocus();
        KeyboardHelper.showKeyboard(usernameET);

    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticHelper.trackScreen("Экран логина/пароля");
    }

    /**
     * The event carries this fragment so onEventAsync can ignore logins posted by other instances.
     */
    private void login() {
        getEventBus().post(new LoginEvent(this));
    }

    @Override
    protected void setActions() {

        if (loginBtn != null) {
            loginBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    login();
                }
            });
        }

        codeET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    login();
                }
                // Returns false, so the editor action also gets its default handling after login
                // is started.
                return false;
            }
        });

        if (registrationTV != null) {
            registrationTV.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    RegistrationFragment fragment = new RegistrationFragment();
                    getBaseActivity().openFragment(fragment, true);
                }
            });
        }

        if (remindBtn != null) {
            remindBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    RegistrationFragment fragment = new RegistrationFragment();
                    fragment.setData(true);
                    getBaseActivity().openFragment(fragment, true);
                }
            });
        }
        setValidateUsername(usernameET, true);
    }

    public void onEventAsync(LoginEvent event) {

        // Skips events from other fragments and events that arrive before setViews has bound the
        // fields.
        if (event.getBaseFragment() != this || usernameET == null || codeET == null) {
            return;
        }

        String user = usernameET.getText().toString();
        String password = codeET.getText().toString();
        // Only the first "@" is removed, so "@user" becomes "user" before validation and login.
        if (user.startsWith("@")) {
            user = user.replaceFirst("@","");
        }
        if (!isUsernameValid(user) || TextUtils.isEmpty(password)) {
            AlertHelper.toast(R.string.enter_correct_data);
            return;
        }

        // The dialog is shown before the blocking login call and hidden right after it. The hide
        // does not wait for the posted navigation to run.
        getBaseActivity().showOrHideDialog(new DialogUIEvent("LOADING_DIALOG", true));

        final boolean success = BaseActivity.getAppNetworkManager().login(user, password);

        MainHandler handler = new MainHandler();
        handler.post(new Runnable() {
            @Override
            public void run() {

                // A failed login changes nothing here apart from hiding the dialog.
                if (success) {
                    Intent intent = new Intent(getBaseActivity(), MainActivity.class);
                    getBaseActivity().startNextActivity(intent);
                    // Finishing this activity keeps the back button from returning to the login
                    // screen after a successful login.
                    getBaseActivity().finish();
                }
            }
        });

        getBaseActivity().showOrHideDialog(new DialogUIEvent("LOADING_DIALOG", false));

    }

    @Override
    public String getActivityTitle() {
        return null;
    }

    @Override
    public int getActionBarType() {
        return Constants.UI.ActionBarType.TRANSPARENT_ACTION_BAR_WITH_EXIT;
    }

    @Override
    public boolean isTopTabsNeeded() {
        return false;
    }
}
