/*
 * Shows a place search screen: text typed into the search view is handed to SuggestionsFilter,
 * which works out coordinates and queries the network manager on a worker thread, then swaps in
 * the result list and rebuilds the adapter on the main thread. The first search runs with a null
 * query on the first resume after each attach. Views are bound only in setViews, which
 * onViewCreated posts to the main handler, so the search view, list and placeholder are null until
 * that post has run. Picking a venue forwards it to the callback given to newInstance and leaves
 * the screen through a back press.
 */
package quamelor.fragments;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import quamelor.App;
import quamelor.R;
import quamelor.activities.BaseActivity;
import quamelor.adapters.LocationsSearchAdapter;
import quamelor.interfaces.LocationFragmentInterface;
import quamelor.managers.AnalyticHelper;
import quamelor.models.apimodels.BaseResponse;
import quamelor.models.apimodels.foursquare.FoursquareVenuesSearchResultItem;
import quamelor.utils.MainHandler;
import quamelor.utils.helpers.AlertHelper;
import quamelor.utils.helpers.Dumper;
import quamelor.utils.helpers.KeyboardHelper;
import quamelor.utils.helpers.LocationHelper;
import quamelor.utils.helpers.PermissionHelper;
import quamelor.utils.helpers.Tracer;
import quamelor.utils.helpers.ViewHelper;
import quamelor.utils.helpers.text.SmilesHelper;
import quamelor.views.AppListView;

/**
 * Implements LocationFragmentInterface so that the adapter can report a tapped venue back to
 * handleLocationSelected with this fragment as the receiver.
 */
public class LocationFragment extends Fragment implements LocationFragmentInterface {

    private View coordinatorLayout;

    private AppListView listView;

    /**
     * Replaced as a whole by publishResults rather than changed in place, which is why setAdapter
     * builds a new adapter around the new list each time.
     */
    private ArrayList<FoursquareVenuesSearchResultItem> list = new ArrayList<>();

    protected String startQuery = null;

    private SearchView searchView;
    SwipeRefreshLayout swipeRefreshLayout;

    private View placeholderContainer;
    /**
     * Set on attach and cleared by onResume, so the automatic search runs once per attach and not
     * on every resume.
     */
    private boolean isSearchByCurrentLocation;

    /**
     * Not kept in the arguments, so it is only set by the two-argument factory and stays null
     * otherwise; handleLocationSelected checks for that.
     */
    private LocationFragmentInterface locationFragmentInterface;

    /**
     * Фильтр для поиска мест по запросу
     */
    SuggestionsFilter mFilter = new SuggestionsFilter();

    /**
     * Both fields are written by performFiltering on the filter's worker thread and read on the
     * main thread by setEmptyView and by the placeholder retry click, hence volatile.
     */
    private volatile CharSequence lastQuery;
    private volatile boolean isNetworkError;

    private boolean isShowKeyBoard;

    TextView screenTitleTextView;


    /**
     * Puts the query under the "startQuery" key, builds the fragment through the Bundle factory,
     * then sets the callback directly on the new instance.
     */
    public static Fragment newInstance(LocationFragmentInterface locationFragmentInterface, String startQuery) {
        Bundle b = new Bundle();
        b.putString("startQuery", startQuery);
        LocationFragment fragment = (LocationFragment) LocationFragment.newInstance(b);
        fragment.locationFragmentInterface = locationFragmentInterface;
        return fragment;
    }

    /**
     * Wraps the data in a new Bundle before setting it as the arguments, so later changes to the
     * caller's bundle do not reach the fragment.
     */
    public static Fragment newInstance(Bundle data){
        LocationFragment fragment = new LocationFragment();
        if (data != null) {
            fragment.setArguments(new Bundle(data));
        }
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startQuery = getArguments().getString("startQuery");
    }

    public void onAttach(Context context) {
        super.onAttach(context);
        isShowKeyBoard = true;
        isSearchByCurrentLocation = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticHelper.trackScreen("Экран Foursquare");
        // The flag is cleared before filtering so that a later resume does not repeat the search.
        if (isSearchByCurrentLocation) {
            isSearchByCurrentLocation = false;
            mFilter.filter(null);
        }
    }

    /**
     * A null or empty string clears the query and installs a one-shot focus listener that shows
     * the keyboard once the field gains focus and then removes itself. Any other string is set and
     * submitted. Needs setViews to have run, since searchView is used directly.
     */
    public void showKeyboardAndClearForSearchView(String str) {
        if (TextUtils.isEmpty(str)) {
            searchView.setQuery("", false);
            searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        View focusView = v.findFocus();
                        KeyboardHelper.showKeyboard(focusView);
                        searchView.setOnQueryTextFocusChangeListener(null);
                    }
                }
            });
            searchView.requestFocus();
        } else {
            searchView.setQuery(str, true);
        }
    }


    @Override
    public void handleLocationSelected(FoursquareVenuesSearchResultItem foursquareVenues) {
        // A null venue is ignored and the screen stays open. Otherwise the venue is forwarded if a
        // callback exists, and the screen is closed either way.
        if (foursquareVenues == null) {
            return;
        }
        if (locationFragmentInterface != null) {
            locationFragmentInterface.handleLocationSelected(foursquareVenues);
        }
        getActivity().onBackPressed();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Tracer.print(Dumper.dump(getArguments()));

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar_main);
        ViewHelper.setToolbar(getActivity(), toolbar);

        coordinatorLayout = view.findViewById(R.id.coordinatorLayout);
        ViewHelper.addStatusBarPadding(coordinatorLayout);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setEnabled(false);

        // Binding is deferred until after onViewCreated returns; anything touching the search view
        // or list before this runnable runs would find null fields.
        MainHandler handler = new MainHandler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                setViews(view);
            }
        });

    }

    protected void setViews(View view) {
        searchView = (SearchView) view.findViewById(R.id.searchView);

        screenTitleTextView = (TextView) view.findViewById(R.id.screenTitleTextView);

        listView = (AppListView) view.findViewById(R.id.list);
        placeholderContainer = view.findViewById(R.id.placeholderContainer);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        listView.setLinearLayoutManager(layoutManager);

        coordinatorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyboardHelper.hideKeyboard(getActivity());
            }
        });
        // Returns false so that the touch still reaches the list for scrolling and item taps after
        // the keyboard is hidden.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                KeyboardHelper.hideKeyboard(getActivity());
                return false;
            }
        });

        setAdapter();
        setupSearchView();
    }

    /**
     * настройка виджета поиска
     */
    private void setupSearchView() {
        screenTitleTextView.setVisibility(View.GONE);
        searchView.setVisibility(View.VISIBLE);

        ImageView searchCloseIcon = (ImageView) searchView.findViewById(R.id.search_close_btn);
        // The close button is looked up by id and may be absent, so it is only tinted when found.
        if (searchCloseIcon != null) {
            searchCloseIcon.setBackgroundColor(ViewHelper.getColor(R.color.app_cyan_color));
        }

        AutoCompleteTextView searchTextView = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
        // Sets TextView's private mCursorDrawableRes field through reflection to use the app's
        // cursor drawable. Any exception is swallowed and leaves the default cursor, and a failure
        // in the background call also skips the cursor change.
        try {
            searchTextView.setBackgroundColor(ViewHelper.getColor(R.color.app_cyan_color));

            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchTextView, R.drawable.cursor);
        } catch (Exception ignore) {
        }
        // Keeps the search field expanded, so the screen opens with the input visible instead of a
        // search icon.
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint(this.getString(R.string.add_location));
        // Every text change runs the filter, so results follow each keystroke. Filter.filter drops
        // queued requests that have not started yet, so fast typing does not run a search for
        // every character. Submit returns false and keeps the default handling.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                onSearchQueryTextSubmit(newText);
                return true;
            }
        });
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {}
        });
        // Returning true overrides SearchView's default close behaviour of clearing the text and
        // collapsing the view.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                return true;
            }
        });
    }

    private void setAdapter() {
        // The fragment is passed as the selection callback, which leads to handleLocationSelected.
        RecyclerView.Adapter<LocationsSearchAdapter.ViewHolder> adapter = new LocationsSearchAdapter(getActivity(), list, this);
        listView.setAdapter(adapter);
    }

    /**
     * метод вызывается при вводе в строку поиска
     */
    public void onSearchQueryTextSubmit(String newText) {
        mFilter.filter(newText);
    }

    /**
     * Показываем заглушку если есть проблемы с сетью или результат пуст
     */
    private void setEmptyView(boolean isEmpty) {
        // A network error takes priority over an empty result; tapping the placeholder then reruns
        // the filter with the last query, which may be null from the automatic first search.
        if (isNetworkError) {
            placeholderContainer.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mFilter.filter(lastQuery);
                }
            });
            placeholderContainer.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            TextView textView = (TextView) ViewHelper.setView(placeholderContainer, R.layout.item_no_network_view).findViewById(R.id.networkProblems);
            SmilesHelper.addSmiles(R.string.network_problems_msg, textView);
        } else if (isEmpty) {
            // The retry listener from an earlier network error is removed so that tapping the
            // empty placeholder does not search again.
            placeholderContainer.setOnClickListener(null);
            placeholderContainer.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);

            View view = ViewHelper.setView(placeholderContainer, R.layout.item_empty_view);
            if (view != null) {
                TextView emptyViewForListView = (TextView) view.findViewById(R.id.emptyViewForListView);
                emptyViewForListView.setText(getString(R.string.empty_search_result_message));
                emptyViewForListView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        KeyboardHelper.hideKeyboard(getActivity());
                    }
                });
            }
        } else {
            // Results exist, so the placeholder is hidden, its click listener removed and the list
            // shown.
            placeholderContainer.setOnClickListener(null);
            placeholderContainer.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            ViewHelper.setView(placeholderContainer, 0);
        }
    }

    /**
     * класс для работы с текстом поискового запроса
     */
    private class SuggestionsFilter extends Filter {


        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            //Method invokes on worker thread so it's safe to perform long-term operations.

            Tracer.print(constraint == null ? "" : constraint);
            // Saved for the retry tap in setEmptyView.
            lastQuery = constraint;

            FilterResults filterResults = new FilterResults();
            // Coordinates come from the app's cached location first, then from LocationHelper. A
            // pair of exactly 0, 0 counts as no location, so a cached fix at 0.0, 0.0 also falls
            // through to the second lookup.
            Location lastLocation = App.get().getLastLocation();
            double lat = 0, lng = 0;
            if (lastLocation != null) {
                lat = lastLocation.getLatitude();
                lng = lastLocation.getLongitude();
            }
            if (lat == 0 && lng == 0) {
                lastLocation = LocationHelper.getBestLocation(App.get());
                if (lastLocation != null) {
                    lat = lastLocation.getLatitude();
                    lng = lastLocation.getLongitude();
                }
            }
            // Only a toast is shown; the search still runs with 0, 0 as coordinates.
            if (lat == 0 && lng == 0 && !PermissionHelper.has(App.get(), Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                AlertHelper.toast(R.string.error_permission_location);
            }

            // A blocking network call, which is only possible here because performFiltering runs
            // off the main thread. The first element of the pair may be null; the second carries
            // the no-network flag.
            Pair<ArrayList<FoursquareVenuesSearchResultItem>, BaseResponse> venuesPair = BaseActivity.getAppNetworkManager().searchOfLocations(constraint, lat, lng);
            List<FoursquareVenuesSearchResultItem> foursquareVenues = venuesPair.first;
            isNetworkError = venuesPair.second.isNoNetwork();
            Tracer.print(Dumper.dump(foursquareVenues));
            // A null venue list becomes empty, so the count is 0 and publishResults shows the
            // empty placeholder. For example, a request that fails with no network gives a null
            // list, and setEmptyView then picks the network branch because isNetworkError is true.
            if (foursquareVenues == null) {
                foursquareVenues = new ArrayList<>();
            }

            // The pair is declared with ArrayList, so this cast holds for whatever
            // searchOfLocations returns.
            ArrayList<FoursquareVenuesSearchResultItem> values = (ArrayList<FoursquareVenuesSearchResultItem>) foursquareVenues;
            filterResults.values = values;
            filterResults.count = values.size();
            return filterResults;

        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            Tracer.print(results.count);
            // Results that arrive after the fragment is detached are dropped, since setEmptyView
            // and setAdapter need the fragment's activity and resources.
            if (!isAdded()) {
                return;
            }
            ArrayList<FoursquareVenuesSearchResultItem> tmpList = (ArrayList<FoursquareVenuesSearchResultItem>) results.values;
            list = tmpList;
            setEmptyView(list.isEmpty());
            setAdapter();

        }
    }
}
