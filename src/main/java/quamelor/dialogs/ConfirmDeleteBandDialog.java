/*
 * Shows a warning whose only button, Cancel, closes it through cancel(); it offers no confirming
 * action.
 */
package quamelor.dialogs;

import android.support.v4.app.FragmentManager;
import android.view.View;

import com.avast.android.dialogs.core.BaseDialogFragment;

import quamelor.R;

public class ConfirmDeleteBandDialog extends BaseDialog {

    @Override
    public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
        builder.setTitle(R.string.attention);

        builder.setMessage(R.string.delete_band_by_email_text);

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
        // This string is the same as DeleteAccountByEmailDialog's type, so both dialogs share one
        // fragment tag and one DialogUIEvent key.
        return "DELETE_ACCOUNT_BY_EMAIL_DIALOG";
    }

    /**
     * Uses getType() as the fragment tag.
     */
    public void show(FragmentManager supportFragmentManager) {
        show(supportFragmentManager, getType());
    }
}
