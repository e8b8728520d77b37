/*
 * Shows the notice about deleting the account by email, with only a Cancel button that posts this
 * dialog's DialogUIEvent through cancel().
 */
package quamelor.dialogs;

import android.view.View;

import com.avast.android.dialogs.core.BaseDialogFragment;

import quamelor.R;

public class DeleteAccountByEmailDialog extends BaseDialog {

    @Override
    public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
        builder.setTitle(R.string.attention);

        builder.setMessage(R.string.delete_account_by_email_text);

        builder.setNegativeButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        return builder;
    }

    @Override
    public String getType() {
        // This string is the same as ConfirmDeleteBandDialog's type, so both dialogs share the
        // same DialogUIEvent key.
        return "DELETE_ACCOUNT_BY_EMAIL_DIALOG";
    }
}
