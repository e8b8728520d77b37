/*
 * Shows a confirmation dialog for deleting a band (a Room), with the delete button enabled only
 * while the input matches the localized word for delete in upper case. newInstance puts the room
 * into the fragment arguments and onCreate reads it back, so build depends on onCreate having run
 * first. Pressing delete sends a DeleteBandRequest to the server. On success it posts a
 * DeleteBandEvent with the room id, hides the keyboard and dismisses.
 */
package quamelor.dialogs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.avast.android.dialogs.core.BaseDialogFragment;

import quamelor.App;
import quamelor.R;
import quamelor.events.Bus;
import quamelor.events.innerdata.DeleteBandEvent;
import quamelor.models.CommonResult;
import quamelor.models.apimodels.Room;
import quamelor.models.request.band.DeleteBandRequest;
import quamelor.utils.helpers.KeyboardHelper;
import quamelor.utils.helpers.ServerHelper;
import quamelor.utils.helpers.ViewHelper;
import quamelor.utils.server.ResponseCallback;
import quamelor.views.SimpleTextWatcher;

public class DeleteBandDialog extends BaseDialog
{
	private TextView cancelTV;
	private TextView deleteTV;
	private EditText deleteConfirmET;
	private TextView attentionTV;
	/**
	 * Resolved once per instance from the application's strings. updateDeleteButton compares the
	 * input against it, ignoring case.
	 */
	private String confirmText = App.get().getString(R.string.delete).toUpperCase();

	private quamelor.models.apimodels.Room room;

	public static Fragment newInstance(final Room room)
	{
		Bundle args = new Bundle();

		ViewHelper.putExtra(args,"room", room);

		return newInstance(args);
	}
	private static Fragment newInstance(final Bundle args)
	{
		DeleteBandDialog fragment = new DeleteBandDialog();

		if (args != null)
		{
			// The arguments are copied into a new Bundle, so later changes to the caller's bundle
			// do not reach the fragment.
			fragment.setArguments(new Bundle(args));
		}

		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();

		room = (Room) ViewHelper.getExtra(args,"room", Room.class);
	}

	@Override
	public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder)
	{
		View root = builder.getLayoutInflater().inflate(R.layout.dialog_delete_room,null,false);
		cancelTV = (TextView)root.findViewById(R.id.cancelTV);
		deleteTV = (TextView)root.findViewById(R.id.deleteTV);
		deleteConfirmET = (EditText)root.findViewById(R.id.deleteConfirmET);
		attentionTV = (TextView)root.findViewById(R.id.attentionTV);

		 attentionTV.setText("@"+App.get().getString(R.string.delete_gang_confirm_alert,room.getNick()));

		ViewHelper.setTextChangedListener(deleteConfirmET, new SimpleTextWatcher()
		{
			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
			{
				updateDeleteButton();
			}
		});

		// The AllCaps filter upper-cases letters as they are typed, so the field shows the word in
		// the same form as confirmText.
		deleteConfirmET.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

		// Called once here so the button starts disabled while the field is still empty, before
		// any text change fires.
		updateDeleteButton();

		cancelTV.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				KeyboardHelper.hideKeyboard(deleteConfirmET);
				dismiss();
			}
		});

		deleteTV.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Disabled while the request is in flight so it cannot be sent twice. onFinished
				// turns it back on.
				deleteTV.setEnabled(false);

				final String bandId = room.getId();

				ServerHelper.send(new DeleteBandRequest(bandId),new ResponseCallback<CommonResult>(true)
				{
					@Override
					public void onSuccess(CommonResult response)
					{
						Bus.get().post(new DeleteBandEvent(bandId));
						KeyboardHelper.hideKeyboard(deleteConfirmET);
						dismiss();
					}

					@Override
					public void onFinished()
					{
						deleteTV.setEnabled(true);
					}
				});
			}
		});

		builder.setView(root);

		return builder;
	}

	private void updateDeleteButton()
	{
		// If the delete string were "Delete", confirmText would be "DELETE": typing "DELETE"
		// enables the button, and "DELET" or an empty field leaves it disabled.
		boolean deleteConfirmPassed = deleteConfirmET.getText().toString().equalsIgnoreCase(confirmText);

		deleteTV.setEnabled(deleteConfirmPassed);
	}

	@Override
	public String getType()
	{
		return "DELETE_BAND_DIALOG";
	}

	public void show(final FragmentManager fm)
	{
		show(fm, getType());
	}
}
