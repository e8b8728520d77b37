/*
 * Lists the reasons for reporting a comment and posts a ComplaintEvent with the chosen reason.
 * getItems builds the visible labels and the values to send together, index for index. onClickItem
 * looks up the value to send by the clicked position. setData supplies the comment id and the
 * activity that go into the event.
 */
package quamelor.dialogs;

import android.support.v4.app.FragmentActivity;

import com.avast.android.dialogs.core.BaseDialogFragment;

import quamelor.R;
import quamelor.events.innerdata.ComplaintEvent;

public class ComplaintDialog extends BaseListDialog {

    /**
     * Parallel to the visible labels: row i sends itemsAliasToSend[i]. The array stays null until
     * getItems has run.
     */
    private String[] itemsAliasToSend;
    private String commentId;
    private FragmentActivity baseActivity;

    public void setData(String commentId, FragmentActivity baseActivity) {
        this.commentId = commentId;
        this.baseActivity = baseActivity;
    }

    @Override
    public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
        builder.setTitle(R.string.why_are_you_reporting);

        return super.build(builder);
    }

    @Override
    protected String[] getItems() {
        String[] items = {
                getCtx().getString(R.string.spam),
                getCtx().getString(R.string.violence),
                getCtx().getString(R.string.insulting_content),
                getCtx().getString(R.string.pornography),
                getCtx().getString(R.string.extremism),
                getCtx().getString(R.string.drug_propaganda)
        };

        // The order must match items exactly. For example, tapping the third row (position 2)
        // sends insulting_content_to_send. A new reason has to be added to both arrays at the same
        // index.
        itemsAliasToSend = new String[]{
                getCtx().getString(R.string.spam_to_send),
                getCtx().getString(R.string.violence_to_send),
                getCtx().getString(R.string.insulting_content_to_send),
                getCtx().getString(R.string.pornography_to_send),
                getCtx().getString(R.string.extremism_to_send),
                getCtx().getString(R.string.drug_propaganda_to_send)};

        return items;
    }

    @Override
    protected void onClickItem(int position) {
        // A position outside 0..5 would throw ArrayIndexOutOfBoundsException, because only six
        // values exist.
        getEventBus().post(new ComplaintEvent(itemsAliasToSend[position], commentId, baseActivity));
    }

    @Override
    public String getType() {
        return "COMPLAINT_DIALOG";
    }
}
