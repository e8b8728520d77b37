/*
 * First step of deleting the account: a yes/no question. Yes opens DeleteAccountEnterCodeDialog
 * and then cancels this dialog; No only cancels it.
 */
package quamelor.dialogs;

import android.support.v4.app.FragmentManager;
import android.view.View;

import com.avast.android.dialogs.core.BaseDialogFragment;

import quamelor.R;
import quamelor.utils.helpers.Debuger;

public class DeleteAccountDialog extends BaseDialog {

    @Override
    public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
        builder.setTitle(R.string.attention);

        builder.setMessage(R.string.are_you_sure_you_want_to_continue);

        builder.setPositiveButton(R.string.yes, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code dialog is shown before cancel(), through the activity's support
                // fragment manager passed through Debuger.wrap. getActivity() must be non-null
                // when the button is clicked.
                new DeleteAccountEnterCodeDialog().show(Debuger.wrap(getActivity().getSupportFragmentManager()));

                // cancel() only posts this dialog's DialogUIEvent; the code dialog just shown is
                // separate and stays open.
                cancel();
            }
        });

        builder.setNegativeButton(R.string.no, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        return builder;
    }

    @Override
    public String getType() {
        return "DELETE_ACCOUNT_DIALOG";
    }

    public void show(FragmentManager supportFragmentManager) {
        show(supportFragmentManager, getType());
    }
}
