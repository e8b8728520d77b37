/*
 * Shows a pull-to-refresh list of bands backed by a BandAdapter and a PaginationLoader that draws
 * requests from RoomFeedFactory. setViews wires the list and calls setAdapter, which creates the
 * adapter only once per fragment instance, so a recreated view reuses the items already loaded and
 * triggers the first refresh only when the adapter is new. Loader callbacks replace or append
 * adapter items, while setEmptyView swaps the list for a network-error or empty placeholder. Bus
 * events remove a band locally or reload everything, and the scroll position is saved in onStop
 * and restored in restoreState.
 */
package quamelor.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import quamelor.App;
import quamelor.Constants;
import quamelor.R;
import quamelor.activities.BaseActivity;
import quamelor.adapters.BandAdapter;
import quamelor.dialogs.ContextDialog;
import quamelor.dialogs.DeleteBandDialog;
import quamelor.events.innerdata.DeleteBandEvent;
import quamelor.events.innerdata.LeaveBandEvent;
import quamelor.events.ui.UpdateRoomListEvent;
import quamelor.managers.AnalyticHelper;
import quamelor.models.RoomsAdapterItem;
import quamelor.models.apimodels.Peer;
import quamelor.models.request.factory.RoomFeedFactory;
import quamelor.utils.Callback;
import quamelor.utils.helpers.CrashlyticsHelper;
import quamelor.utils.helpers.PaginationLoader;
import quamelor.utils.helpers.Tracer;
import quamelor.utils.helpers.ViewHelper;
import quamelor.utils.helpers.text.SmilesHelper;
import quamelor.views.AppListView;

public class BandListFragment extends BaseMainScreenFragment {

    private AppListView listView;
    private BandAdapter adapter;

    /**
     * Created with the fragment rather than the view, so it outlives view recreation;
     * initPaginationLoader points it at the current listView each time setAdapter runs.
     */
    private PaginationLoader<RoomsAdapterItem> mPaginationLoader = new PaginationLoader<>();
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Receives whichever placeholder layout setEmptyView puts in, and is shown instead of listView
     * on error or an empty result.
     */
    private View placeholderContainer;

    @Override
    protected int getViewId() {
        return R.layout.fragment_bands;
    }

    @Override
    protected void setViews(View view) {
        listView = view.findViewById(R.id.list);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        placeholderContainer = view.findViewById(R.id.placeholderContainer);

        // A fresh vertical manager for each view; saveState and restoreState read and write the
        // scroll state through it.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        listView.setLinearLayoutManager(layoutManager);

        // The before and after prints show whether an adapter survived from an earlier view (a
        // count) or is being created now (null first).
        Tracer.print(adapter == null ? "null" : adapter.getItemCount() + "");
        setAdapter();
        Tracer.print(adapter == null ? "null" : adapter.getItemCount() + "");
    }

    /**
     * Nothing extra to wire here; list clicks and refresh are set up in setAdapter.
     */
    @Override
    protected void setActions() {}

    @Override
    public int getActionBarType() {
        return Constants.UI.ActionBarType.ACTION_BAR_WITH_EXIT_AND_NEW_ROOM;
    }

    @Override
    public String getActivityTitle() {
        // getString would throw while the fragment is not attached, so an empty title is returned
        // instead.
        return !isAdded() ? "" : getString(R.string.rooms);
    }

    @Override
    public boolean isTopTabsNeeded() {
        return false;
    }

    @Override
    public void onClickNewRoomIconInActionBar() {
        getBaseActivity().showNewRoomDialog(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reported on every resume, so coming back from another screen is tracked again.
        AnalyticHelper.trackScreen("Экран списка банд");
    }

    /**
     * Drops the band with the event's id from the adapter directly, with no server reload.
     */
    public void onEventMainThread(LeaveBandEvent event) {
        adapter.remove(event.getBandId());
    }

    /**
     * Same local removal as for leaving a band.
     */
    public void onEventMainThread(DeleteBandEvent event) {
        adapter.remove(event.getBandId());
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saving here, before the view may be destroyed, lets a later restoreState put the list
        // back at the same scroll position.
        saveState();
    }

    // Keeps the list's scroll position
    private void saveState() {
        Tracer.print();
        // Skipped if onStop comes before setViews ran; the inherited bundleRecyclerViewState is
        // replaced with a new Bundle each time rather than updated.
        if (adapter != null && listView != null) {
            bundleRecyclerViewState = new Bundle();
            Parcelable listState = listView.getLayoutManager().onSaveInstanceState();
            // The key must match the one restoreState reads.
            bundleRecyclerViewState.putParcelable("recycler_state", listState);
        }
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);

        // Skipped when nothing was saved yet, as on a first start, or when the view is not built.
        if (bundleRecyclerViewState != null && listView != null) {
            Parcelable listState = bundleRecyclerViewState.getParcelable("recycler_state");
            listView.getLayoutManager().onRestoreInstanceState(listState);
        }
    }

    private void setAdapter() {
        // reload is true only on the first call for this instance; after a view recreation the
        // existing adapter keeps its items and the initial network refresh is skipped.
        boolean reload = false;
        if (adapter == null) {
            adapter = new BandAdapter(this, false);
            reload = true;
        }

        // The adapter and both click callbacks are attached again on each call, because the old
        // list view they belonged to is gone.
        listView.setAdapter(adapter);
        adapter.setOnItemClickCallback(new Callback<RoomsAdapterItem>() {
            @Override
            public void call(RoomsAdapterItem roomsAdapterItem) {
                ((BaseActivity) getActivity()).openUserProfile(Peer.newInstance(roomsAdapterItem.getBand()));
            }
        });
        adapter.setOnItemLongClickCallback(new Callback<RoomsAdapterItem>() {
            @Override
            public void call(final RoomsAdapterItem roomsAdapterItem) {
                // Only admins of the band get the context menu; for anyone else a long press does
                // nothing.
                if (roomsAdapterItem.getBand().isAdmin()) {
                    // Any exception while building or showing the dialogs, for example
                    // getActivity() returning null after detach, is logged and reported instead of
                    // crashing.
                    try {
                        ContextDialog dialog = new ContextDialog();
                        // The menu has a single entry, so position 0 is the only case handled.
                        dialog.setItems(new String[]{App.get().getString(R.string.delete)})
                                .setOnItemClicked(new Callback<Integer>() {
                                    @Override
                                    public void call(Integer position) {
                                        switch (position) {
                                            case 0:
                                                DeleteBandDialog bandDialog = (DeleteBandDialog) DeleteBandDialog.newInstance(roomsAdapterItem.getBand());
                                                bandDialog.show(getActivity().getSupportFragmentManager());
                                                break;
                                        }
                                    }
                                }).show(getActivity().getSupportFragmentManager());
                    } catch (Exception e) {
                        Tracer.e(e);
                        CrashlyticsHelper.e(e);
                    }
                }
            }
        });
        initPaginationLoader(reload);
    }

    private void initPaginationLoader(boolean reload) {
        // Re-bound to the current listView on every setAdapter call, since the list view is
        // recreated with the fragment's view.
        mPaginationLoader.setList(listView, 20);
        mPaginationLoader.setRequestFactory(new RoomFeedFactory());
        mPaginationLoader.setRefreshCallback(new Callback<ArrayList<RoomsAdapterItem>>() {
            @Override
            public void call(ArrayList<RoomsAdapterItem> items) {
                // Refresh results replace all items and decide between list and placeholder; for
                // example an empty result with no network error shows the empty-rooms layout.
                setEmptyView(items.isEmpty());
                adapter.setItems(items, false);
            }
        });
        mPaginationLoader.setNextCallback(new Callback<ArrayList<RoomsAdapterItem>>() {
            @Override
            public void call(ArrayList<RoomsAdapterItem> items) {
                // Later pages are only appended and leave the placeholder as it is.
                adapter.addAll(items);
            }
        });
        // Only a newly built adapter loads data here; a reused one already holds its items.
        if (reload)
            mPaginationLoader.refresh();
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(true);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    mPaginationLoader.refresh();
                    // The spinner is turned off right after the refresh starts, so it does not
                    // follow the request; the refresh callback updates the list when data arrives.
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    }

    /**
     * Reassigned each time the empty placeholder is shown, pointing at the create-room view in the
     * latest inflated layout.
     */
    private View createRoomTV;

    private void setEmptyView(boolean isEmpty) {
        // A network error wins over emptiness: a failed load shows the retry placeholder even when
        // isEmpty is true.
        if (mPaginationLoader.isNetworkError()) {
            // Tapping anywhere on the error placeholder retries the refresh.
            placeholderContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPaginationLoader.refresh();
                }
            });
            placeholderContainer.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            // Puts the no-network layout into the container and looks up its message view in the
            // returned view.
            TextView textView = (TextView) ViewHelper.setView(placeholderContainer, R.layout.item_no_network_view)
                    .findViewById(R.id.networkProblems);
            SmilesHelper.addSmiles(R.string.network_problems_msg, textView);
        } else if (isEmpty) {
            // The retry listener from the error branch is cleared so a tap on the empty
            // placeholder does not reload.
            placeholderContainer.setOnClickListener(null);
            placeholderContainer.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            final View view = ViewHelper.setView(placeholderContainer, R.layout.rooms_empty_view);
            // Guards against setView returning null before the nested view lookups.
            if (view != null) {
                createRoomTV = view.findViewById(R.id.roomsEmptyViewRL).findViewById(R.id.createRoomTV);
                if (createRoomTV != null) {
                    createRoomTV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getBaseActivity().showNewRoomDialog(BandListFragment.this);
                        }
                    });
                }
            }
        } else {
            // With data present, the listener is cleared and the list is shown again in place of
            // the placeholder.
            placeholderContainer.setOnClickListener(null);
            placeholderContainer.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            ViewHelper.setView(placeholderContainer, 0);
        }
    }

    public void onEventMainThread(UpdateRoomListEvent event) {
        // A full refresh through the loader, whose refresh callback then replaces all adapter
        // items.
        mPaginationLoader.refresh();
    }

}
