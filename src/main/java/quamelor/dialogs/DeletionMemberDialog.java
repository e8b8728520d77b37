/*
 * Offers a one-item list whose only entry, delete, asks the activity given to setData to remove
 * the stored member from the stored band. setData must run before a click, because onClickItem
 * uses the activity without a null check.
 */
package quamelor.dialogs;

import quamelor.R;
import quamelor.activities.DialogActivity;

public class DeletionMemberDialog extends BaseListDialog
{
	private String bandId;
	private DialogActivity baseActivity;
	private String memberId;

	public void setData(DialogActivity activity,String bandId,String userId){
		baseActivity = activity;
		this.bandId = bandId;
		this.memberId = userId;
	}

	@Override
	protected String[] getItems()
	{
		final String[] itemsArray = new String[1];
		itemsArray[0] = getCtx().getString(R.string.delete);
		return itemsArray;
	}

	@Override
	protected void onClickItem(final int which)
	{
		if (which == 0){
			baseActivity.deleteBandMember(bandId,memberId);
		}
	}

	@Override
	public String getType()
	{
		return "DELETION_MEMBER_DIALOG";
	}
}
