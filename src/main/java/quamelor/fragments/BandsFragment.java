/*
 * Shows the user's rooms in a paged list backed by RoomsAdapter in its normal, non-publication
 * mode. setViews sets up a vertical list and calls setAdapter, which wires a click that opens the
 * tapped room as a profile and then prepares the pagination loader. The loader's refresh callback
 * toggles the empty placeholder and replaces the list through setItems, while its next callback
 * appends pages through addAll. The initial setup, swipe-to-refresh and UpdateRoomListEvent all
 * trigger a refresh.
 */
package quamelor.fragments;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import java.util.ArrayList;

import quamelor.Constants;
import quamelor.R;
import quamelor.activities.BaseActivity;
import quamelor.adapters.RoomsAdapter;
import quamelor.events.ui.UpdateRoomListEvent;
import quamelor.models.RoomsAdapterItem;
import quamelor.models.apimodels.Peer;
import quamelor.models.request.factory.RoomFeedFactory;
import quamelor.utils.Callback;
import quamelor.utils.helpers.PaginationLoader;
import quamelor.utils.helpers.ViewHelper;
import quamelor.views.AppListView;

public class BandsFragment extends BaseMainScreenFragment {

    private AppListView listView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View placeholderContainer;
    private View createRoomTV;

    private RoomsAdapter adapter;

    private PaginationLoader<RoomsAdapterItem> mPaginationLoader = new PaginationLoader<>();

    @Override
    protected int getViewId() {
        return R.layout.fragment_bands;
    }

    @Override
    protected void setViews(final View view) {
        listView = (AppListView) view.findViewById(R.id.list);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        placeholderContainer = view.findViewById(R.id.placeholderContainer);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        listView.setLinearLayoutManager(layoutManager);

        setAdapter();
    }

    private void setAdapter() {
        // The adapter is created once and reused when the views are set up again, keeping its
        // items, while the click callback is registered again each time.
        if (adapter == null) {
            adapter = new RoomsAdapter(this, false);
        }

        listView.setAdapter(adapter);

        adapter.setOnItemClickedCallback(new Callback<RoomsAdapterItem>() {

            // The tapped room is wrapped as a Peer and opened in the profile screen.
            @Override
            public void call(RoomsAdapterItem roomsAdapterItem) {
                ((BaseActivity) getActivity()).openUserProfile(Peer.newInstance(roomsAdapterItem.getBand()));
            }
        });

        initPaginationLoader();
    }

    private void initPaginationLoader() {
        mPaginationLoader.setList(listView, 20);
        mPaginationLoader.setRequestFactory(new RoomFeedFactory());

        mPaginationLoader.setRefreshCallback(new Callback<ArrayList<RoomsAdapterItem>>() {

            @Override
            public void call(ArrayList<RoomsAdapterItem> rooms) {
                // The placeholder is updated before the adapter is refilled, and setItems without
                // the profile entry replaces everything shown.
                setEmptyView(rooms);
                adapter.setItems(rooms, false);
            }
        });

        mPaginationLoader.setNextCallback(new Callback<ArrayList<RoomsAdapterItem>>() {

            @Override
            public void call(ArrayList<RoomsAdapterItem> rooms) {
                // Later pages go through addAll, which redoes header placement over the whole
                // list.
                adapter.addAll(rooms);
            }
        });

        // Loads right away during setup, before any swipe.
        mPaginationLoader.refresh();

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(true);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                @Override
                public void onRefresh() {
                    mPaginationLoader.refresh();
                    // The spinner is dismissed immediately rather than when the request finishes.
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    }

    private void setEmptyView(final ArrayList<RoomsAdapterItem> rooms) {
        // A null or empty result requests the rooms_empty_view layout, otherwise 0 is passed, and
        // only a non-null returned view gets its create-room button wired to the new-room dialog.
        final boolean isEmpty = rooms == null || rooms.size() == 0;

        final int viewId;
        if (isEmpty) {
            viewId = R.layout.rooms_empty_view;
        }
        else {
            viewId = 0;
        }

        final View emptyView = ViewHelper.setView(placeholderContainer, viewId);

        if (emptyView != null) {
            createRoomTV = emptyView.findViewById(R.id.roomsEmptyViewRL)
                    .findViewById(R.id.createRoomTV);

            if (createRoomTV != null) {
                createRoomTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        getBaseActivity().showNewRoomDialog(BandsFragment.this);
                    }
                });
            }
        }
    }

    @Override
    protected void setActions() {
    }

    /**
     * Reloads through the loader, in the same way as a swipe refresh.
     */
    public void onEventMainThread(final UpdateRoomListEvent event) {
        mPaginationLoader.refresh();
    }

    @Override
    public void onClickNewRoomIconInActionBar() {
        getBaseActivity().showNewRoomDialog(BandsFragment.this);
    }

    @Override
    public int getActionBarType() {
        return Constants.UI.ActionBarType.ACTION_BAR_WITH_EXIT_AND_NEW_ROOM;
    }

    @Override
    public String getActivityTitle() {
        // getString needs an attached fragment, so an empty title is returned while the fragment
        // is not added.
        return !isAdded() ? "" : getString(R.string.rooms);
    }

    @Override
    public boolean isTopTabsNeeded() {
        return false;
    }

    @Override
    public String analyticsScreenName() {
        return null;
    }
}
