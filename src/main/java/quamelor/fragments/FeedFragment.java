/*
 * Shows a vertical feed of tuples whose pages are fetched by a PaginationLoader, which feeds a
 * FeedAdapter through its refresh and next callbacks. The smallest nonzero server timestamp among
 * loaded tuples is kept in currentTimestamp. Each onStart posts an event whose handler uses that
 * timestamp to fetch changed and deleted posts and apply them to the adapter. Started moments are
 * reported as seen through a PostSeenEvent that re-posts itself until its animation time runs out.
 * Video playback state is delegated to a FeedVideosManager, stopped on pause and restarted on
 * resume.
 */
package quamelor.fragments;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import quamelor.App;
import quamelor.Constants;
import quamelor.R;
import quamelor.activities.BaseActivity;
import quamelor.adapters.FeedAdapter;
import quamelor.adapters.FeedItemAdapter;
import quamelor.events.innerdata.PostChangedEvent;
import quamelor.events.innerdata.PostSeenEvent;
import quamelor.events.innerdata.ShowAndClearFeedEvent;
import quamelor.events.innerdata.UpdateChangedPostFromServerEvent;
import quamelor.events.ui.UpdateCurrentUserProfileUIEvent;
import quamelor.events.ui.UpdateDeletionPostUIEvent;
import quamelor.events.ui.UpdatePostLikesUIEvent;
import quamelor.interfaces.AppListViewCurrentPositionListenerInterface;
import quamelor.interfaces.CheckVideoInterface;
import quamelor.interfaces.FeedInterface;
import quamelor.interfaces.FeedVideoManagerInterface;
import quamelor.interfaces.FreshLoadableListViewManagerInterface;
import quamelor.interfaces.MomentInterface;
import quamelor.interfaces.VideoInterface;
import quamelor.managers.AnalyticHelper;
import quamelor.managers.FeedVideosManager;
import quamelor.managers.HorizLoadableListViewManagerPoll;
import quamelor.models.FeedHeaderData;
import quamelor.models.PostWithTuplePosition;
import quamelor.models.RecycleViewHeaderData;
import quamelor.models.apimodels.ChangedPostsById;
import quamelor.models.apimodels.Post;
import quamelor.models.apimodels.RequestForChangedPostsById;
import quamelor.models.apimodels.Tuple;
import quamelor.models.request.factory.MainFeedFactory;
import quamelor.utils.Callback;
import quamelor.utils.SoftArrayList;
import quamelor.utils.helpers.CrashlyticsHelper;
import quamelor.utils.helpers.PaginationLoader;
import quamelor.utils.helpers.Tracer;
import quamelor.utils.helpers.ViewHelper;
import quamelor.utils.helpers.text.SmilesHelper;
import quamelor.views.AppListView;
import quamelor.views.AppVideoViewView;

public class FeedFragment extends BaseMainScreenFragment implements FeedInterface, FeedVideoManagerInterface,
        VideoInterface {

    /**
     * Set in onViewCreated and cleared in onDestroyView only when it still points at this
     * instance, so destroying an older fragment does not unset a newer one.
     */
    private static FeedFragment mInstance;
    /**
     * Static, so players added through addPlayer are shared by every instance and all of them are
     * stopped by stopVideos.
     */
    private static SoftArrayList<AppVideoViewView> mPlayersArray = new SoftArrayList();
    protected FeedAdapter adapter;
    private FeedVideosManager feedVideosManager;
    private LinearLayoutManager layoutManager;

    protected AppListView listView;

    private HorizLoadableListViewManagerPoll mHorizLoadableListViewManagerPoll;
    private HashMap<String, Post> momentsStarted;

    protected long nextTuplesPagePointer;

    View placeholderContainer;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Runs on every scroll in a fixed order: position listener, moment check, video check, then
     * the load check, which only runs for forward scrolls.
     */
    RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {

        private AppListViewCurrentPositionListenerInterface appListViewCurrentPositionListenerInterface;
        private CheckVideoInterface checkVideoInterface;

        boolean isVertical = true;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            checkForCurrentPositionChange();

            if (getMomentInterface() != null) {
                // A zero delta counts as forward here, so dy = 0 gives true and dy = -5 gives
                // false.
                checkMoments((isVertical && dy >= 0) || (!isVertical && dx >= 0));
            }

            if (checkVideoInterface != null) {
                checkVideos();
            }

            // Uses a strict comparison, unlike the moment check, so a zero-delta callback never
            // triggers the load check.
            if ((isVertical && dy > 0) || (!isVertical && dx > 0)) {
                checkForStartLoading();
            }

        }

        private void checkForCurrentPositionChange() {
            if (appListViewCurrentPositionListenerInterface != null && layoutManager != null) {
                appListViewCurrentPositionListenerInterface.currentPositionChanged(layoutManager);
            }
        }

        // Passes the adapter both the partly visible and the fully visible ranges, plus the scroll
        // direction, so it can decide which moment to start.
        public void checkMoments(boolean isForwardScroll) {
            if (getMomentInterface() != null && layoutManager != null) {

                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                int lastCompletelyVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

                getMomentInterface().checkForMoment(firstVisibleItem, lastVisibleItemPosition,
                        firstCompletelyVisibleItemPosition, lastCompletelyVisibleItemPosition, isForwardScroll);
            }
        }

        // The adapter itself serves as the moment interface, so this is null until initData
        // creates it.
        private MomentInterface getMomentInterface() {
            return adapter;
        }

        public void checkVideos() {
            if (checkVideoInterface != null && layoutManager != null) {

                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                checkVideoInterface.checkForVideo(firstVisibleItem);
            }
        }

        // Reads the child count, total item count and first visible position from the layout
        // manager and hands them to the overload.
        private void checkForStartLoading() {
            ViewHelper.assertUiThread();
            final int visibleItemCount = layoutManager.getChildCount();
            final int totalItemCount = layoutManager.getItemCount();
            final int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

            checkForStartLoading(visibleItemCount, totalItemCount, firstVisibleItem);
        }

        private void checkForStartLoading(int visibleItemCount, int totalItemCount, int firstVisibleItem) {
            ViewHelper.assertUiThread();
        }
    };


    /**
     * Read only in onAttach, where it configures the new poll, so changing it after attach does
     * not affect the current poll.
     */
    protected boolean isHorizontalUploadingEnabled = true;

    /**
     * Set by clearData. setViews drops the adapter when it is true so that initData builds a fresh
     * one and refreshes. onStart scrolls to the top and resets it.
     */
    private boolean isClearData = false;

    /**
     * Records a profile update that arrived while the fragment was not resumed, so onResume can
     * apply it.
     */
    private boolean isUpdateCurrentUserProfiles = false;

    /**
     * Comment ids gathered from PostChangedEvent and handed to each
     * UpdateChangedPostFromServerEvent. Ids that event carried are removed once the adapter has
     * applied them.
     */
    private ArrayList<String> commentsToDelete = new ArrayList<>();
    /**
     * Zero means no timestamp is known yet. It is written by loader callbacks and by the async
     * change handler, so every access holds the lock on this.
     */
    private long currentTimestamp = 0;
    /**
     * Created at field initialisation, so it is bound to the looper of the thread that constructs
     * the fragment; it delays the re-posting of PostSeenEvent.
     */
    private Handler handler = new Handler();

    protected PaginationLoader<Tuple> mPaginationLoader = new PaginationLoader<Tuple>();

    /**
     * Created lazily and kept, so every adapter rebuilt by initData receives the same header
     * object.
     */
    private FeedHeaderData recycleViewHeaderData = null;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mInstance = this;
    }

    public static FeedFragment get() {
        return mInstance;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mInstance == this)
            mInstance = null;
    }

    /**
     * Each player is stopped in its own try block, so an exception from one is logged and the rest
     * are still stopped.
     */
    public void stopVideos() {
        for (AppVideoViewView player : mPlayersArray.getList()) {
            try {
                player.stopPlayback();
            } catch (Exception e) {
                Tracer.e(e);
                CrashlyticsHelper.e(e);
            }
        }
    }

    public void updateVideos() {
        Tracer.print();
    }

    public static void addPlayer(AppVideoViewView videoView) {
        mPlayersArray.add(videoView);
    }

    @Override
    protected int getViewId() {
        return R.layout.fragment_feed;
    }

    @Override
    public int getActionBarType() {
        return Constants.UI.ActionBarType.NO_ACTION_BAR;
    }

    /**
     * Gates collection of comment ids in the PostChangedEvent handler.
     */
    public boolean isCheckPostsChanged() {
        return true;
    }

    @Override
    public String getActivityTitle() {
        // Returns an empty title while detached, because getString needs an attached context.
        return !isAdded() ? "" : getString(R.string.quamelor_live_one_moment);
    }

    RecycleViewHeaderData getRecycleViewHeaderData() {
        if (recycleViewHeaderData == null) {
            recycleViewHeaderData = new FeedHeaderData(getBaseActivity(), true);
        }
        return recycleViewHeaderData;
    }

    @Override
    public boolean isHideActionBarOnScroll() {
        return true;
    }

    protected boolean isRefreshDataEnabled() {
        return true;
    }

    @Override
    public boolean isTopTabsNeeded() {
        return false;
    }

    public void onEventMainThread(ShowAndClearFeedEvent event) {
        clearData();
    }

    public void onEventMainThread(PostChangedEvent event) {
        if (isCheckPostsChanged() && !TextUtils.isEmpty(event.getCommentIdToDelete())) {
            commentsToDelete.add(event.getCommentIdToDelete());
        }
    }

    /**
     * Handles only events aimed at this fragment, and only for an active moment with a nonzero
     * start. While animation seconds remain, it re-posts itself after that delay, so a rest of 3
     * re-posts after 3 * MILISECONDS_IN_SECOND. At a rest of 0 it reports the view synchronously.
     * A failed report marks nothing and is not retried.
     */
    public void onEventAsync(PostSeenEvent event) {
        if (event.getBaseFragment() == this) {
            final Post post = event.getPost();
            if (post != null && post.isActiveMoment() && post.getMomentStartAt() != 0) {
                int animRest = post.getAnimationSecRest();
                if (animRest == 0) {
                    boolean isSuccess = BaseActivity.getAppNetworkManager().viewed(post.getId());
                    if (isSuccess) {
                        post.setMomentSeen(true);
                        // The adapter is changed on the UI thread, while the network call above
                        // runs in this handler's thread.
                        ViewHelper.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (adapter != null) {
                                    adapter.setSeenPost(post.getId());
                                }
                            }
                        });
                    }
                } else {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getEventBus().post(new PostSeenEvent(FeedFragment.this, post));
                        }
                    }, animRest * Constants.Data.MILISECONDS_IN_SECOND);
                }
            }
        }
    }

    /**
     * Asks the server only for changes to the adapter's posts made after currentTimestamp. The
     * server's own timestamp then replaces it, unless a page loaded meanwhile changed it, so the
     * next request starts from there. Nothing changes when the response is null.
     */
    public void onEventAsync(final UpdateChangedPostFromServerEvent event) {
        if (event.getBaseFragment() == this && adapter != null) {
            final RequestForChangedPostsById requestForChangedPostsById = new RequestForChangedPostsById();
            // The adapter is read on the UI thread, where its posts change.
            FutureTask<List<String>> postIds = new FutureTask<>(new Callable<List<String>>() {
                @Override
                public List<String> call() {
                    return adapter.getPostsToRefresh();
                }
            });
            ViewHelper.runOnUiThread(postIds);
            // If reading the ids fails, the handler returns without sending any request and
            // currentTimestamp is left unchanged.
            try {
                requestForChangedPostsById.setPostIds(postIds.get());
            } catch (Exception e) {
                return;
            }
            // The timestamp is captured under the lock so the comparison after the network call
            // can detect a change made meanwhile.
            final long requestedTimestamp;
            synchronized (this) {
                requestedTimestamp = currentTimestamp;
            }
            requestForChangedPostsById.setMinUpdatedAt(requestedTimestamp);
            final ChangedPostsById changedPostsById = BaseActivity.getAppNetworkManager().
                    getChangedPostsById(requestForChangedPostsById);
            if (changedPostsById != null) {
                synchronized (this) {
                    if (currentTimestamp == requestedTimestamp) {
                        currentTimestamp = changedPostsById.getCurrentTimestamp();
                    }
                }
                // All adapter changes and the pruning of commentsToDelete happen on the UI thread.
                // A null list of deleted ids is skipped.
                ViewHelper.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.refreshPosts(changedPostsById.getPostRefresh(), event.commentsToDelete);
                        List<String> deletedIds = changedPostsById.getDeletedIds();
                        if (deletedIds != null) {
                            for (String id : deletedIds) {
                                adapter.deletePost(id);
                            }
                        }
                        // Removes only the ids this event carried. Ids collected after the event
                        // was posted, and not in its list, stay for the next refresh.
                        commentsToDelete.removeAll(event.commentsToDelete);
                    }
                });
            }
        }
    }

    /**
     * Removes the post from the adapter if one exists; before initData runs, the event is ignored.
     */
    public void onEventMainThread(UpdateDeletionPostUIEvent event) {
        if (adapter != null) {
            adapter.deletePost(event.getPostId());
        }
    }

    /**
     * Both objects are recreated on every attach, so moments recorded as started are forgotten
     * after a detach and reattach.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        mHorizLoadableListViewManagerPoll = new HorizLoadableListViewManagerPoll(this, isHorizontalUploadingEnabled);
        momentsStarted = new HashMap<>();
    }

    /**
     * Besides scrolling, this resets the action bar offset to 0 and reloads the first page.
     */
    @Override
    public void scrollUp() {
        if (adapter != null) {
            adapter.scrollUp();
            getBaseActivity().setOffsetInActionBar(0);
            mPaginationLoader.refresh();
        }
    }

    @Override
    public void onDetach() {
        if (mHorizLoadableListViewManagerPoll != null) {
            mHorizLoadableListViewManagerPoll.clear();
        }
        super.onDetach();
    }

    /**
     * Returns null before setViews has created the layout manager.
     */
    protected Parcelable getScrollState() {
        return layoutManager == null ? null : layoutManager.onSaveInstanceState();
    }

    public void onEventMainThread(UpdateCurrentUserProfileUIEvent event) {
        updateCurrentUserProfiles();
    }

    /**
     * Applies the update immediately when resumed. Otherwise it sets the flag that onResume
     * checks.
     */
    protected void updateCurrentUserProfiles() {
        if (!isResumed()) {
            isUpdateCurrentUserProfiles = true;
        } else {
            isUpdateCurrentUserProfiles = false;
            if (adapter != null) {
                adapter.updateCurrentUserData();
            }
        }
    }

    /**
     * When no video post is visible, the manager receives a null post and tuple position 0.
     */
    @Override
    public void checkVideosForStartOrStop() {
        if (this.feedVideosManager != null && adapter != null && layoutManager != null) {
            PostWithTuplePosition postWithTuplePosition = adapter.getFirstVisibleVideoPost(layoutManager);
            Post post = null;
            int tuplePosition = 0;
            if (postWithTuplePosition != null) {
                post = postWithTuplePosition.getPost();
                tuplePosition = postWithTuplePosition.getTuplePosition();
            }
            feedVideosManager.checkVideosForStartOrStop(post, tuplePosition);
        }
    }

    /**
     * Videos are stopped before super.onPause; onResume restarts them after choosing which should
     * play.
     */
    @Override
    public void onPause() {
        if (feedVideosManager != null) {
            feedVideosManager.stopActiveVideos();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticHelper.trackScreen("Экран фида");

        // Applies a profile update deferred while the fragment was not resumed.
        if (isUpdateCurrentUserProfiles) {
            updateCurrentUserProfiles();
        }
        // The visible video is chosen before playback restarts, so startActiveVideos works on the
        // current selection.
        checkVideosForStartOrStop();
        if (feedVideosManager != null) {
            feedVideosManager.startActiveVideos();
        }
    }

    /**
     * Each stop saves the scroll position, which restoreState reads back from the same bundle.
     */
    @Override
    public void onStop() {
        super.onStop();
        saveState();
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);
        restoreState();
    }

    /**
     * Saves nothing when the adapter or list is missing; otherwise it replaces any earlier bundle
     * with the current layout manager state under recycler_state.
     */
    protected void saveState() {
        Tracer.print();
        if (adapter != null && listView != null) {
            Tracer.print();
            bundleRecyclerViewState = new Bundle();
            Parcelable listState = listView.getLayoutManager().onSaveInstanceState();
            bundleRecyclerViewState.putParcelable("recycler_state", listState);
        }
    }

    /**
     * Restores only when a bundle was saved and the list exists.
     */
    protected void restoreState() {
        Tracer.print();
        if (bundleRecyclerViewState != null) {
            if (listView != null) {
                // Restore state
                Parcelable listState = bundleRecyclerViewState.getParcelable("recycler_state");
                listView.getLayoutManager().onRestoreInstanceState(listState);
            }
        }
    }

    /**
     * Data setup needs the list size stored in App. If either dimension is still 0, it waits for
     * the first global layout to measure the list, then removes the listener so this runs once.
     */
    @Override
    protected void setViews(View view) {
        final int listH = App.get().getFeedListH();
        final int listW = App.get().getFeedListW();

        listView = (AppListView) view.findViewById(R.id.list);
        placeholderContainer = view.findViewById(R.id.placeholderContainer);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);

        // Setup layout manager

        layoutManager = new LinearLayoutManager(getBaseActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        listView.setLinearLayoutManager(layoutManager);
        listView.setItemAnimator(null);

        // A pending clear discards the adapter so initData creates a new one and reloads.
        if (isClearData) {
            adapter = null;
        }

        // The loader gets its list, factory and callbacks before initData may call refresh.
        initLoader();
        if (listH == 0 || listW == 0) {
            listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    App.get().setFeedListH(listView.getHeight());
                    App.get().setFeedListW(listView.getWidth());
                    // Failures in initData during layout are logged so the listener is still
                    // removed afterwards.
                    try {
                        initData();
                    } catch (Exception e) {
                        Tracer.e(e);
                        CrashlyticsHelper.e(e);
                    }
                    // API levels below 16 only offer the older removal method name.
                    if (Build.VERSION.SDK_INT < 16) {
                        listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
        } else {
            initData();
        }
        listView.setParent(true);
    }

    /**
     * Wires scrolling, pull-to-refresh and both loader callbacks. A refresh replaces the adapter's
     * items; a next page appends to them.
     */
    private void initLoader() {
        listView.addOnScrollListener(onScrollListener);

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(isRefreshDataEnabled());
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    mPaginationLoader.refresh();
                    // The spinner is hidden right away rather than when the load completes.
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        }

        mPaginationLoader.setList(listView, 20);
        mPaginationLoader.setRequestFactory(getFactory());
        mPaginationLoader.setRefreshCallback(new Callback<ArrayList<Tuple>>() {
            @Override
            public void call(ArrayList<Tuple> items) {
                // The placeholder is updated even when the adapter is null, so an empty or failed
                // first load still shows it.
                setEmptyView(items.isEmpty());// todo: error handle
                if (adapter != null) {
                    // Both callbacks lower currentTimestamp to the oldest tuple timestamp seen
                    // before the adapter is updated.
                    setCurrentTimestamp(items);
                    adapter.setItems(items);
                }
            }
        });

        mPaginationLoader.setNextCallback(new Callback<ArrayList<Tuple>>() {
            @Override
            public void call(ArrayList<Tuple> items) {
                if (adapter != null) {
                    setCurrentTimestamp(items);
                    adapter.addAll(items);
                }
            }
        });
    }

    /**
     * A network error takes priority over an empty result and makes the placeholder a tap-to-retry
     * button. Otherwise an empty result shows the no-posts text, and any other result hides the
     * placeholder, shows the list and clears the placeholder with layout 0.
     */
    private void setEmptyView(boolean empty) {
        if (mPaginationLoader.isNetworkError()) {// network error
            placeholderContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPaginationLoader.refresh();
                }
            });
            placeholderContainer.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            View view = ViewHelper.setView(placeholderContainer, R.layout.item_no_network_view);
            TextView textView = (TextView) view.findViewById(R.id.networkProblems);
            SmilesHelper.addSmiles(R.string.network_problems_msg, textView);
        } else if (empty) {
            placeholderContainer.setOnClickListener(null);
            placeholderContainer.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            View view = ViewHelper.setView(placeholderContainer, R.layout.item_empty_view);
            view.setVisibility(View.VISIBLE);
            ((TextView) view).setText(R.string.there_is_no_posts);
        } else {
            placeholderContainer.setOnClickListener(null);
            placeholderContainer.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            ViewHelper.setView(placeholderContainer, 0);
        }
    }

    /**
     * Subclasses can override this to load a different feed with the same loader.
     */
    @NonNull
    protected PaginationLoader.PaginationRequestFactory<Tuple> getFactory() {
        return new MainFeedFactory();
    }

    /**
     * Only sets the flag; the work happens in setViews and onStart.
     */
    protected void clearData() {
        isClearData = true;
    }

    /**
     * Every start posts a change request, so the adapter receives changes newer than
     * currentTimestamp and applies pending comment deletions.
     */
    @Override
    public void onStart() {
        if (isClearData) {
            if (listView != null) {
                listView.scrollToPosition(0);
            }
            isClearData = false;
        }
        getEventBus().post(new UpdateChangedPostFromServerEvent(this, commentsToDelete));
        super.onStart();
    }

    /**
     * The video manager is created once. A missing adapter is created empty and the first page
     * requested. An existing adapter is treated as recovery and has its moments restarted.
     */
    private void initData() {

        boolean isRecoveryState = false;
        boolean isCheckVideosForStartOrStop = false;

        if (feedVideosManager == null) {
            feedVideosManager = new FeedVideosManager(getBaseActivity(), this);
            isCheckVideosForStartOrStop = true;
        }

        if (adapter == null) {

            final int listH = App.get().getFeedListH();
            final int listW = App.get().getFeedListW();

            nextTuplesPagePointer = 0;
            List<Tuple> tuples = new ArrayList<>();
            adapter = new FeedAdapter(this, tuples, listH, listW,
                    mHorizLoadableListViewManagerPoll, this, getRecycleViewHeaderData(), isMoments(), this);
            adapter.setClearBeforeAddToTop(true);
            mPaginationLoader.refresh();
        } else {
            isRecoveryState = true;
        }
        adapter.setLayoutManager(layoutManager);
        listView.setAdapter(adapter);

        if (isRecoveryState) {
            adapter.startMomentsAfterRecovery();
        }

        // Videos are started here only the first time the manager is created and only when already
        // resumed; otherwise onResume starts them.
        if (isCheckVideosForStartOrStop && isResumed()) {
            checkVideosForStartOrStop();
            if (feedVideosManager != null) {
                feedVideosManager.startActiveVideos();
            }
        }
    }


    public FreshLoadableListViewManagerInterface getFreshLoadableListViewManagerInterface() {
        return null;
    }

    public boolean isLoadDataOnce() {
        return false;
    }

    public boolean isMoments() {
        return false;
    }

    @Override
    protected void setActions() {
    }

    /**
     * Keeps the smallest nonzero tuple timestamp. With 0 stored and tuples of 500, 300 and 0, the
     * result is 300. A later page with 400 leaves 300, while one with 200 lowers it to 200.
     */
    protected synchronized void setCurrentTimestamp(List<Tuple> tuples) {
        if (tuples != null) {
            for (Tuple tuple : tuples) {
                if (tuple != null && tuple.getCurrentTimestamp() != 0) {
                    if (currentTimestamp == 0 || currentTimestamp > tuple.getCurrentTimestamp()) {
                        currentTimestamp = tuple.getCurrentTimestamp();
                    }
                }
            }
        }
    }

    public void onEventMainThread(UpdatePostLikesUIEvent event) {
        if (adapter != null) {
            adapter.updatePostLiked(event.getPost());
        }
    }

    /*Interfaces interaction - FeedInterface, FeedVideoManagerInterface, VideoInterface*/

    @Override
    public void handlePostOpened(FeedItemAdapter feedItemAdapter, int feedItemAdapterPosition) {
        // Starts the moment at the vertical position of the opened item, if the adapter exists.
        if (adapter != null) {
            adapter.startMomentIfNeed(feedItemAdapter.getVerticalPosition());
        }
    }

    @Override
    public void handleMomentStarted(Post post) {
        // A repeated id replaces the earlier entry. Posting PostSeenEvent begins the
        // seen-reporting cycle handled in onEventAsync.
        momentsStarted.put(post.getId(), post);
        getEventBus().post(new PostSeenEvent(this, post));
    }

    @Override
    public Post hasMomentStarted(String postId) {
        // Returns null for a post whose moment was not started since the last attach.
        return momentsStarted.get(postId);
    }

    @Override
    public int getVideoState(Post post, int tuplePosition) {
        // Without a manager, this getter returns WAIT_STATE, the buffer getter returns 0 and the
        // sound getter returns false. The setters do nothing.
        return feedVideosManager == null ? FeedVideosManager.WAIT_STATE : feedVideosManager.getVideoState(post, tuplePosition);
    }

    /**
     * Forwards the post to the adapter for the given tuple position; before initData creates the
     * adapter, the call does nothing.
     */
    @Override
    public void updatePost(Post post, int tuplePosition) {
        if (adapter != null) {
            adapter.updatePost(post, tuplePosition);
        }
    }

    @Override
    public void setVideoState(Post post, int tuplePosition, int state) {
        if (feedVideosManager != null) {
            feedVideosManager.setVideoState(post, tuplePosition, state);
        }
    }

    @Override
    public int getBufferPercentage(Post post, int tuplePosition) {
        return feedVideosManager == null ? 0 : feedVideosManager.getBufferPercentage(post, tuplePosition);
    }

    @Override
    public void setBufferPercentage(Post post, int tuplePosition, int bufferPercentage) {
        if (feedVideosManager != null) {
            feedVideosManager.setBufferPercentage(post, tuplePosition, bufferPercentage);
        }
    }

    @Override
    public boolean isSoundEnable(Post post, int tuplePosition) {
        return feedVideosManager == null ? false : feedVideosManager.isSoundEnable(post, tuplePosition);
    }

    @Override
    public void setSoundEnable(Post post, int tuplePosition, boolean soundEnable) {
        if (feedVideosManager != null) {
            feedVideosManager.setSoundEnable(post, tuplePosition, soundEnable);
        }
    }

    /**
     * Passes the player to the manager for the given post and position; the call has no effect
     * until initData creates the manager.
     */
    @Override
    public void setMediaPlayer(Post post, int tuplePosition, MediaPlayer mediaPlayer) {
        if (feedVideosManager != null) {
            feedVideosManager.setMediaPlayer(post, tuplePosition, mediaPlayer);
        }
    }

}
