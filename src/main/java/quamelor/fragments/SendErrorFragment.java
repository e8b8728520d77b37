/*
 * Lets the user type an error report and send it to the server. setViews focuses the text field
 * and opens the keyboard. Tapping done in the action bar posts a SendErrorEvent that carries this
 * fragment. onEventAsync receives it off the UI thread and shows a loading dialog around a
 * blocking network send. On success it hops back to the UI thread to confirm, hide the keyboard
 * and leave the screen.
 */
package quamelor.fragments;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import quamelor.Constants;
import quamelor.R;
import quamelor.activities.BaseActivity;
import quamelor.events.serverdata.SendErrorEvent;
import quamelor.events.ui.DialogUIEvent;
import quamelor.managers.AnalyticHelper;
import quamelor.utils.helpers.AlertHelper;
import quamelor.utils.helpers.KeyboardHelper;
import quamelor.utils.helpers.ViewHelper;

public class SendErrorFragment extends BaseMainScreenFragment {

    private EditText sendErrorET;

    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen to analytics under a fixed name each time it resumes.
        AnalyticHelper.trackScreen("\u042d\u043a\u0440\u0430\u043d \u0441\u043e\u043e\u0431\u0449\u0438\u0442\u044c \u043e\u0431 \u043e\u0448\u0438\u0431\u043a\u0435");
    }

    @Override
    protected int getViewId() {
        return R.layout.fragment_send_error;
    }

    @Override
    protected void setViews(View view) {
        sendErrorET = (EditText) view.findViewById(R.id.sendErrorET);
        sendErrorET.requestFocus();
        KeyboardHelper.showKeyboard(sendErrorET);
    }

    @Override
    protected void setActions() {

    }

    @Override
    public void onClickDoneInActionBar() {
        // The event carries this instance so that onEventAsync can ignore events posted by other
        // fragments.
        getEventBus().post(new SendErrorEvent(this));
    }

    @Override
    public boolean isAdjustResizeWindowMode() {
        return false;
    }

    @Override
    public int getActionBarType() {
        return Constants.UI.ActionBarType.TRANSPARENT_ACTION_BAR_WITH_EXIT_AND_DONE;
    }

    @Override
    public String getActivityTitle() {
        return null;
    }

    @Override
    public boolean isTopTabsNeeded() {
        return false;
    }

    // Runs on a background thread; UI updates go through ViewHelper.runOnUiThread
    public void onEventAsync(SendErrorEvent event) {

        // Acts only on its own event, and only once setViews has bound the field. Empty text shows
        // a toast and sends nothing.
        if (event.getBaseFragment() == this && sendErrorET != null) {
            String error = sendErrorET.getText().toString();
            if (TextUtils.isEmpty(error)) {
                AlertHelper.toast(R.string.enter_correct_data);
            } else {
                getBaseActivity().showOrHideDialog(new DialogUIEvent("LOADING_DIALOG", true));
                // Blocks this background thread until the send returns, while the loading dialog
                // stays shown.
                boolean success = BaseActivity.getAppNetworkManager().sendError(error);
                if (success) {
                    ViewHelper.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertHelper.toast(R.string.your_message_was_sent_successfully);
                            KeyboardHelper.hideKeyboard(getBaseActivity());
                            getBaseActivity().onBackPressed();
                        }
                    });
                }
                // Runs whether or not the send succeeded, so a failed send hides the dialog and
                // leaves the user on this screen with the typed text kept.
                getBaseActivity().showOrHideDialog(new DialogUIEvent("LOADING_DIALOG", false));
            }
        }

    }
}
