/*
 * Shows a paged, pull-to-refresh list of notifications, either the current user's own or their
 * friends' grouped actions, depending on the type given to setData before the views are built. A
 * LoadableListViewManager drives the loading: it calls back into the two load methods, using the
 * offsets from getOffsetToLoad and getFreshOffsetToLoad, and getList then unpacks each response
 * and stores nextPagePointer for the following page. onPause remembers the first visible item, and
 * from the second onResume on, that position is restored and the list is reloaded. A user profile
 * or post handed in through the setters is opened once on resume and then cleared.
 */
package quamelor.fragments;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import quamelor.Constants;
import quamelor.R;
import quamelor.activities.BaseActivity;
import quamelor.adapters.NotificationsAdapter;
import quamelor.events.ui.UpdateNotificationCounterUIEvent;
import quamelor.interfaces.LoadableListViewManagerInterface;
import quamelor.managers.AnalyticHelper;
import quamelor.managers.LoadableListViewManager;
import quamelor.managers.SharedPreferencesManager;
import quamelor.models.apimodels.BaseResponse;
import quamelor.models.apimodels.Notification;
import quamelor.models.apimodels.NotificationsTuple;
import quamelor.models.apimodels.Peer;
import quamelor.models.apimodels.Post;
import quamelor.utils.helpers.ViewHelper;

public class NotificationsFragment extends BaseFragment implements LoadableListViewManagerInterface<Notification> {

    /**
     * Passed to the adapter as its pull-to-refresh flag.
     */
    private static final boolean IS_UPDATE_BY_PULL_TO_REFRESH = true;
    private ListView listView;
    View placeholderContainer;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Chooses the empty-view text, the friends flag sent to the server and which list getList
     * takes from the response.
     */
    private int type = Constants.Data.NotificationFragmentTypes.CURRENT_USER_TYPE;
    /**
     * The manager and the adapter outlive view recreation, so setAdapter can reuse them and keep
     * the loaded items.
     */
    private LoadableListViewManager loadableListViewManager = null;
    private NotificationsAdapter adapter = null;
    /**
     * False until the first onResume, so the first resume does not restore a position or trigger a
     * reload.
     */
    private boolean isUpdate = false;
    /**
     * Starts at 0, which getList treats as "first page not yet stored" when it decides whether to
     * reset the unread counter.
     */
    private long nextPagePointer;
    /**
     * For the friends type this holds the item's createdAt as text, otherwise the notification id,
     * matching what adapter.setStartCommentPosition is given.
     */
    private String firstVisibleItemId = null;
    private String commentIdToOpen;
    private Post postToOpen;
    private String userToOpen = null;

    /**
     * Must run before setViews, because type is read there and when the adapter is created;
     * changing type later does not reach an adapter that already exists.
     */
    public void setData(int type, String commentIdToOpen, Post postToOpen, String userToOpen) {

        this.type = type;
        this.commentIdToOpen = commentIdToOpen;
        this.postToOpen = postToOpen;
        this.userToOpen = userToOpen;
    }

    public void setPostToOpen(String commentId, Post post) {

        this.commentIdToOpen = commentId;
        this.postToOpen = post;
    }

    public void setUserToOpen(String userToOpen) {
        this.userToOpen = userToOpen;
    }

    @Override
    public void onDetach() {

        if (loadableListViewManager != null)
            loadableListViewManager.clearPartially();          // clear data to loading when open fragment again

        super.onDetach();
    }

    @Override
    protected int getViewId() {
        return R.layout.fragment_listview_with_refresh_control;
    }

    @Override
    protected void setViews(View view) {

        listView = (ListView) view.findViewById(R.id.listView);
        placeholderContainer = view.findViewById(R.id.placeholderContainer);
        ViewHelper.setView(placeholderContainer, R.layout.item_empty_view);
        TextView v = (TextView) view.findViewById(R.id.emptyViewForListView);
        v.setText(getString(type == Constants.Data.NotificationFragmentTypes.FRIEND_TYPE ? R.string.no_notifications : R.string.you_have_no_notifications));
        listView.setEmptyView(v);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        setAdapter();
    }

    /**
     * On the first view build this creates the adapter and the manager with the page size. On a
     * rebuild it only points the existing manager at the new ListView. The swipe layout is set
     * every time because the view holding it is new.
     */
    private void setAdapter() {
        if (adapter == null)
            adapter = new NotificationsAdapter(getBaseActivity(), new ArrayList<>(), IS_UPDATE_BY_PULL_TO_REFRESH, type);
        listView.setAdapter(adapter);
        if (loadableListViewManager == null) {
            loadableListViewManager = new LoadableListViewManager(this);
            loadableListViewManager.setItemsCountToLoad(Constants.Data.CorrectDataLimitValues.LOADABLE_NOTIFICATIONS_LIST_ITEM_COUNT_TO_LOAD);
            loadableListViewManager.init(listView, this, adapter);
        } else
            loadableListViewManager.setList(listView);
        loadableListViewManager.setSwipeRefreshLayout(swipeRefreshLayout);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (adapter != null && listView != null)
            adapter.saveListState(listView);
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);
        adapter.restoreListState(listView);
    }

    @Override
    protected void setActions() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(true);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Pull-to-refresh reloads from the fresh offset, which getFreshOffsetToLoad
                    // fixes at 0.
                    loadableListViewManager.loadFreshListFromServer();
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (loadableListViewManager != null && adapter != null) {
            // An id is stored only when the adapter returns an item for the manager's first
            // visible position.
            int pos = loadableListViewManager.getFirstVisibleItemPosition();
            Notification n = adapter.getItem(pos);
            if (n != null) {
                if (type == Constants.Data.NotificationFragmentTypes.FRIEND_TYPE)
                    firstVisibleItemId = n.getCreatedAt() + "";
                else
                    firstVisibleItemId = n.getId();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticHelper.trackScreen("Экран уведомлений(вкладка)");

        // The first resume only sets the flag. Later resumes restore the scroll position and
        // reload with the current item count, so 40 loaded items ask for a fresh list of 40.
        if (!isUpdate) {
            isUpdate = true;
        } else {
            if (loadableListViewManager != null && adapter != null) {
                if (listView != null) {
                    adapter.setStartCommentPosition(listView, firstVisibleItemId);
                    // Cleared so a later resume cannot reuse an old anchor.
                    firstVisibleItemId = null;
                }
                loadableListViewManager.loadFreshListFromServer(adapter.getCount());
            }
        }

        // The target is nulled after opening, so a later resume does not open it again.
        if (userToOpen != null) {

            getBaseActivity().openUserProfile(userToOpen);
            userToOpen = null;
        }

        if (postToOpen != null) {

            Peer user = postToOpen.getPeer();
            getBaseActivity().startDetailPostActivity(postToOpen, user, commentIdToOpen);
            postToOpen = null;
            commentIdToOpen = null;
        }
    }

    @Override
    public BaseResponse loadDataForLoadableListFromServer(long offsetToLoad, int count, boolean isGotErrorFromServer) {

        boolean isFriends = type == Constants.Data.NotificationFragmentTypes.FRIEND_TYPE;
        // isFriends picks which kind of notifications is requested; the retry state is passed
        // inverted as the third argument.
        return BaseActivity.getAppNetworkManager().getNotifications(offsetToLoad, count, !isGotErrorFromServer, false, isFriends);
    }

    @Override
    public long getOffsetToLoad() {

        return nextPagePointer;
    }

    @Override
    public BaseResponse loadFreshDataForLoadableListFromServer(long offsetToLoad, int count, boolean isGotErrorFromServer) {

        // Fresh loads ignore offsetToLoad and always start at 0, matching getFreshOffsetToLoad.
        return loadDataForLoadableListFromServer(0, count, isGotErrorFromServer);
    }

    @Override
    public long getFreshOffsetToLoad() {

        return 0;
    }

    @Override
    public List<Notification> getList(BaseResponse result, boolean isFreshList) {

        List<Notification> notifications = null;

        try {
            NotificationsTuple tupleNew = (NotificationsTuple) result.getData();

            // The check runs before nextPagePointer is overwritten below, so a value of 0 still
            // means no page has been stored yet.
            if (type == Constants.Data.NotificationFragmentTypes.CURRENT_USER_TYPE) {
                // first page loaded: reset the unread notifications counter
                if (isFreshList || nextPagePointer == 0) {
                    SharedPreferencesManager.clearNewNotifications(getBaseActivity());
                    getEventBus().post(new UpdateNotificationCounterUIEvent());
                }
            }

            nextPagePointer = tupleNew.getNextTuplePagePointer();
            // After a fresh load, the manager is told that older pages remain and is given the new
            // pointer.
            if (isFreshList && loadableListViewManager != null)
                loadableListViewManager.setOldestMessageLoaded(false, nextPagePointer);

            // Friends get grouped user actions; the current user gets individual notifications.
            notifications = (type == Constants.Data.NotificationFragmentTypes.FRIEND_TYPE) ? tupleNew.getUserActionGroups() : tupleNew.getUserNotifications();
        } catch (Exception e) {
        }

        // Stays null when result does not hold a NotificationsTuple or when any step in the try
        // throws.
        return notifications;
    }

    /**
     * The parent pager calls this for the "you" tab; selection 0 jumps to the top of the list.
     */
    public void scrollUp() {

        if (listView != null)
            listView.setSelection(0);
    }
}
