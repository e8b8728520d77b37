/*
 * Search screen for people and hashtags. Every change of the query text goes straight to a
 * SearchAdapter, which fills the list and reports each new result list back through a callback.
 * That callback drives setEmptyView, which switches between the list, a no-network placeholder
 * that reloads on tap, and an empty-result placeholder. onViewCreated binds the views and calls
 * setAdapter before setupSearchView, because the query listener uses the adapter. The list's
 * scroll state is saved into the inherited bundleRecyclerViewState on stop and read back in
 * restoreState.
 */
package quamelor.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;

import quamelor.Constants;
import quamelor.R;
import quamelor.adapters.SearchAdapter;
import quamelor.managers.AnalyticHelper;
import quamelor.models.apimodels.SearchResultItem;
import quamelor.utils.Callback;
import quamelor.utils.helpers.KeyboardHelper;
import quamelor.utils.helpers.Tracer;
import quamelor.utils.helpers.ViewHelper;
import quamelor.utils.helpers.text.SmilesHelper;
import quamelor.views.AppListView;

public class UsersAndTagsSearchFragment extends BaseMainScreenFragment {
    View placeholderContainer;
    private View coordinatorLayout;
    TextView screenTitleTextView;
    private SearchView searchView;
    private AppListView listView;
    SwipeRefreshLayout swipeRefreshLayout;
    private SearchAdapter adapter;
    private boolean isShowKeyBoard;
    protected String startQuery = null;

    /**
     * Wraps the query in a Bundle under "startQuery", the key onCreate reads it back from.
     */
    public static Fragment newInstance(String startQuery) {
        Bundle arguments = new Bundle();
        arguments.putString("startQuery", startQuery);
        return newInstance(arguments);
    }


    public static Fragment newInstance(Bundle arguments) {
        UsersAndTagsSearchFragment fragment = new UsersAndTagsSearchFragment();
        if (arguments != null) {
            // Stores a copy of the given Bundle, so later changes to the caller's Bundle do not
            // reach the fragment's arguments. Null arguments leave startQuery null.
            fragment.setArguments(new Bundle(arguments));
        }
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            startQuery = getArguments().getString("startQuery");
        }
    }

    @Override
    protected int getViewId() {
        return R.layout.fragment_search;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        isShowKeyBoard = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticHelper.trackScreen("\u042d\u043a\u0440\u0430\u043d \u043f\u043e\u0438\u0441\u043a\u0430");
    }

    /**
     * A network error takes priority over the isEmpty flag: after a failed load the no-network
     * placeholder shows even if the list is empty. Every branch sets the placeholder's click
     * listener, so the reload handler from an earlier error is cleared once results or an empty
     * result arrive.
     */
    private void setEmptyView(boolean isEmpty) {
        if (adapter.isNetworkError()) {
            placeholderContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adapter.reload();
                }
            });
            placeholderContainer.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            // Puts the no-network layout into the placeholder and uses the returned view to fill
            // in the message text.
            View emptyView = ViewHelper.setView(placeholderContainer, R.layout.item_no_network_view);
            TextView networkProblemsTextView = (TextView) emptyView.findViewById(R.id.networkProblems);
            SmilesHelper.addSmiles(R.string.network_problems_msg, networkProblemsTextView);
        } else if (isEmpty) {
            placeholderContainer.setOnClickListener(null);
            placeholderContainer.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            View placeholderView = ViewHelper.setView(placeholderContainer, R.layout.item_empty_view);
            // If no view comes back, the placeholder shows without the message text or its
            // keyboard-hiding click handler.
            if (placeholderView != null) {
                TextView emptyViewTextView = (TextView) placeholderView.findViewById(R.id.emptyViewForListView);
                emptyViewTextView.setText(getString(R.string.empty_search_result_message));
                emptyViewTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        KeyboardHelper.hideKeyboard(UsersAndTagsSearchFragment.this.getActivity());
                    }
                });
            }
        } else {
            placeholderContainer.setOnClickListener(null);
            placeholderContainer.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            ViewHelper.setView(placeholderContainer, 0);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar_main);
        ViewHelper.setToolbar(getActivity(), toolbar);
        coordinatorLayout = view.findViewById(R.id.coordinatorLayout);
        searchView = (SearchView) view.findViewById(R.id.searchView);
        screenTitleTextView = (TextView) view.findViewById(R.id.screenTitleTextView);
        listView = (AppListView) view.findViewById(R.id.list);
        placeholderContainer = view.findViewById(R.id.placeholderContainer);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(true);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    adapter.reload();
                    // The refresh spinner is turned off right after reload is called, so it does
                    // not wait for the results.
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        listView.setLinearLayoutManager(layoutManager);
        // Taps on empty areas of the screen and any touch on the list close the keyboard.
        coordinatorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardHelper.hideKeyboard(UsersAndTagsSearchFragment.this.getActivity());
            }
        });
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                KeyboardHelper.hideKeyboard(getActivity());
                // Returning false leaves the touch unconsumed, so the list still scrolls and
                // handles item clicks.
                return false;
            }
        });
        // Order matters: the search listener installed by setupSearchView calls adapter.query, so
        // the adapter must already exist.
        setAdapter();
        setupSearchView();
    }

    @Override
    protected void setViews(View v) {

    }

    private void setupSearchView() {
        screenTitleTextView.setVisibility(View.GONE);
        searchView.setVisibility(View.VISIBLE);
        ImageView searchCloseButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
        if (searchCloseButton != null) {
            searchCloseButton.setBackgroundColor(ViewHelper.getColor(R.color.app_cyan_color));
        }
        AutoCompleteTextView searchEditText = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
        try {
            searchEditText.setBackgroundColor(ViewHelper.getColor(R.color.app_cyan_color));
            // The cursor drawable is only reachable through TextView's private field
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchEditText, R.drawable.cursor);
        } catch (Exception ignored) {}
        // Shows the search field expanded from the start instead of as an icon.
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint(getString(R.string.people_and_hash_tags_search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String searchValue) {
                // Returning false leaves submit to SearchView's default handling, since results
                // are already requested on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String searchValue) {
                // Every keystroke, including clearing the field, sends a new query to the adapter.
                onSearchQueryTextSubmit(searchValue);
                return true;
            }
        });
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {

            @Override
            public boolean onClose() {
                // Returning true consumes the close action, so SearchView does not clear and
                // collapse itself.
                return true;
            }
        });
    }

    private void setAdapter() {
        // Reuses the adapter kept in the field when the view is recreated, along with whatever it
        // holds. The listener and the list binding are redone every time because they belong to
        // the new views.
        if (adapter == null) {
            adapter = new SearchAdapter(getBaseActivity());
        }
        adapter.setOnItemChangedListener(new Callback<ArrayList<SearchResultItem>>() {
            @Override
            public void call(ArrayList<SearchResultItem> searchResultItems) {
                // An empty result list shows the empty placeholder and a non-empty one shows the
                // list, unless the adapter reports a network error.
                setEmptyView(searchResultItems.isEmpty());
            }
        });
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    public void showKeyboardAndClearForSearchView(String startQuery) {
        // For a null or empty query the field is cleared without submitting. A one-shot focus
        // listener opens the keyboard the first time the field gains focus and then removes
        // itself, so later focus changes leave the keyboard alone.
        if (TextUtils.isEmpty(startQuery)) {
            searchView.setQuery("", false);
            searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        KeyboardHelper.showKeyboard(v.findFocus());
                        searchView.setOnQueryTextFocusChangeListener(null);
                    }
                }
            });
            searchView.requestFocus();
        } else {
            // A non-empty query is put into the field and submitted at once.
            searchView.setQuery(startQuery, true);
        }
    }

    /**
     * Called from onQueryTextChange for each text change and passes the text on unchanged.
     */
    public void onSearchQueryTextSubmit(String newText) {
        adapter.query(newText);
    }

    @Override
    public boolean isAdjustResizeWindowMode() {
        return false;
    }

    @Override
    protected void setActions() {}

    @Override
    public int getActionBarType() {
        return Constants.UI.ActionBarType.NO_ACTION_BAR;
    }

    @Override
    public String getActivityTitle() {
        return null;
    }

    @Override
    public boolean isTopTabsNeeded() {
        return false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves the list position on every stop, so returning to this fragment can restore it.
        saveState();
    }

    private void saveState() {
        Tracer.print();
        // Nothing is saved before onViewCreated has bound the list and adapter, and any earlier
        // saved bundle then stays as it is.
        if (adapter != null && listView != null) {
            // A new Bundle replaces any earlier one, so only the latest scroll state is kept.
            bundleRecyclerViewState = new Bundle();
            Parcelable listState = listView.getLayoutManager().onSaveInstanceState();
            bundleRecyclerViewState.putParcelable("recycler_state", listState);
        }
    }

    @Override
    public void restoreState(Bundle savedState) {
        super.restoreState(savedState);
        // Restores only when a saved list state exists and the list view is bound.
        if (bundleRecyclerViewState != null && listView != null) {
            Parcelable listState = bundleRecyclerViewState.getParcelable("recycler_state");
            listView.getLayoutManager().onRestoreInstanceState(listState);
        }
    }
}
