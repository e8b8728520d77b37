/*
 * Asks the user to confirm leaving. The positive button posts an ExitEvent carrying the context on
 * the event bus and then cancels the dialog. The negative button only cancels it.
 */
package quamelor.dialogs;

import android.view.View;

import com.avast.android.dialogs.core.BaseDialogFragment;

import quamelor.R;
import quamelor.events.innerdata.ExitEvent;

public class ExitConfirmDialog extends BaseDialog
{
	@Override
	public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder)
	{
		builder.setTitle(R.string.attention);
		builder.setMessage(R.string.are_you_sure);
		builder.setPositiveButton(R.string.exit, new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				getEventBus().post(new ExitEvent(getCtx()));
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
		return "EXIT_DIALOG";
	}
}
