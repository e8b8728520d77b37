/*
 * Abstract base for fragments that show a vertical feed of tuples, paged from the server through
 * the app network manager. Setup is lazy: setViews finds the list and waits until the list size is
 * known, then initData builds the video manager, adapter and loadable list manager, and reuses any
 * that survived a view rebuild. Event handlers keep the adapter in step with seen moments, likes,
 * deletions and posts changed on the server. A pending-comment list is shared between the main
 * thread and async handlers. Video callbacks from the adapter are forwarded to FeedVideosManager
 * with defaults when it is absent.
 */
package quamelor.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import quamelor.App;
import quamelor.Constants;
import quamelor.R;
import quamelor.activities.BaseActivity;
import quamelor.adapters.FeedAdapter;
import quamelor.adapters.FeedItemAdapter;
import quamelor.events.innerdata.PostChangedEvent;
import quamelor.events.innerdata.PostSeenEvent;
import quamelor.events.innerdata.UpdateChangedPostFromServerEvent;
import quamelor.events.ui.UpdateCurrentUserProfileUIEvent;
import quamelor.events.ui.UpdateDeletionPostUIEvent;
import quamelor.events.ui.UpdatePostLikesUIEvent;
import quamelor.interfaces.FeedInterface;
import quamelor.interfaces.FeedVideoManagerInterface;
import quamelor.interfaces.FreshLoadableListViewManagerInterface;
import quamelor.interfaces.LoadableListViewManagerInterface;
import quamelor.interfaces.VideoInterface;
import quamelor.managers.FeedVideosManager;
import quamelor.managers.HorizLoadableListViewManagerPoll;
import quamelor.managers.LoadableListViewManager;
import quamelor.models.PostWithTuplePosition;
import quamelor.models.RecycleViewHeaderData;
import quamelor.models.apimodels.BaseResponse;
import quamelor.models.apimodels.ChangedPostsById;
import quamelor.models.apimodels.Post;
import quamelor.models.apimodels.RequestForChangedPostsById;
import quamelor.models.apimodels.Tuple;
import quamelor.models.apimodels.Tuples;
import quamelor.utils.helpers.CrashlyticsHelper;
import quamelor.utils.helpers.Tracer;
import quamelor.utils.helpers.ViewHelper;
import quamelor.views.AppListView;

/**
 * Subclasses supply the header data and opt into features through the boolean and text hooks,
 * whose defaults here turn the features off.
 */
public abstract class BaseFeedFragment extends BaseMainScreenFragment implements LoadableListViewManagerInterface<Tuple>,
        FeedInterface, FeedVideoManagerInterface, VideoInterface {

    /**
     * One saved scroll state per fragment instance. The state saved when this fragment last
     * stopped decides what restoreState applies.
     */
    private Bundle mBundleRecyclerViewState;
    private final String KEY_RECYCLER_STATE = "recycler_state";


    private SwipeRefreshLayout swipeRefreshLayout;

    private LoadableListViewManager loadableListViewManager;
    private AppListView list;
    private FeedVideosManager feedVideosManager;
    protected FeedAdapter adapter;
    private LinearLayoutManager layoutManager;

    /**
     * Offset of the next page to request. It is reset to 0 whenever a new adapter is built and
     * replaced from every parsed server response in getList.
     */
    protected long nextTuplesPagePointer;

    /**
     * Started moments keyed by post id, rebuilt empty on every attach; a second start of the same
     * id replaces the earlier entry.
     */
    private HashMap<String, Post> momentsStarted;

    /**
     * Built in onAttach from isHorizontalUploadingEnabled as it is at that moment, so a subclass
     * must set that flag before attach for it to take effect.
     */
    private HorizLoadableListViewManagerPoll mHorizLoadableListViewManagerPoll;
    protected boolean isHorizontalUploadingEnabled = true;
    /**
     * Set by clearData. setViews then drops the adapter and list manager so initData rebuilds
     * them, and onStart scrolls to the top and resets the flag.
     */
    private boolean isClearData = false;

    private boolean isUpdateCurrentUserProfiles = false;

    /**
     * Always true, so the changed-posts check in the async handler is never skipped on this term.
     */
    private static final boolean IS_UPDATE_BY_PULL_TO_REFRESH = true;
    /**
     * Comment ids waiting to be removed from posts. It is written on the main thread and drained
     * on an async thread, and both sides lock the list itself.
     */
    private ArrayList<String> commentsToDelete = new ArrayList<String>();
    /**
     * Sent as minUpdatedAt when asking for changed posts. It is seeded from loaded tuples and then
     * replaced by the server timestamp after each successful check.
     */
    private long currentTimestamp = 0;
    /**
     * A no-argument Handler uses the looper of the constructing thread. Here it re-posts seen
     * events after a delay.
     */
    private Handler handler = new Handler();

    /**
     * Records a comment for deletion only when the subclass opts in through isCheckPostsChanged;
     * null or empty ids are ignored.
     */
    public  void onEventMainThread(PostChangedEvent event) {
        if(isCheckPostsChanged() && !TextUtils.isEmpty(event.getCommentIdToDelete())) {
            synchronized (commentsToDelete) {
                commentsToDelete.add(event.getCommentIdToDelete());
            }
        }
    }

    /**
     * Ignores events meant for other fragments and acts only on active moments that have a start
     * time. With no animation time left it makes a blocking viewed call; on success the post is
     * marked seen and the adapter is updated on the UI thread. A failed call leaves the post
     * unseen, and this path does not retry it. Otherwise the same event is re-posted after the
     * remaining seconds times the constant, and is checked again when it arrives.
     */
    public synchronized void onEventAsync(final PostSeenEvent event){
        if(event.getBaseFragment() != this) {
            return;
        } else {
            final Post post = event.getPost();
            if(post != null && post.isActiveMoment() && post.getMomentStartAt() != 0) {
                final int animRest = post.getAnimationSecRest();
                if(animRest == 0) {
                    boolean isSuccess = BaseActivity.getAppNetworkManager().viewed(post.getId());
                    if(isSuccess) {
                        post.setMomentSeen(true);
                        ViewHelper.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(adapter != null) {
                                    adapter.setSeenPost(post.getId());
                                }
                            }
                        });
                    }
                } else {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getEventBus().post(new PostSeenEvent(BaseFeedFragment.this, post));
                        }
                    }, animRest * Constants.Data.MILISECONDS_IN_SECOND);
                }
            }
        }
    }

    /**
     * Snapshots the pending comment ids under the lock so ids added during the network call
     * survive. After a non-null reply it stores the server timestamp, applies the refreshed posts
     * and deleted ids on the UI thread, then removes only the snapshot ids. A null reply leaves
     * both the pending list and the timestamp unchanged, so the next check covers the same window
     * again.
     */
    public synchronized void onEventAsync(UpdateChangedPostFromServerEvent event){
        if(event.getBaseFragment() == this && adapter != null && IS_UPDATE_BY_PULL_TO_REFRESH) {
            final ArrayList<String> commentsToDelete = new ArrayList<String>();
            synchronized (BaseFeedFragment.this.commentsToDelete) {
                commentsToDelete.addAll(BaseFeedFragment.this.commentsToDelete);
            }
            RequestForChangedPostsById requestForChangedPostsById = new RequestForChangedPostsById();
            requestForChangedPostsById.setPostIds(adapter.getPostsToRefresh());
            requestForChangedPostsById.setMinUpdatedAt(currentTimestamp);
            final ChangedPostsById changedPostsById = BaseActivity.getAppNetworkManager().getChangedPostsById(requestForChangedPostsById);
            if(changedPostsById != null) {
                currentTimestamp = changedPostsById.getCurrentTimestamp();
                ViewHelper.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.refreshPosts(changedPostsById.getPostRefresh(), commentsToDelete);
                        List<String> deletedIds = changedPostsById.getDeletedIds();
                        if(deletedIds != null) {
                            for(String id : deletedIds) {
                                adapter.deletePost(id);
                            }
                        }
                    }
                });
                // Inside this method, this is the fragment, so the same list is locked as above.
                synchronized (this.commentsToDelete) {
                    this.commentsToDelete.removeAll(commentsToDelete);
                }
            }
        }
    }

    public  void onEventMainThread(UpdateDeletionPostUIEvent event) {
        if(adapter != null) {
            adapter.deletePost(event.getPostId());
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        mHorizLoadableListViewManagerPoll = new HorizLoadableListViewManagerPoll(this, isHorizontalUploadingEnabled);
        momentsStarted =  new HashMap<String, Post>();
    }

    @Override
    public void scrollUp() {
        if(adapter != null) {
            adapter.scrollUp();
            getBaseActivity().setOffsetInActionBar(0);

            if(loadableListViewManager != null) {
                loadableListViewManager.loadFreshListFromServer();
            }
        }
    }

    @Override
    public void onDetach() {
        if(loadableListViewManager != null) {
            loadableListViewManager.clearPartially();
        }

        if(mHorizLoadableListViewManagerPoll != null) {
            mHorizLoadableListViewManagerPoll.clear();
        }

        super.onDetach();
    }

    /**
     * Null until setViews has created the layout manager.
     */
    protected Parcelable getScrollState() {
        return (layoutManager == null) ? null : layoutManager.onSaveInstanceState();
    }

    public  void onEventMainThread(UpdateCurrentUserProfileUIEvent event) {
        updateCurrentUserProfiles();
    }

    /**
     * While the fragment is not resumed, only a flag is set; onResume replays the call, and that
     * clears the flag.
     */
    protected void updateCurrentUserProfiles() {
        if(!isResumed()) {
            // deferred until the fragment is resumed
            isUpdateCurrentUserProfiles = true;
        } else{
            isUpdateCurrentUserProfiles = false;
            if(adapter != null) {
                adapter.updateCurrentUserData();
            }
        }
    }

    @Override
    public void checkVideosForStartOrStop() {
        if(feedVideosManager != null && adapter != null && layoutManager != null) {
            Post currentPost = null;
            int currentTuplePosition = 0;
            PostWithTuplePosition postWithTuplePosition = adapter.getFirstVisibleVideoPost(layoutManager);
            if(postWithTuplePosition != null) {
                currentPost = postWithTuplePosition.getPost();
                currentTuplePosition = postWithTuplePosition.getTuplePosition();
            }
            feedVideosManager.checkVideosForStartOrStop(currentPost, currentTuplePosition);
        }
    }

    @Override
    public void onPause() {
        // Videos are stopped before the superclass pauses.
        if(feedVideosManager != null) {
            feedVideosManager.stopActiveVideos();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        // Runs after super.onResume, so isResumed is true when the deferred profile update is
        // replayed and the videos are checked and started.
        super.onResume();
        if(isUpdateCurrentUserProfiles) {
            updateCurrentUserProfiles();
        }

        checkVideosForStartOrStop();
        if(feedVideosManager != null) {
            feedVideosManager.startActiveVideos();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saved on every stop, so the bundle always holds the most recent scroll position.
        saveState();
    }

    /**
     * Saves nothing until both the adapter and the list exist. Each save replaces the previous
     * bundle.
     */
    private void saveState(){
        Tracer.print();
        if (adapter != null && list != null ) {
            Tracer.print();
            mBundleRecyclerViewState = new Bundle();
            Parcelable listState = list.getLayoutManager().onSaveInstanceState();
            mBundleRecyclerViewState.putParcelable(KEY_RECYCLER_STATE, listState);
        }
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);
        Tracer.print();
        if(mBundleRecyclerViewState != null && list != null) {
            Parcelable listState = mBundleRecyclerViewState.getParcelable(KEY_RECYCLER_STATE);
            list.getLayoutManager().onRestoreInstanceState(listState);
        }
    }

    /**
     * Passed to the adapter each time initData builds a new one.
     */
    abstract RecycleViewHeaderData getRecycleViewHeaderData();

    /**
     * 0 means no empty view; a subclass returns a view id to enable one.
     */
    protected int getEmptyTextViewId() {
        return 0;
    }

    protected String getEmptyText() {
        return  null;
    }

    @Override
    protected void setViews(View rootView) {
        final int listH = App.get().getFeedListH();
        final int listW = App.get().getFeedListW();

        list = (AppListView) rootView.findViewById(R.id.list);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);

        layoutManager = new LinearLayoutManager(getBaseActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLinearLayoutManager(layoutManager);

        list.setItemAnimator(null);

        // Dropping these makes initData build a new adapter with an empty list and reset the page
        // pointer to 0.
        if(isClearData) {
            adapter = null;
            loadableListViewManager = null;
        }

        int emptyTextViewId = getEmptyTextViewId();

        if(emptyTextViewId != 0) {
            View emptyView = getView().findViewById(emptyTextViewId);
            if (emptyView != null && emptyView instanceof TextView) {
                ((TextView) emptyView).setText(getEmptyText());
                list.setMaxAdapterItemCountForShowEmptyView(1);
                list.setEmptyView(emptyView);
            }
        }

        if(listH == 0 || listW == 0) {
            list.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                        @Override
                        public void onGlobalLayout() {

                            App.get().setFeedListH(list.getHeight());
                            App.get().setFeedListW(list.getWidth());

                            try{
                                initData();
                            } catch(Exception ex) {
                                Tracer.e(ex);
                                CrashlyticsHelper.e(ex);
                            }

                            // removeGlobalOnLayoutListener is the name before API 16 and
                            // removeOnGlobalLayoutListener from API 16 on; TargetApi keeps lint
                            // quiet about the newer call.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                list.getViewTreeObserver()
                                        .removeGlobalOnLayoutListener(this);
                            } else {
                                list.getViewTreeObserver()
                                        .removeOnGlobalLayoutListener(this);
                            }
                        }
                    });
        } else {
            initData();
        }

        list.setParent(true);
    }

    /**
     * Takes effect on the next setViews and onStart.
     */
    protected void clearData() {
        isClearData = true;
    }

    @Override
    public void onStart() {
        if(isClearData) {
            if(list != null && loadableListViewManager != null) {
                list.scrollToPosition(0);
            }
            isClearData = false;
        }
        getEventBus().post(new UpdateChangedPostFromServerEvent(this));
        super.onStart();
    }

    /**
     * Builds each helper only if it is missing. A retained adapter marks a recovery state: the
     * same adapter and list manager are bound to the new list and its moments restart. The first
     * video check runs here only when the video manager is new and the fragment is already
     * resumed; otherwise onResume does it.
     */
    private void initData() {
        boolean isRecoveryState = false;
        boolean isCheckVideosForStartOrStop =   false;

        if(feedVideosManager == null){
            feedVideosManager = new FeedVideosManager(getBaseActivity(), this);
            isCheckVideosForStartOrStop = true;
        }

        if(adapter == null) {
            final int listH = App.get().getFeedListH();
            final int listW = App.get().getFeedListW();

            nextTuplesPagePointer = 0;
            List<Tuple> tuples = new ArrayList<Tuple>();
            adapter = new FeedAdapter(this, tuples, listH,  listW, mHorizLoadableListViewManagerPoll,
                    this, getRecycleViewHeaderData(), isMoments(), this);
            adapter.setClearBeforeAddToTop(true);// todo make adapter interface
        } else {
            isRecoveryState = true;
        }
        // setViews makes a new layout manager every time, so the adapter, including a reused one,
        // must be rebound to it.
        adapter.setLayoutManager(layoutManager);

        list.setAdapter(adapter);

        boolean isHideActionBarOnScroll = isHideActionBarOnScroll();

        if(loadableListViewManager == null) {
            loadableListViewManager = new LoadableListViewManager<Tuple>(this);
            loadableListViewManager.init(list, this, adapter);
            loadableListViewManager.setMomentInterface(adapter);
            loadableListViewManager.setLoadDataOnce(isLoadDataOnce());
            loadableListViewManager.setHideActionBarOnScroll(isHideActionBarOnScroll);
            loadableListViewManager.setFreshLoadableListViewManagerInterface(getFreshLoadableListViewManagerInterface());
        } else {
            // A reused manager is pointed at the newly inflated list, and the refresh layout is
            // set again for the same reason.
            loadableListViewManager.setList(list);
        }
        loadableListViewManager.setSwipeRefreshLayout(swipeRefreshLayout);

        if(swipeRefreshLayout != null) {
            // With the action bar hidden on scroll, the spinner starts below the bar. For example,
            // a bar 56 px tall and a dimension of 64 px give an offset from 56 to 120.
            int offsetSwipeRefreshLayout = 0;
            if(isHideActionBarOnScroll) {
                offsetSwipeRefreshLayout = getBaseActivity().getActionBarHeight();
            }


            int endOffsetSwipeRefreshLayout = offsetSwipeRefreshLayout
                    + ViewHelper.getDimensionPixelSize(R.dimen.end_progress_view_offset_of_swipe_refresh_layout);


            swipeRefreshLayout.setProgressViewOffset(false, offsetSwipeRefreshLayout, endOffsetSwipeRefreshLayout);
        }


        if(isRecoveryState) {
            adapter.startMomentsAfterRecovery();
        }

        if(isCheckVideosForStartOrStop && isResumed()) {
            checkVideosForStartOrStop();
            if(feedVideosManager != null) {
                feedVideosManager.startActiveVideos();
            }
        }
    }

    /**
     * Default hooks: no fresh-list callback, no load-once limit, no moments and no changed-posts
     * tracking. Subclasses override them.
     */
    public FreshLoadableListViewManagerInterface getFreshLoadableListViewManagerInterface() {
        return null;
    }

    public boolean isLoadDataOnce(){
        return false;
    }

    public boolean isMoments() {
        return false;
    }

    public boolean isCheckPostsChanged() {
        return false;
    }

    @Override
    protected void setActions() {
        if(swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(isRefreshDataEnabled());
            // Setup refresh listener which triggers new data loading
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadableListViewManager.loadFreshListFromServer();
                }
            });
        }
    }

    protected boolean isRefreshDataEnabled() {
        return false;
    }

    @Override
    public BaseResponse loadDataForLoadableListFromServer(long offsetToLoad, int count, boolean isGotErrorFromServer) {
        BaseResponse baseResponse =
                BaseActivity.getAppNetworkManager().getFeedList(offsetToLoad, count, !isGotErrorFromServer, false);
        return baseResponse;
    }

    @Override
    public long getOffsetToLoad() {
        return nextTuplesPagePointer;
    }


    @Override
    public BaseResponse loadFreshDataForLoadableListFromServer(long freshOffsetToLoad, int count, boolean isGotErrorFromServer) {
        BaseResponse baseResponse = loadDataForLoadableListFromServer(0, count, isGotErrorFromServer);
        return baseResponse;
    }

    /**
     * Keeps the smallest non-zero tuple timestamp. For example, starting at 0 with tuples 500, 300
     * and 0, the value becomes 500, then 300, and the zero is skipped.
     */
    protected void setCurrentTimestamp(List<Tuple> tuples) {
        if(tuples != null) {
            for(Tuple tuple : tuples) {
                if(tuple != null && tuple.getCurrentTimestamp() != 0 &&
                        (currentTimestamp == 0 || currentTimestamp > tuple.getCurrentTimestamp())) {
                    currentTimestamp = tuple.getCurrentTimestamp();
                }
            }
        }
    }

    @Override
    public long getFreshOffsetToLoad() {
        return 0; // first page
    }

    @Override
    public List<Tuple> getList(BaseResponse result, boolean isFreshList) {
        List<Tuple> list = null;

        try {
            Tuples tuples = (Tuples) result.getData();

            nextTuplesPagePointer = tuples.getNextTuplesPagePointer();
            setCurrentTimestamp(tuples.getTuples());

            list = tuples.getTuples();
        } catch(Exception ex) {
        }

        return list;
    }

    public  void onEventMainThread(UpdatePostLikesUIEvent event) {
        if(adapter != null) {
            adapter.updatePostLiked(event.getPost());
        }
    }

    @Override
    public void handlePostOpened(FeedItemAdapter feedItemAdapter, int feedItemAdapterPosition) {
        if(adapter != null) {
            adapter.startMomentIfNeed(feedItemAdapter.getVerticalPosition());
        }
    }

    @Override
    public void handleMomentStarted(Post post) {
        momentsStarted.put(post.getId(), post);
        getEventBus().post(new PostSeenEvent(this, post));
    }

    @Override
    public Post hasMomentStarted(String postId) {
        return momentsStarted.get(postId);
    }

    @Override
    public int getVideoState(Post post, int tuplePosition) {
        return (feedVideosManager == null) ? FeedVideosManager.WAIT_STATE : feedVideosManager.getVideoState(post, tuplePosition);
    }

    @Override
    public void updatePost(Post post, int tuplePosition) {
        if(adapter != null) {
            adapter.updatePost(post, tuplePosition);
        }
    }

    @Override
    public void setVideoState(Post post, int tuplePosition, int state) {
        if(feedVideosManager != null) {
            feedVideosManager.setVideoState(post, tuplePosition, state);
        }
    }

    @Override
    public int getBufferPercentage(Post post, int tuplePosition) {
        return (feedVideosManager == null) ? 0 : feedVideosManager.getBufferPercentage(post, tuplePosition);
    }

    @Override
    public void setBufferPercentage(Post post, int tuplePosition, int bufferPercentage) {
        if(feedVideosManager != null) {
            feedVideosManager.setBufferPercentage(post, tuplePosition, bufferPercentage);
        }
    }

    @Override
    public boolean isSoundEnable(Post post, int tuplePosition) {
        return (feedVideosManager == null) ? false   : feedVideosManager.isSoundEnable(post, tuplePosition);
    }

    @Override
    public void setSoundEnable(Post post, int tuplePosition, boolean soundEnable) {
        if(feedVideosManager != null) {
            feedVideosManager.setSoundEnable(post, tuplePosition, soundEnable);
        }
    }

    @Override
    public void setMediaPlayer(Post post, int tuplePosition, MediaPlayer mediaPlayer) {
        if(feedVideosManager != null) {
            feedVideosManager.setMediaPlayer(post, tuplePosition, mediaPlayer);
        }
    }
}
