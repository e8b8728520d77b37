/*
 * Second step of deleting the account. When the view is created, it asks the server for a deletion
 * token while a spinner is shown, and reveals the form only once the token arrives; without a
 * token it closes. The user types a numeric code, and Delete is enabled only when the code has
 * exactly four characters. Delete sends the token and the code. On success the dialog clears the
 * stored key and user, logs out of VK, stops ChatService and restarts at LoginActivity as a new
 * task.
 */
package quamelor.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avast.android.dialogs.core.BaseDialogFragment;
import com.vk.sdk.VKSdk;

import quamelor.App;
import quamelor.R;
import quamelor.activities.LoginActivity;
import quamelor.managers.SharedPreferencesManager;
import quamelor.models.CommonResult;
import quamelor.models.apimodels.DeleteAccountToken;
import quamelor.models.apimodels.Peer;
import quamelor.models.request.account.DeleteAccountCodeRequest;
import quamelor.models.request.account.DeleteAccountRequest;
import quamelor.services.ChatService;
import quamelor.utils.helpers.AlertHelper;
import quamelor.utils.helpers.KeyboardHelper;
import quamelor.utils.helpers.ServerHelper;
import quamelor.utils.helpers.ViewHelper;
import quamelor.utils.server.ResponseCallback;
import quamelor.views.SimpleTextWatcher;

public class DeleteAccountEnterCodeDialog extends BaseDialog {

    private EditText deleteConfirmET;
    private TextView attentionTV;
    private TextView cancelTV;
    private TextView deleteTV;
    private ContentLoadingProgressBar contentProgressBar;
    private LinearLayout dialogContent;
    /**
     * Filled in by the DeleteAccountCodeRequest callback and sent with the code in
     * DeleteAccountRequest. It is null until that request succeeds.
     */
    private String token;

    @Override
    public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
        View view = builder.getLayoutInflater().inflate(R.layout.dialog_delete_account, null, false);

        contentProgressBar = (ContentLoadingProgressBar) view.findViewById(R.id.contentProgressBar);
        dialogContent = (LinearLayout) view.findViewById(R.id.dialogContent);
        cancelTV = (TextView) view.findViewById(R.id.cancelTV);
        deleteTV = (TextView) view.findViewById(R.id.deleteTV);
        deleteConfirmET = (EditText) view.findViewById(R.id.deleteConfirmET);
        attentionTV = (TextView) view.findViewById(R.id.attentionTV);

        // A current peer is required; a null peer would throw when its nick is read.
        Peer currentPeer = App.get().getCurrentPeer();
        attentionTV.setText("@" + App.get().getString(R.string.delete_account_confirm_alert, currentPeer.getNick()));

        ViewHelper.setTextChangedListener(deleteConfirmET, new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateDeleteButton();
            }
        });

        deleteConfirmET.setHint(R.string.code);
        deleteConfirmET.setInputType(InputType.TYPE_CLASS_NUMBER);

        // The field starts empty, so this first call leaves Delete disabled.
        updateDeleteButton();

        cancelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardHelper.hideKeyboard(deleteConfirmET);
                // dismiss() is used instead of cancel(), so no DialogUIEvent is posted and
                // onCancel does not run.
                dismiss();
            }
        });

        deleteTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete is disabled while the request is in flight, so repeated taps do not send
                // it again; onFinished enables it again.
                deleteTV.setEnabled(false);
                String code = deleteConfirmET.getText().toString();

                ServerHelper.send(new DeleteAccountRequest(token, code), new ResponseCallback<CommonResult>(true) {
                    @Override
                    public void onSuccess(CommonResult response) {
                        // The activity is read before dismiss(), because the steps below still
                        // need it after the fragment starts being removed.
                        FragmentActivity activity = getActivity();

                        KeyboardHelper.hideKeyboard(deleteConfirmET);
                        dismiss();

                        // The API key, the saved user and the in-memory user are cleared before
                        // the app moves to the login screen, so no session of the deleted account
                        // remains.
                        App.get().setUserApiKey(null);
                        SharedPreferencesManager.clearCurrentUser(activity);
                        App.get().setCurrentUser(null);

                        VKSdk.logout();
                        ChatService.stop();

                        final Intent intent = new Intent(activity, LoginActivity.class);
                        // NEW_TASK with CLEAR_TASK removes every activity in the task and starts
                        // LoginActivity as its only activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        activity.startActivity(intent);
                        activity.finish();
                        AlertHelper.toast(R.string.your_account_has_been_deleted);
                    }

                    @Override
                    public void onFinished() {
                        // Enables Delete again when the request finishes, so the user can try
                        // another code after a failed attempt.
                        deleteTV.setEnabled(true);
                    }
                });
            }
        });

        builder.setView(view);
        return builder;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // build has already assigned these views. INVISIBLE hides the form but keeps its space
        // while the spinner runs.
        contentProgressBar.show();
        dialogContent.setVisibility(View.INVISIBLE);

        ServerHelper.send(new DeleteAccountCodeRequest(), new ResponseCallback<DeleteAccountToken>(true) {
            @Override
            public void onSuccess(DeleteAccountToken response) {
                token = response.getToken();

                contentProgressBar.hide();
                dialogContent.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFinished() {
                // The token is still empty if the request failed or returned no token. The dialog
                // then closes, so a code can never be sent without a token.
                if (TextUtils.isEmpty(token)) {
                    dismiss();
                }
            }
        });
    }

    private void updateDeleteButton() {
        // The length must be exactly four: "123" leaves Delete disabled, "1234" enables it and
        // "12345" disables it again.
        boolean isCodeComplete = deleteConfirmET.getText().toString().length() == 4;
        deleteTV.setEnabled(isCodeComplete);
    }

    @Override
    public String getType() {
        // Used as the DialogUIEvent key and as the fragment tag in show.
        return "DELETE_ACCOUNT_2_DIALOG";
    }

    public void show(FragmentManager supportFragmentManager) {
        show(supportFragmentManager, getType());
    }
}
