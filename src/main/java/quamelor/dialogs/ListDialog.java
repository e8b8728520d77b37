/*
 * Lets the user pick a band or profile from a paginated, pull-to-refresh list, then reports the
 * result through listeners when the dialog closes. onCreateView builds the toolbar and list and
 * calls setAdapter, which wires item clicks and starts the PaginationLoader. Refresh results go to
 * the adapter's setItems and later pages to addAll. Tapping an item records it, marks the dialog
 * accepted and dismisses. onDismiss then runs onClosed, which calls the accept listener if
 * accepted and the decline listener otherwise. Callers read the choice with getSelectedBand and
 * isAccepted.
 */
package quamelor.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import quamelor.R;
import quamelor.adapters.BandAdapter;
import quamelor.events.ui.UpdateRoomListEvent;
import quamelor.models.RoomsAdapterItem;
import quamelor.models.request.factory.RoomFeedFactory;
import quamelor.utils.Callback;
import quamelor.utils.helpers.PaginationLoader;
import quamelor.utils.helpers.ViewHelper;
import quamelor.views.AppListView;
import quamelor.views.SwipeRefreshTopLayout;

public class ListDialog extends DialogFragment
{
	private boolean mAccepted = false;
	private View.OnClickListener mAcceptListener;
	private View.OnClickListener mDeclineListener;
	AppListView listView;
	Toolbar toolbar;
	private BandAdapter adapter;
	private SwipeRefreshTopLayout swipeRefreshLayout;
	private RoomsAdapterItem mSelectedBand;
	private PaginationLoader<RoomsAdapterItem> mPaginationLoader = new PaginationLoader<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setStyle must be called before the dialog is created, which is why it sits in onCreate.
		setStyle(STYLE_NORMAL, R.style.Dialog_NoPadding);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.list_dialog, null);
		((TextView) root.findViewById(R.id.screenTitleTextView)).setText(R.string.select_a_band_or_profile);
		this.swipeRefreshLayout = (SwipeRefreshTopLayout) root.findViewById(R.id.swipeRefreshLayout);
		this.swipeRefreshLayout.setColorSchemeResources(R.color.accent_main, R.color.black_alpha_x2);

		toolbar = (Toolbar) root.findViewById(R.id.toolbar_main);
		ViewHelper.setToolbar(toolbar, new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				dismiss();
			}
		});

		listView = (AppListView) root.findViewById(R.id.list);

		LinearLayoutManager manager = new LinearLayoutManager(getActivity());
		manager.setOrientation(LinearLayoutManager.VERTICAL);
		listView.setLinearLayoutManager(manager);

		setAdapter();

		return root;
	}

	private void setAdapter()
	{
		// Created only once per fragment instance, so a recreated view is bound to the same
		// adapter.
		if (adapter == null)
		{
			adapter = new BandAdapter(this, true);
		}

		listView.setAdapter(adapter);
		adapter.setOnItemClickCallback(new Callback<RoomsAdapterItem>()
		{
			@Override
			public void call(RoomsAdapterItem roomsAdapterItem)
			{
				mSelectedBand = roomsAdapterItem;
				// mAccepted must be set before dismiss, because onDismiss reads it through
				// onClosed to choose the accept listener.
				mAccepted = true;
				dismiss();
			}
		});
		initPaginationLoader();
	}

	private void initPaginationLoader()
	{
		mPaginationLoader.setList(listView, 20);
		mPaginationLoader.setRequestFactory(new RoomFeedFactory());
		// A refresh hands its items to setItems, while later pages go through addAll and are
		// appended after the existing items.
		mPaginationLoader.setRefreshCallback(new Callback<ArrayList<RoomsAdapterItem>>()
		{
			@Override
			public void call(ArrayList<RoomsAdapterItem> items)
			{
				adapter.setItems(items, true);
			}
		});

		mPaginationLoader.setNextCallback(new Callback<ArrayList<RoomsAdapterItem>>()
		{
			@Override
			public void call(ArrayList<RoomsAdapterItem> items)
			{
				adapter.addAll(items);
			}
		});

		// Starts the first load as soon as the adapter is bound, before the user pulls to refresh.
		mPaginationLoader.refresh();

		if (swipeRefreshLayout != null)
		{
			swipeRefreshLayout.setEnabled(true);
			swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
			{
				@Override
				public void onRefresh()
				{
					mPaginationLoader.refresh();
					// The spinner is cleared right after the refresh is started, not when it
					// completes.
					swipeRefreshLayout.setRefreshing(false);
				}
			});
		}
	}

	/**
	 * Reloads the list through the pagination loader whenever an UpdateRoomListEvent is delivered
	 * to this object.
	 */
	public void onEventMainThread(final UpdateRoomListEvent event)
	{
		mPaginationLoader.refresh();
	}

	/**
	 * At most one listener runs: accept when an item was tapped, decline for any other way of
	 * closing, and neither if that listener is unset.
	 */
	private void onClosed(){
		if (mAccepted)
		{
			if (mAcceptListener != null)
				mAcceptListener.onClick(null);
		}
		else if (mDeclineListener != null)
			mDeclineListener.onClick(null);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// Every dismissal reaches onClosed, including back press and tapping outside, because it
		// hooks onDismiss rather than a button.
		super.onDismiss(dialog);

		onClosed();
	}

	public void show(final FragmentManager fm)
	{

		super.show(fm, this.getClass().getSimpleName());

	}


	public void onAccepted(){
		// Shows the refresh spinner and locks pull-to-refresh, but only if no refresh is already
		// showing. It then calls the accept listener directly, apart from the dismiss path, and
		// does not set mAccepted.
		if (this.swipeRefreshLayout != null && !this.swipeRefreshLayout.isRefreshing()) {
			this.swipeRefreshLayout.setEnabled(false);
			this.swipeRefreshLayout.setRefreshing(true);
		}

		if (mAcceptListener != null)
			mAcceptListener.onClick(null);
	}

	private void onCanceled(){
		// The decline listener runs from onClosed, on the dismiss.
		dismiss();
	}

	public ListDialog setAcceptRegListener(View.OnClickListener listener)
	{
		mAcceptListener = listener;
		return this;
	}

	public ListDialog setDeclineRegListener(View.OnClickListener listener)
	{
		mDeclineListener = listener;
		return this;
	}

	public boolean isAccepted(){
		return this.mAccepted;
	}

	public RoomsAdapterItem getSelectedBand()
	{
		return mSelectedBand;
	}
}
