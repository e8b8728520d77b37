/*
 * Shows a progress layout with a loading message, optionally cancelable, and interrupts the thread
 * given through setData when the user cancels. setData must run before build for the cancelable
 * flag to take effect, since build applies it with setCancelable.
 */
package quamelor.dialogs;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.avast.android.dialogs.core.BaseDialogFragment;

import quamelor.R;
import quamelor.utils.helpers.Log;

public class LoadingDialog extends BaseDialog
{
	private boolean isCancelable = false;
	private Thread threadToAbort = null;

	public void setData(final boolean isCancelable, final Thread thread)
	{
		this.isCancelable = isCancelable;
		this.threadToAbort = thread;
	}

	@Override
	protected BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder)
	{
		final View screen = builder.getLayoutInflater().inflate(R.layout.sdl_progress, null, false);
		TextView tvMessage = (TextView) screen.findViewById(R.id.sdl_message);
		tvMessage.setText(getString(R.string.loading_text));
		builder.setView(screen);
		setCancelable(isCancelable);

		return builder;
	}

	@Override
	public String getType()
	{
		return "LOADING_DIALOG";
	}

	@Override
	public void onCancel(final DialogInterface dialog)
	{
		super.onCancel(dialog);

		if (threadToAbort != null)
		{
			try
			{
				// interrupt only sets the thread's interrupt flag. The thread stops only if it
				// checks that flag or is blocked in an interruptible call. Any exception here is
				// logged, not rethrown.
				threadToAbort.interrupt();
			}
			catch (Exception e)
			{
				Log.e("quamelorError","LoadingDialog interrupt", e);
			}
		}
	}
}
