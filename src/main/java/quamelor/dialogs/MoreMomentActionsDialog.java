/*
 * Lists actions for a moment. Save is always shown, and complain is added only when the post is
 * not the current user's. Save posts a SaveVideoOrPhotoEvent with the url and activity. Complain
 * asks the context to show the complaint dialog for the post id.
 */
package quamelor.dialogs;

import quamelor.R;
import quamelor.activities.BaseActivity;
import quamelor.events.innerdata.SaveVideoOrPhotoEvent;

public class MoreMomentActionsDialog extends BaseListDialog
{
	private boolean isCurrentUserPost = false;
	private BaseActivity baseActivity;
	private String postId;
	private String url;

	public void setData(boolean isCurrent, BaseActivity activity, String postId, String url)
	{
		this.isCurrentUserPost = isCurrent;
		this.baseActivity = activity;
		this.postId = postId;
		this.url = url;
	}

	@Override
	protected String[] getItems()
	{
		final String[] itemsArray;

		if (isCurrentUserPost)
		{
			itemsArray = new String[1];
			itemsArray[0] = getCtx().getString(R.string.save_menu_item);
		}
		else
		{
			itemsArray = new String[2];
			itemsArray[0] = getCtx().getString(R.string.save_menu_item);
			itemsArray[1] = getCtx().getString(R.string.complain_menu_item);
		}

		return itemsArray;
	}

	@Override
	protected void onClickItem(final int which)
	{
		// Index 1 exists only in the two-item list, so the isCurrentUserPost check keeps this
		// branch in step with getItems. For the user's own post, only index 0 can be picked.
		if (which == 0)
		{
			getEventBus().post(new SaveVideoOrPhotoEvent(url, baseActivity));
		}
		else if (which == 1 && !isCurrentUserPost)
		{
			getCtx().showComplaintDialog(postId);
		}
	}

	@Override
	public String getType()
	{
		return "MOMENT_MORE_ACTIONS_DIALOG";
	}
}
