/*
 * Shows a join-room layout whose join and cancel views dismiss the dialog and then call the accept
 * or decline listener set through the chained setters. Both listeners must be set before either
 * view is tapped, because the click handlers call them without a null check. The fragment tag and
 * the type are both the class's simple name.
 */
package quamelor.dialogs;

import android.support.v4.app.FragmentManager;
import android.view.View;

import com.avast.android.dialogs.core.BaseDialogFragment;

import quamelor.R;

public class JoinBandDialog extends BaseDialog
{
	private boolean mAccepted = false;
	private View.OnClickListener mAcceptListener;
	private View.OnClickListener mDeclineListener;

	@Override
	public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder)
	{

		View root = builder.getLayoutInflater().inflate(R.layout.dialog_join_room, null, false);
		root.findViewById(R.id.joinBand).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(final View v)
			{
				dismiss();

				// The listener is called after dismiss and receives null as its view, so it cannot
				// rely on that argument.
				mAcceptListener.onClick(null);
			}
		});

		root.findViewById(R.id.cancelBand).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v)
			{
				dismiss();

				mDeclineListener.onClick(null);
			}
		});

		builder.setView(root);
		return builder;
	}

	public JoinBandDialog setAcceptRegListener(View.OnClickListener listener)
	{
		mAcceptListener = listener;
		return this;
	}

	public JoinBandDialog setDeclineRegListener(View.OnClickListener listener)
	{
		mDeclineListener = listener;
		return this;
	}


	public void show(final FragmentManager fm)
	{
		super.show(fm, this.getClass().getSimpleName());
	}

	@Override
	public String getType()
	{
		return this.getClass().getSimpleName();
	}
}
