/*
 * Shows a vertical list of explore-feed posts, loaded page by page through PaginationLoader, with
 * pull-to-refresh and a saved scroll position. setViews creates the layout manager first, then the
 * adapter, then the loader, so the loader's callbacks always have an adapter to fill. The first
 * page is requested at once. A refresh replaces the adapter's items, and each next page is
 * appended to them. onStop saves the layout manager's state into a field bundle, and restoreState
 * later hands that state back to the layout manager.
 */
package quamelor.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import java.util.ArrayList;

import quamelor.Constants;
import quamelor.R;
import quamelor.adapters.RecommendationsAdapter;
import quamelor.models.apimodels.Post;
import quamelor.models.request.factory.ExploreFeedFactory;
import quamelor.utils.Callback;
import quamelor.utils.helpers.PaginationLoader;
import quamelor.utils.helpers.Tracer;
import quamelor.views.AppListView;

public class RecommendationFragment extends BaseMainScreenFragment {
    private LinearLayoutManager layoutManager;
    private final String KEY_RECYCLER_STATE = "recycler_state";
    /**
     * This bundle is kept in memory only, so it survives a view recreation but not the fragment
     * instance. It stays null until the first onStop.
     */
    private Bundle bundleRecyclerViewState;

    protected AppListView listView;
    private SwipeRefreshLayout swipeRefreshLayout;
    protected RecommendationsAdapter adapter;
    private PaginationLoader<Post> mPaginationLoader = new PaginationLoader<>();

    @Override
    protected void setActions() {
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    protected void setViews(View view) {
        listView = (AppListView) view.findViewById(R.id.list);

        layoutManager = new LinearLayoutManager(getBaseActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        listView.setLinearLayoutManager(layoutManager);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);

        // The adapter must exist before initPaginationLoader runs, because that method's callbacks
        // and its first refresh write into the adapter.
        setAdapter();
        initPaginationLoader();
    }

    private void initPaginationLoader() {
        mPaginationLoader.setList(listView, 20);
        mPaginationLoader.setRequestFactory(new ExploreFeedFactory());
        mPaginationLoader.setRefreshCallback(new Callback<ArrayList<Post>>() {
            @Override
            public void call(ArrayList<Post> items) {
                // A refresh result replaces everything shown, so a pulled-down list starts over
                // from the first page.
                adapter.setItems(items);
            }
        });
        mPaginationLoader.setNextCallback(new Callback<ArrayList<Post>>() {
            @Override
            public void call(ArrayList<Post> items) {
                // Later pages are appended after the items already shown.
                adapter.addAll(items);
            }
        });
        mPaginationLoader.refresh();


        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(true);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    mPaginationLoader.refresh();
                    // The spinner is hidden as soon as the request starts, not when its result
                    // arrives.
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    }

    private void setAdapter() {
        // The adapter is reused across view recreations so the loaded posts stay, and the newly
        // inflated listView is bound to it each time.
        if (adapter == null) {
            adapter = new RecommendationsAdapter(getBaseActivity(), this);
        }
        listView.setAdapter(adapter);
    }

    @Override
    public void onStop() {
        super.onStop();
        saveState();
    }

    private void saveState() {
        Tracer.print();
        if (adapter != null && listView != null) {
            bundleRecyclerViewState = new Bundle();
            // Only the layout manager's state, such as the scroll position, is saved here, not the
            // posts themselves.
            Parcelable listState = listView.getLayoutManager().onSaveInstanceState();
            bundleRecyclerViewState.putParcelable(KEY_RECYCLER_STATE, listState);
        }
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);

        // The state is restored only if saveState ran earlier on this instance and a list view
        // exists.
        if (bundleRecyclerViewState != null && listView != null) {
            Parcelable listState = bundleRecyclerViewState.getParcelable(KEY_RECYCLER_STATE);
            listView.getLayoutManager().onRestoreInstanceState(listState);
        }
    }

    @Override
    public void onClickSearchInActionBar() {
        getBaseActivity().openSearch(null);
    }

    @Override
    protected int getViewId() {
        return R.layout.fragment_recycleview;
    }

    @Override
    public int getActionBarType() {
        return Constants.UI.ActionBarType.SEARCH_ACTION_BAR;
    }


    @Override
    public String getActivityTitle() {
        // getString needs the fragment to be attached, so an empty title is returned before that.
        // The leading spaces pad the text.
        return !isAdded() ? "" : "    " + getString(R.string.search);
    }

    @Override
    public boolean isTopTabsNeeded() {
        return false;
    }

    @Override
    public String analyticsScreenName() {
        return "Экран эксплора";
    }

    @Override
    public void scrollUp() {
        // An offset of 0 places the first item flush with the top edge.
        if (isAdded() && layoutManager != null)
            layoutManager.scrollToPositionWithOffset(0, 0);
    }
}
