/*
 * Asks the user for their password and, when a non-empty value is confirmed, hides the keyboard,
 * posts a DeleteAccountEvent with the context and the typed text on the event bus, then cancels
 * itself. An empty entry only shows a toast and leaves the dialog open. The negative button just
 * cancels.
 */
package quamelor.dialogs;

import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.avast.android.dialogs.core.BaseDialogFragment;

import quamelor.R;
import quamelor.events.serverdata.DeleteAccountEvent;
import quamelor.utils.helpers.AlertHelper;
import quamelor.utils.helpers.KeyboardHelper;

public class DeleteAccountEnterPasswordDialog extends BaseDialog {

    @Override
    public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
        builder.setTitle(R.string.enter_password);
        final View editTextView = LayoutInflater.from(getCtx()).inflate(R.layout.single_line_edit_text_item, null, false);
        final EditText textET = ((EditText) editTextView.findViewById(R.id.textET));
        textET.setHint(R.string.password);
        // The password variation is combined with the text class so the field masks what is typed.
        textET.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        builder.setView(editTextView);
        builder.setPositiveButton(R.string.delete, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (textET != null) {
                    final String text = textET.getText().toString();
                    if (TextUtils.isEmpty(text))
                        AlertHelper.toast(R.string.enter_correct_data);
                    else {
                        // The keyboard hide, event post and cancel run as one task on the UI
                        // thread. The text is read before this task is queued, so the event
                        // carries the value present at the click.
                        getCtx().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                KeyboardHelper.hideKeyboard(textET);
                                getEventBus().post(new DeleteAccountEvent(getCtx(), text));
                                cancel();
                            }
                        });
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });
        return builder;
    }

    @Override
    public String getType() {
        return "DELETE_ACCOUNT_2_DIALOG";
    }
}
