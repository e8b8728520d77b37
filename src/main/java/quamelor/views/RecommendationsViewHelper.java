/*
 * Builds the recommended-users panel for a fragment and fills it with data. showRecommendations
 * creates a helper, which inflates the layout, attaches a vertical and a horizontal RecyclerView
 * to their adapters, and fills them at once from the in-memory or stored recommendations. One
 * main-loop pass later it runs the contacts-permission check, which, through PermissionHelper,
 * queues a network fetch on a shared background thread. The fetch stores the result and posts back
 * to the main thread to fill the lists again. Callers can also forward follow changes to both
 * lists and save and restore the horizontal list's position.
 */
package quamelor.views;

import android.Manifest;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.WorkerThread;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import quamelor.App;
import quamelor.R;
import quamelor.activities.BaseActivity;
import quamelor.adapters.RecommendationHorizontalAdapter;
import quamelor.adapters.RecommendationVerticalAdapter;
import quamelor.events.innerdata.ShowAndClearFeedEvent;
import quamelor.events.ui.UpdateFollowUIEvent;
import quamelor.models.RecommendationContact;
import quamelor.models.apimodels.BaseServerUser;
import quamelor.storage.CommonStorage;
import quamelor.utils.MainHandler;
import quamelor.utils.helpers.HandlerThreadHelper;
import quamelor.utils.helpers.PermissionHelper;
import quamelor.utils.helpers.Profiler;
import quamelor.utils.helpers.Tracer;
import quamelor.utils.helpers.ViewHelper;

public class RecommendationsViewHelper {
    /**
     * Background thread shared by every instance. Tasks are posted with
     * RecommendationsViewHelper.class as their tag, so clearTasks with that tag drops any fetch
     * still pending before a new one is queued.
     */
    public static final HandlerThreadHelper RECOMMENDATIONS_THREAD = new HandlerThreadHelper(
            "RECOMMENDATIONS_THREAD");

    private final String KEY_RECOMMENDATIONS_RECYCLER_STATE = "recommendations_recycler_state";

    /**
     * Returns null when show is false. In that case ViewHelper.setView gets null for the container
     * instead of a new panel. When show is true, init runs fully before its view is handed to the
     * container.
     */
    public static RecommendationsViewHelper showRecommendations(View recommendationsContainer, boolean show, Fragment fragment, boolean showCloseButton, boolean showFindFriends, boolean showFirstList) {
        RecommendationsViewHelper recommendationsViewHelper = null;
        if (show) {
            Tracer.print();
            recommendationsViewHelper = new RecommendationsViewHelper();
            recommendationsViewHelper.init((ViewGroup) recommendationsContainer, fragment, showCloseButton, showFindFriends, showFirstList);
            ViewHelper.setView(recommendationsContainer, recommendationsViewHelper.view);
        } else {
            ViewHelper.setView(recommendationsContainer, null);
        }
        return recommendationsViewHelper;
    }

    private BaseActivity activity;

    private Fragment fragment;

    private View closeButton;

    private View bottomBarLL;

    private ViewGroup container;

    private RecyclerView recyclerView;

    private RecyclerView horizontalRecyclerView;

    private TextView findFriendsTV;

    private TextView startTV;

    private View recommendedSubscriptionsLL;

    private View view;

    private RecommendationVerticalAdapter adapter;

    private RecommendationHorizontalAdapter adapter2;

    private ArrayList<BaseServerUser> recommendedUsers;

    /**
     * Written by requestRecommendations on the worker thread and read on the main thread by the
     * find-friends click and checkContactPermission. It is volatile so the main thread sees the
     * worker's write.
     */
    private volatile ArrayList<BaseServerUser> friendsRecommendedUsers = null;

    /**
     * Starts as an empty list, so the find-friends click never passes null here.
     */
    private List<RecommendationContact> contactsUsers = new ArrayList<>();

    private boolean isContactsPermitted;

    private boolean showCloseButton;

    private boolean showFindFriends;

    private boolean showFirstList;

    private void init(ViewGroup container, Fragment fragment, boolean showCloseButton, boolean showFindFriends, boolean showFirstList) {
        // Inflated with attachToRoot false. The view only joins the container when
        // showRecommendations passes it to ViewHelper.setView.
        view = ViewHelper.getLayoutInflater().inflate(R.layout.fragment_feed_recommendations, container, false);
        this.container = container;
        this.showCloseButton = showCloseButton;
        this.showFindFriends = showFindFriends;
        this.showFirstList = showFirstList;

        // The panel stays collapsed at zero height until setData measures it with WRAP_CONTENT.
        // The user never sees a half-filled panel.
        ViewHelper.setHeight(view, 0);

        this.activity = (BaseActivity) fragment.getActivity();
        this.fragment = fragment;

        recommendedSubscriptionsLL = view.findViewById(R.id.recommendedSubscriptionsLL);
        bottomBarLL = view.findViewById(R.id.bottomBarLL);
        closeButton = view.findViewById(R.id.closeButton);
        recyclerView = (RecyclerView) view.findViewById(R.id.verticalRecyclerView);
        horizontalRecyclerView = (RecyclerView) view.findViewById(R.id.horizontalRecyclerView);
        findFriendsTV = (TextView) view.findViewById(R.id.findFriendsTV);
        startTV = (TextView) view.findViewById(R.id.startTV);
        startTV.setVisibility(View.GONE);

        if (closeButton != null) {
            closeButton.setVisibility(showCloseButton ? View.VISIBLE : View.GONE);
        }

        if (findFriendsTV != null) {
            findFriendsTV.setVisibility(showFindFriends ? View.VISIBLE : View.GONE);
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(showFirstList ? View.VISIBLE : View.GONE);
        }
        setAdapter();

        if (findFriendsTV != null) {
            findFriendsTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.openRecommendationContacts(friendsRecommendedUsers, contactsUsers);
                }
            });
        }
        if (startTV != null) {
            startTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onBackPressed();
                    BaseActivity.getEventBus().post(new ShowAndClearFeedEvent());
                }
            });
        }
        // Saves the choice not to show feed recommendations, then removes the panel from the
        // container that init received.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonStorage.saveShowFeedRecommendations(false);
                ViewHelper.setView(container, null);
            }
        });
        setData();

        // check contact permission on the next main loop cycle
        MainHandler handler = new MainHandler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                checkContactPermission();
            }
        });
    }

    /**
     * Each adapter is created only if it is null, so calling this again keeps the existing
     * adapters and their items. A new LinearLayoutManager is set on each list every time.
     */
    private void setAdapter() {
        if (adapter == null) {
            adapter = new RecommendationVerticalAdapter(fragment);
        }

        if (adapter2 == null) {
            adapter2 = new RecommendationHorizontalAdapter(fragment);
        }

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(App.get());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);

        LinearLayoutManager linearLayoutManager2 = new LinearLayoutManager(App.get());
        linearLayoutManager2.setOrientation(LinearLayoutManager.HORIZONTAL);
        horizontalRecyclerView.setLayoutManager(linearLayoutManager2);
        horizontalRecyclerView.setAdapter(adapter2);

        Tracer.print();
    }

    /**
     * Sends the user id and follow state to both adapters, so both lists show the change for that
     * user.
     */
    public void onEventMainThread(UpdateFollowUIEvent event) {
        if (adapter != null) {
            adapter.updateFollowUI(event.getUserId(), event.isUnFollow());
        }
        if (adapter2 != null) {
            adapter2.updateFollowUI(event.getUserId(), event.isUnFollow());
        }
    }

    /**
     * Returns true only when both recommendation lists are already loaded; in that case the lists
     * are filled again at once. Otherwise it returns false. That covers a fragment with no
     * activity, and also the normal path where the fetch is started through
     * PermissionHelper.safeRun with READ_CONTACTS.
     */
    public boolean checkContactPermission() {
        boolean request = true;

        if (recommendedUsers != null && friendsRecommendedUsers != null) {
            setData();
        } else {
            FragmentActivity activity = fragment.getActivity();
            if (activity == null) {
                request = false;
            } else {
                PermissionHelper.safeRun(activity, new Runnable() {
                    @Override
                    public void run() {
                        isContactsPermitted = true;
                        RECOMMENDATIONS_THREAD.clearTasks(RecommendationsViewHelper.class);
                        // clearTasks above runs first, so repeated checks leave at most one
                        // pending fetch in the queue.
                        RECOMMENDATIONS_THREAD.post(RecommendationsViewHelper.class, new Runnable() {
                            @Override
                            public void run() {
                                requestRecommendations();
                            }
                        });
                    }
                }, Manifest.permission.READ_CONTACTS);
                request = false;
            }
        }
        return request;
    }


    @WorkerThread
    private void requestRecommendations() {
        Profiler.Timing timer1 = Profiler.getNewInstance();
        timer1.start();
        if (recommendedUsers == null) {
            final ArrayList<BaseServerUser> tmp = BaseActivity.getAppNetworkManager().getRecommendations();
            CommonStorage.saveRecommendations(tmp);
            MainHandler mainHandler = new MainHandler();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    recommendedUsers = tmp;
                }
            });
        }
        timer1.stop();
        Tracer.print(timer1.getFullReport());

        // Left as an empty list, not null. Once recommendedUsers is also set,
        // checkContactPermission only calls setData and does not fetch again.
        friendsRecommendedUsers = new ArrayList<>();

        ViewHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setData();
            }
        });
    }

    /**
     * Uses the in-memory list if there is one, otherwise the stored list. Followed users are
     * dropped only when CommonStorage says to filter them.
     */
    private void setData() {
        Tracer.print();
        ArrayList<BaseServerUser> recommendedUsers = null;
        if (this.recommendedUsers != null) {
            recommendedUsers = this.recommendedUsers;
        } else {
            recommendedUsers = CommonStorage.getRecommendations();
        }

        // remove already followed
        if (recommendedUsers != null) {
            if (CommonStorage.isFilterRecommendations()) {
                // Removes items from the list in place. When the list is the in-memory field, the
                // removals stay for later calls.
                Iterator<BaseServerUser> iterator = recommendedUsers.iterator();
                while (iterator.hasNext()) {
                    BaseServerUser user = iterator.next();
                    if (user.isFollowing()) {
                        iterator.remove();
                    }
                }
            }
        }

        ArrayList<BaseServerUser> subList1 = new ArrayList<>();
        ArrayList<BaseServerUser> subList2 = new ArrayList<>();

        if (recommendedUsers != null) {
            if (showFirstList) {
                // The first four users go to the vertical list and the rest to the horizontal one.
                // With 10 users that is 4 and 6; with exactly 4 it is 4 and 0. With 3 users,
                // subList(0, 4) throws, so the catch puts all 3 in the vertical list and leaves
                // the horizontal one empty.
                try {
                    subList1 = new ArrayList<>();
                    subList2 = new ArrayList<>();
                    subList1.addAll(recommendedUsers.subList(0, 4));
                    subList2.addAll(recommendedUsers.subList(4, recommendedUsers.size()));
                } catch (Exception e) {
                    subList1 = new ArrayList<>();
                    subList2 = new ArrayList<>();
                    subList1.addAll(recommendedUsers);
                }
            } else {
                // With the first list turned off, every user goes to the horizontal list.
                subList2.addAll(recommendedUsers);
            }
        }

        // Each adapter is updated only while it is empty. Later calls, such as the one after the
        // network fetch, never replace items already shown.
        if (adapter != null && adapter.getItemCount() == 0) {
            adapter.update(subList1);
        }
        if (adapter2 != null && adapter2.getItemCount() == 0) {
            adapter2.update(subList2);
        }

        CommonStorage.saveFeedRecommendationsShown(true);

        boolean list1NotEmpty = subList1.size() > 0;
        boolean list2NotEmpty = subList2.size() > 0;
        // Visibility here follows the split lists, not the showFirstList flag that init applied.
        // An empty list is hidden.
        recyclerView.setVisibility(list1NotEmpty ? View.VISIBLE : View.GONE);
        horizontalRecyclerView.setVisibility(list2NotEmpty ? View.VISIBLE : View.GONE);

        boolean itemsNotHidden = list1NotEmpty || list2NotEmpty;
        // The panel stays visible even with no users when the find-friends link is enabled. Only
        // the inner recommendations block is hidden in that case.
        if (itemsNotHidden || showFindFriends) {
            this.view.setVisibility(View.VISIBLE);
        } else {
            this.view.setVisibility(View.GONE);
        }
        recommendedSubscriptionsLL.setVisibility(itemsNotHidden ? View.VISIBLE : View.GONE);

        // Releases the zero height set in init, now that the lists hold their data.
        ViewHelper.setHeight(this.view, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private Bundle bundleRecyclerViewState;

    /**
     * Saves only the horizontal list's layout-manager state. It is kept in a Bundle field on this
     * instance, not in any outgoing state.
     */
    public void saveState() {
        Tracer.print();
        if (adapter != null && horizontalRecyclerView != null) {
            bundleRecyclerViewState = new Bundle();
            Parcelable listState = horizontalRecyclerView.getLayoutManager().onSaveInstanceState();
            bundleRecyclerViewState.putParcelable(KEY_RECOMMENDATIONS_RECYCLER_STATE, listState);

        }
    }

    /**
     * Restores from the Bundle that saveState kept on this instance and ignores
     * savedInstanceState. Nothing happens if saveState has not run yet.
     */
    public void restoreState(Bundle savedInstanceState) {
        if (bundleRecyclerViewState != null && horizontalRecyclerView != null) {
            Parcelable listState = bundleRecyclerViewState.getParcelable(KEY_RECOMMENDATIONS_RECYCLER_STATE);
            horizontalRecyclerView.getLayoutManager().onRestoreInstanceState(listState);
        }
    }
}
