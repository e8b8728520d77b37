/*
 * Change-password screen: it collects the old password and the new one typed twice, and submits
 * them from either the button or the keyboard's send action. Both triggers only post a
 * ChangePasswordEvent carrying this fragment, and the async handler does the work: it checks the
 * SMS resend delay, empty fields and whether the two new entries match, then calls the network
 * manager between showing and hiding a loading dialog. setViews must run before setActions,
 * because the editor listener is attached without a null check.
 */
package quamelor.fragments;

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
import quamelor.events.serverdata.ChangePasswordEvent;
import quamelor.events.ui.DialogUIEvent;
import quamelor.managers.AnalyticHelper;
import quamelor.utils.Utils;
import quamelor.utils.helpers.AlertHelper;
import quamelor.utils.helpers.KeyboardHelper;

public class ChangePasswordFragment extends BaseMainScreenFragment {

    private EditText oldPasswordET, newPasswordET, newPasswordAgainET;
    private TextView changePasswordBtn;



    @Override
    protected int getViewId() {
        return R.layout.fragment_change_password;
    }

    @Override
    protected void setViews(View fragmentRoot) {
        oldPasswordET = (EditText) fragmentRoot.findViewById(R.id.oldPasswordET);
        newPasswordET = (EditText) fragmentRoot.findViewById(R.id.newPasswordET);
        newPasswordAgainET = (EditText) fragmentRoot.findViewById(R.id.newPasswordAgainET);
        changePasswordBtn = (TextView) fragmentRoot.findViewById(R.id.changePasswordBtn);

        // Focus moves to the first field before the keyboard opens, so typing starts there.
        oldPasswordET.requestFocus();
        KeyboardHelper.showKeyboard(oldPasswordET);
    }


    @Override
    public void onResume() {
        super.onResume();
        AnalyticHelper.trackScreen("Экран смены пароля");
    }


    @Override
    protected void setActions() {
        if (changePasswordBtn != null) {
            changePasswordBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click only posts the event; validation and the blocking request happen
                    // in onEventAsync.
                    getEventBus().post(new ChangePasswordEvent(ChangePasswordFragment.this));
                }
            });
        }


        // the keyboard's send action submits the form as well
        newPasswordAgainET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the send action submits the form; any other IME action is ignored.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    getEventBus().post(new ChangePasswordEvent(ChangePasswordFragment.this));
                }
                // Returning false leaves the action unconsumed, so the editor's default handling
                // still runs after the event is posted.
                return false;
            }
        });
    }


    public void onEventAsync(ChangePasswordEvent event) {
        // The event names the fragment that posted it, so any other ChangePasswordFragment
        // receiving it on the bus ignores it.
        if (event.getBaseFragment() == this) {
            // The views are null until setViews has run; in that case the event is dropped without
            // feedback.
            if (newPasswordET == null || oldPasswordET == null || newPasswordAgainET == null || changePasswordBtn == null) {
                return;
            }

            long sendingSmsCodeLastTime = App.get().getSendingSmsCodeLastTime();
            long currentTime = Utils.getCurrentTime();
            // Requests made within SEND_NEW_SMS_CODE_DELAY of the last SMS code time stored in App
            // are refused with a toast; that stored time is only read here, never updated.
            if (currentTime - sendingSmsCodeLastTime < Constants.Data.SEND_NEW_SMS_CODE_DELAY) {
                AlertHelper.toast(R.string.send_sms_again_minute_later);
                return;
            }

            String newPass = newPasswordET.getText().toString();
            String oldPass = oldPasswordET.getText().toString();
            String newPassAgain = newPasswordAgainET.getText().toString();

            // Whitespace-only input counts as non-empty and passes this check.
            if (TextUtils.isEmpty(newPass) || TextUtils.isEmpty(newPassAgain) || TextUtils.isEmpty(oldPass)) {
                AlertHelper.toast(R.string.enter_correct_data);
                return;
            }

            // The match is exact and case-sensitive.
            if (!TextUtils.equals(newPassAgain, newPass)) {
                AlertHelper.toast(R.string.passwords_do_not_match);
                return;
            }

            // so far so good - send change  password request
            getBaseActivity().showOrHideDialog(new DialogUIEvent("LOADING_DIALOG", true));
            // The dialog is hidden only after changePassword returns, so the request blocks this
            // handler; its result is not examined here.
            BaseActivity.getAppNetworkManager().changePassword(oldPass, newPass);
            getBaseActivity().showOrHideDialog(new DialogUIEvent("LOADING_DIALOG", false));
        }
    }


    //------------------------------------ setting up actionBar ------------------------------------

    @Override
    public int getActionBarType() {
        return Constants.UI.ActionBarType.TRANSPARENT_ACTION_BAR_WITH_EXIT;
    }

    @Override
    public String getActivityTitle() {
        // getString needs an attached fragment, so a detached one reports a null title.
        return isAdded() ? getString(R.string.change_of_password) : null;
    }

    @Override
    public boolean isTopTabsNeeded() {
        return false;
    }




}
