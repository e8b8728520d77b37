/*
 * Shows a two-item list for a post or comment. The first entry posts an
 * OpenFollowersForSendPostEvent for the post. The second asks the activity from setData to show
 * the deletion confirmation for the post and comment ids.
 */
package quamelor.dialogs;

import quamelor.R;
import quamelor.activities.DialogActivity;
import quamelor.events.innerdata.OpenFollowersForSendPostEvent;

public class DeletionSelectionDialog extends BaseListDialog
{
	private String commentId;
	private String postId;
	private DialogActivity baseActivity;

	public void setData(String commentId, DialogActivity activity, String postId){
		this.commentId = commentId;
		this.baseActivity = activity;
		this.postId = postId;
	}

	@Override
	protected String[] getItems()
	{
		final String[] itemsArray = new String[2];
		itemsArray[0] = getCtx().getString(R.string.send_in_message);
		itemsArray[1] = getCtx().getString(R.string.delete);
		return itemsArray;
	}

	@Override
	protected void onClickItem(final int which)
	{
		// Any index other than 0 leads to deletion, so the item order in getItems has to match
		// this branching.
		if (which == 0)
			getEventBus().post(new OpenFollowersForSendPostEvent(postId));
		else
			baseActivity.showCommentOrPostDeletionConfirmDialog(postId,commentId);
	}

	@Override
	public String getType()
	{
		return "DELETION_SELECTION_DIALOG";
	}
}
