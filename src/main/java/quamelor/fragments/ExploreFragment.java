/*
 * Shows the explore feed of posts in a vertical list loaded page by page through a
 * PaginationLoader that uses ExploreFeedFactory requests. setViews creates the layout manager and
 * adapter and then configures the loader, whose refresh callback replaces the adapter items and
 * switches between list and network-error placeholder, while its next callback appends items.
 * Refresh is started on setup, by a swipe and by tapping the error placeholder. onStop saves the
 * list scroll state into bundleRecyclerViewState and the adapter's stars helper state, and
 * restoreState applies both again.
 */
package quamelor.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import quamelor.Constants;
import quamelor.R;
import quamelor.adapters.RecommendationsAdapter;
import quamelor.managers.AnalyticHelper;
import quamelor.models.apimodels.Post;
import quamelor.models.request.factory.ExploreFeedFactory;
import quamelor.utils.Callback;
import quamelor.utils.MainHandler;
import quamelor.utils.helpers.PaginationLoader;
import quamelor.utils.helpers.Tracer;
import quamelor.utils.helpers.ViewHelper;
import quamelor.utils.helpers.text.SmilesHelper;
import quamelor.views.AppListView;

public class ExploreFragment extends BaseMainScreenFragment
{
	protected AppListView listView;
	protected RecommendationsAdapter adapter;

	private LinearLayoutManager layoutManager;

	/**
	 * One loader shared by the initial load, swipe refresh, the placeholder tap and the error
	 * check in setEmptyView.
	 */
	private PaginationLoader<Post> mPaginationLoader = new PaginationLoader<Post>();
	private SwipeRefreshLayout swipeRefreshLayout;
	View placeholderContainer;

	@Override public void onResume()
	{
		super.onResume();
		AnalyticHelper.trackScreen("Экран эксплорера");
	}

	@Override protected void setActions()
	{}

	@Override public void onDetach()
	{
		super.onDetach();
	}

	@Override
	protected void setViews(View view)
	{
		listView = (AppListView) view.findViewById(R.id.list);

		layoutManager = new LinearLayoutManager(getBaseActivity());
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

		listView.setLinearLayoutManager(layoutManager);
		swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
		placeholderContainer = view.findViewById(R.id.placeholderContainer);

		setAdapter();
		initPaginationLoader();
	}

	private void initPaginationLoader()
	{
		mPaginationLoader.setList(listView, 20);
		mPaginationLoader.setRequestFactory(new ExploreFeedFactory());
		mPaginationLoader.setRefreshCallback(new Callback<ArrayList<Post>>()
		{
			@Override public void call(ArrayList<Post> items)
			{
				setEmptyView(items.isEmpty());
				adapter.setItems(items);
			}
		});

		mPaginationLoader.setNextCallback(new Callback<ArrayList<Post>>()
		{
			@Override public void call(ArrayList<Post> items)
			{
				adapter.addAll(items);
			}
		});

		mPaginationLoader.refresh();

		if(swipeRefreshLayout != null)
		{
			swipeRefreshLayout.setEnabled(true);
			swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
			{
				@Override public void onRefresh()
				{
					mPaginationLoader.refresh();
					// The swipe spinner is cleared as soon as the refresh is started.
					swipeRefreshLayout.setRefreshing(false);
				}
			});
		}
	}

	/**
	 * Chooses by the loader's network error flag: on error, the placeholder gets the no-network
	 * layout and a tap-to-refresh listener while the list is hidden; otherwise the listener is
	 * removed, the placeholder cleared and the list shown again.
	 */
	private void setEmptyView(boolean empty)
	{
		if(mPaginationLoader.isNetworkError())
		{
			placeholderContainer.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View v)
				{
					mPaginationLoader.refresh();
				}
			});

			placeholderContainer.setVisibility(View.VISIBLE);
			swipeRefreshLayout.setVisibility(View.GONE);

			TextView textView = (TextView) ViewHelper.setView(placeholderContainer, R.layout.item_no_network_view).findViewById(R.id.networkProblems);
			SmilesHelper.addSmiles(R.string.network_problems_msg, textView);
		}
		else
		{
			placeholderContainer.setOnClickListener(null);
			placeholderContainer.setVisibility(View.GONE);
			swipeRefreshLayout.setVisibility(View.VISIBLE);
			ViewHelper.setView(placeholderContainer, 0);
		}
	}

	/**
	 * The adapter is created only once and reused when the view is rebuilt.
	 */
	private void setAdapter()
	{
		if(adapter == null)
		{
			adapter = new RecommendationsAdapter(getBaseActivity(), this);
		}
		listView.setAdapter(adapter);
	}

	@Override public void onStop()
	{
		super.onStop();
		saveState();
	}

	/**
	 * The stars helper save is posted to the main handler, and any exception from it, such as a
	 * null adapter, is swallowed.
	 */
	private void saveState()
	{
		Tracer.print();
		if(adapter != null && listView != null)
		{
			bundleRecyclerViewState = new Bundle();
			Parcelable listState = listView.getLayoutManager().onSaveInstanceState();
			bundleRecyclerViewState.putParcelable("recycler_state", listState);
		}
		new MainHandler().post(new Runnable()
		{
			@Override
			public void run() {
				try {
					adapter.getStarsHelper().saveState();
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * Scroll position comes from bundleRecyclerViewState written in saveState, not from
	 * savedInstanceState, which goes only to the stars helper.
	 */
	@Override
	public void restoreState(Bundle savedInstanceState) {
		super.restoreState(savedInstanceState);
		if(bundleRecyclerViewState != null && listView != null)
		{
			Parcelable listState = bundleRecyclerViewState.getParcelable("recycler_state");
			listView.getLayoutManager().onRestoreInstanceState(listState);
		}

		new MainHandler().post(new Runnable()
		{
			@Override
			public void run() {
				try {
					adapter.getStarsHelper().restoreState(savedInstanceState);
				} catch (Exception e) {
				}
			}
		});
	}

	@Override
	public void onClickSearchInActionBar() {
		getBaseActivity().openSearch(null);
	}

	@Override
	protected int getViewId()
	{
		return R.layout.fragment_explore;
	}

	@Override
	public int getActionBarType()
	{
		return Constants.UI.ActionBarType.SEARCH_ACTION_BAR;
	}

	@Override
	public String getActivityTitle() {
        // Returns an empty title while detached, because getString needs the fragment attached to
        // its activity.
        return !isAdded() ? "" : "    " + getString(R.string.search);
	}

	@Override
	public boolean isTopTabsNeeded() {
		return false;
	}

	@Override
	public void scrollUp() {
		// Jumps to the first item with zero offset, only when attached and the layout manager
		// exists.
		if(isAdded() && layoutManager != null) {
			layoutManager.scrollToPositionWithOffset(0, 0);
		}
	}
}
