/*
 * Asks the user to confirm resetting a video. The positive button posts a
 * PublicationFragmentExitEvent carrying the fragment from setData and cancels the dialog. The
 * negative button only cancels it.
 */
package quamelor.dialogs;

import android.view.View;

import com.avast.android.dialogs.core.BaseDialogFragment;

import quamelor.R;
import quamelor.events.innerdata.PublicationFragmentExitEvent;
import quamelor.fragments.BaseMainScreenFragment;

public class PublicationFragmentExitConfirmDialog extends BaseDialog
{
	private BaseMainScreenFragment fragment;
	
	
	public void setData(final BaseMainScreenFragment fragment)
	{
		this.fragment = fragment;
	}
	
	
	@Override
	public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder)
	{
		builder.setTitle(R.string.attention);
		builder.setMessage(R.string.confirm_video_reset);
		builder.setPositiveButton(R.string.reset, new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// The fragment goes into the event as stored, so if setData was not called the
				// event carries null.
				getEventBus().post(new PublicationFragmentExitEvent(fragment));
				cancel();
			}
		});
		builder.setNegativeButton(R.string.cancel, new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				cancel();
			}
		});
		return builder;
	}

	@Override
	public String getType()
	{
		return "PUBLICATION_FRAGMENT_EXIT_DIALOG";
	}
}
