/*
 * Shows the user's chat dialogs in a paged list driven by a PaginationLoader with
 * DialogsFeedFactory. A refresh replaces the adapter's items and chooses between the list, an
 * empty-state message and a tap-to-retry network placeholder, while each next page is appended.
 * New-message, update and delete events, pull-to-refresh and the retry tap all just call refresh.
 * The adapter outlives view recreation, and its list state is saved in onStop and restored in
 * restoreState.
 */
package quamelor.fragments;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import quamelor.Constants;
import quamelor.R;
import quamelor.adapters.DialogsAdapter;
import quamelor.events.innerdata.DeleteDialogEvent;
import quamelor.events.innerdata.NewChatMessageEvent;
import quamelor.events.innerdata.UpdateDialogsEvent;
import quamelor.managers.AnalyticHelper;
import quamelor.models.apimodels.Dialog;
import quamelor.models.request.factory.DialogsFeedFactory;
import quamelor.utils.Callback;
import quamelor.utils.helpers.PaginationLoader;
import quamelor.utils.helpers.Tracer;
import quamelor.utils.helpers.ViewHelper;
import quamelor.utils.helpers.text.SmilesHelper;

public class DialogsFragment extends BaseMainScreenFragment {
    private ListView listView;
    private DialogsAdapter adapter;
    View placeholderContainer;

    private SwipeRefreshLayout swipeRefreshLayout;

    private PaginationLoader<Dialog> mPaginationLoader = new PaginationLoader<>();

    @Override
    protected int getViewId() {
        return R.layout.fragment_listview_with_refresh_control;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    protected void setViews(View fragmentView) {
        listView = (ListView) fragmentView.findViewById(R.id.listView);

        swipeRefreshLayout = (SwipeRefreshLayout) fragmentView.findViewById(R.id.swipeRefreshLayout);
        placeholderContainer = fragmentView.findViewById(R.id.placeholderContainer);

        // Reused when the fragment keeps its adapter across a rebuilt view, so old items stay
        // shown until the next refresh replaces them.
        if (adapter == null) {
            adapter = new DialogsAdapter(this, new ArrayList<Dialog>());
        }
        listView.setAdapter(adapter);

        initPaginationLoader();
    }

    @Override
    protected void setActions() {

    }

    public void onEventMainThread(NewChatMessageEvent event) {
        // The adapter check skips events that arrive before setViews has built the list and
        // loader.
        if (adapter != null) {
            mPaginationLoader.refresh();
        }
    }

    public void onEventMainThread(UpdateDialogsEvent event) {
        if (adapter != null) {
            mPaginationLoader.refresh();
        }
    }

    public void onEventMainThread(DeleteDialogEvent event) {
        if (adapter != null) {
            mPaginationLoader.refresh();
        }
    }

    private void initPaginationLoader() {
        // Has to run before the first refresh, because the callbacks below use the adapter that
        // setViews has just created.
        mPaginationLoader.setList(listView, 40);
        mPaginationLoader.setRequestFactory(new DialogsFeedFactory());

        mPaginationLoader.setRefreshCallback(new Callback<ArrayList<Dialog>>() {
            @Override
            public void call(ArrayList<Dialog> items) {
                Tracer.print("refresh finished");
                // The placeholder is chosen before setItems, and the items are still set when the
                // network-error view hides the list.
                setEmptyView(items.isEmpty());
                adapter.setItems(items);
            }
        });

        mPaginationLoader.setNextCallback(new Callback<ArrayList<Dialog>>() {
            @Override
            public void call(ArrayList<Dialog> items) {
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
                    // The spinner is hidden at once instead of when the reload finishes.
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    }

    /**
     * A network error wins over an empty result and shows the retry view even when items came
     * back. Each branch sets the placeholder's click listener, so the retry handler is cleared in
     * the empty and list states.
     */
    private void setEmptyView(boolean isFeedEmpty) {
        if (mPaginationLoader.isNetworkError()) {
            placeholderContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPaginationLoader.refresh();
                }
            });

            placeholderContainer.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);

            View v = ViewHelper.setView(placeholderContainer, R.layout.item_no_network_view);
            TextView textView = (TextView) v.findViewById(R.id.networkProblems);
            SmilesHelper.addSmiles(R.string.network_problems_msg, textView);
            return;

        } else if (isFeedEmpty) {
            placeholderContainer.setOnClickListener(null);

            placeholderContainer.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);

            TextView view = (TextView) ViewHelper.setView(placeholderContainer, R.layout.item_empty_view);
            view.setVisibility(View.VISIBLE);
            view.setText(R.string.you_can_write_messages_to_other_users_via_button_in_their_profiles);
            return;
        }

        placeholderContainer.setOnClickListener(null);
        placeholderContainer.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        ViewHelper.setView(placeholderContainer, 0);

    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticHelper.trackScreen("\u042d\u043a\u0440\u0430\u043d \u0441\u043f\u0438\u0441\u043a\u0430 \u0434\u0438\u0430\u043b\u043e\u0433\u043e\u0432");
    }

    @Override
    public void onStop() {
        super.onStop();
        if (adapter != null && listView != null) {
            // The scroll state saved here is read back in restoreState.
            adapter.saveListState(listView);
        }
    }

    @Override
    public int getActionBarType() {
        return Constants.UI.ActionBarType.ACTION_BAR_WITHOUT_EXIT;
    }

    @Override
    public String getActivityTitle() {
        if (!isAdded()) return null;

        // title is prefixed with spaces
        return "    " + getString(R.string.dialogs);
    }

    @Override
    public boolean isTopTabsNeeded() {
        return false;
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        // Requires setViews to have run first, since the adapter is created there.
        super.restoreState(savedInstanceState);

        adapter.restoreListState(listView);
    }

    @Override
    public void scrollUp() {
        // Selecting position 0 jumps the list to its first dialog.
        if (listView != null) listView.setSelection(0);
    }
}
