/*
 * Abstract base for a vertically scrolling feed screen. It fills a RecyclerView through a
 * FeedAdapter with pages of Tuple loaded by a PaginationLoader, and it routes event-bus events
 * (changed, seen, deleted and liked posts, profile updates) into that adapter. setViews wires the
 * views and loader callbacks, then creates or reattaches the adapter once the list size is known.
 * onStart posts an UpdateChangedPostFromServerEvent, whose async handler fetches posts changed
 * since currentTimestamp and applies them on the UI thread. Video playback state is delegated to a
 * FeedVideosManager that is stopped in onPause and restarted in onResume, and started moments are
 * reported as viewed once their animation time runs out.
 */
package quamelor.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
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
import quamelor.interfaces.AppListViewCurrentPositionListenerInterface;
import quamelor.interfaces.CheckVideoInterface;
import quamelor.interfaces.FeedInterface;
import quamelor.interfaces.FeedVideoManagerInterface;
import quamelor.interfaces.FreshLoadableListViewManagerInterface;
import quamelor.interfaces.MomentInterface;
import quamelor.interfaces.VideoInterface;
import quamelor.managers.FeedVideosManager;
import quamelor.managers.HorizLoadableListViewManagerPoll;
import quamelor.models.PostWithTuplePosition;
import quamelor.models.RecycleViewHeaderData;
import quamelor.models.apimodels.ChangedPostsById;
import quamelor.models.apimodels.Post;
import quamelor.models.apimodels.RequestForChangedPostsById;
import quamelor.models.apimodels.Tuple;
import quamelor.models.request.factory.MainFeedFactory;
import quamelor.utils.Callback;
import quamelor.utils.helpers.CrashlyticsHelper;
import quamelor.utils.helpers.PaginationLoader;
import quamelor.utils.helpers.Tracer;
import quamelor.utils.helpers.ViewHelper;
import quamelor.views.AppListView;

/**
 * Subclasses must supply header data and may override the hooks for the request factory, empty
 * text, pull-to-refresh, moments and change checks.
 */
public abstract class BaseMainFeedFragment extends BaseMainScreenFragment implements FeedInterface,
		FeedVideoManagerInterface, VideoInterface {

	/**
	 * Created in the constructor so it exists before setViews; swipe refresh, scrollUp and
	 * initData all drive the same loader.
	 */
	protected PaginationLoader<Tuple> mPaginationLoader;
	/**
	 * Reset to 0 each time initData builds a new adapter.
	 */
	protected long nextTuplesPagePointer;
	private SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Bundle key under which saveState stores the layout manager's state.
	 */
	private final String KEY_RECYCLER_STATE = "recycler_state";
	/**
	 * One saved list state per fragment instance; this fragment's last saveState wins.
	 */
	private Bundle mBundleRecyclerViewState;
	protected AppListView list;
	protected FeedAdapter adapter;
	private LinearLayoutManager layoutManager;
	private HorizLoadableListViewManagerPoll mHorizLoadableListViewManagerPoll;
	/**
	 * Read in onAttach when the poll manager is built, so a subclass must set it before attach for
	 * it to take effect.
	 */
	protected boolean isHorizontalUploadingEnabled = true;
	private FeedVideosManager feedVideosManager;
	/**
	 * Set by clearData; setViews then drops the adapter so initData builds a fresh one and
	 * reloads, and onStart scrolls to the top and resets the flag.
	 */
	private boolean isClearData = false;
	/**
	 * Records a profile update that arrived while the fragment was not resumed, so onResume can
	 * replay it.
	 */
	private boolean isUpdateCurrentUserProfiles = false;
	/**
	 * Started moment posts keyed by post id; rebuilt in onAttach, which discards entries from any
	 * earlier attachment.
	 */
	private HashMap<String, Post> momentsStarted;

	/**
	 * Ids are added on the main thread and drained on the async sync thread, so every access locks
	 * the list itself.
	 */
	private ArrayList<String> commentsToDelete = new ArrayList<String>();
	/**
	 * Lower bound sent to the server for changed posts; 0 means not yet known. Page loads lower it
	 * to the smallest tuple timestamp, and each successful sync replaces it with the server's
	 * timestamp.
	 */
	private long currentTimestamp = 0L;
	/**
	 * Runs the delayed PostSeenEvent re-posts on the looper of the thread that built the fragment.
	 */
	private Handler handler = new Handler();

	public BaseMainFeedFragment() {
		super();
		mPaginationLoader = new PaginationLoader<Tuple>();
	}

	/**
	 * Only subclasses that enable change checks collect ids, and only non-empty ones; they wait
	 * here until the next changed-post sync.
	 */
	public void onEventMainThread(PostChangedEvent event) {
		if (isCheckPostsChanged() && !TextUtils.isEmpty(event.getCommentIdToDelete())) {
			synchronized (commentsToDelete) {
				commentsToDelete.add(event.getCommentIdToDelete());
			}
		}
	}

	/**
	 * Runs off the main thread because viewed() is a blocking network call; synchronized on the
	 * fragment. Only events for this fragment and for active moments that have a start time are
	 * handled. With seconds still left, the same event is re-posted after that many seconds and
	 * checked again; for example, animRest 3 delays by 3 * MILISECONDS_IN_SECOND.
	 */
	public synchronized void onEventAsync(PostSeenEvent event) {
		if (event.getBaseFragment() == this) {
			final Post post = event.getPost();
			if (post != null && post.isActiveMoment() && post.getMomentStartAt() != 0) {
				int animRest = post.getAnimationSecRest();
				if (animRest == 0) {
					boolean isSuccess = BaseActivity.getAppNetworkManager().viewed(post.getId());
					// The seen flag and the adapter are updated only when the server call
					// succeeds; a failure is not retried here.
					if (isSuccess) {
						post.setMomentSeen(true);
						// The adapter is touched only on the UI thread.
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
							getEventBus().post(new PostSeenEvent(BaseMainFeedFragment.this, post));
						}
					}, animRest * Constants.Data.MILISECONDS_IN_SECOND);
				}
			}
		}
	}

	/**
	 * Synchronized on the fragment, so two syncs never overlap or race on currentTimestamp.
	 */
	public synchronized void onEventAsync(UpdateChangedPostFromServerEvent event) {
		if (event.getBaseFragment() == this && adapter != null) {
			// Snapshot under the lock so ids that arrive during the network call are not lost;
			// only the snapshot is cleared after success.
			final ArrayList<String> commentsToDelete = new ArrayList<String>();
			synchronized (this.commentsToDelete) {
				commentsToDelete.addAll(this.commentsToDelete);
			}
			RequestForChangedPostsById requestForChangedPostsById = new RequestForChangedPostsById();
			requestForChangedPostsById.setPostIds(adapter.getPostsToRefresh());
			requestForChangedPostsById.setMinUpdatedAt(currentTimestamp);
			final ChangedPostsById changedPostsById = BaseActivity.getAppNetworkManager()
					.getChangedPostsById(requestForChangedPostsById);
			// A null result leaves the timestamp and pending ids untouched, so the next sync asks
			// for the same window again.
			if (changedPostsById != null) {
				currentTimestamp = changedPostsById.getCurrentTimestamp();
				ViewHelper.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Refreshed posts are applied before deletions, both with the snapshot of
						// comment ids taken above.
						adapter.refreshPosts(changedPostsById.getPostRefresh(), commentsToDelete);
						List<String> deletedIds = changedPostsById.getDeletedIds();
						if (deletedIds != null) {
							for (String id : deletedIds) {
								adapter.deletePost(id);
							}
						}
					}
				});
				// removeAll takes out only the snapshot; ids added meanwhile stay for the next
				// sync.
				synchronized (this.commentsToDelete) {
					this.commentsToDelete.removeAll(commentsToDelete);
				}
			}
		}
	}

	public void onEventMainThread(UpdateDeletionPostUIEvent event) {
		if (adapter != null) {
			adapter.deletePost(event.getPostId());
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A new poll manager on each attach, cleared again in onDetach.
		mHorizLoadableListViewManagerPoll = new HorizLoadableListViewManagerPoll(this,
				isHorizontalUploadingEnabled);
		momentsStarted = new HashMap<String, Post>();
	}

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
		// Clears the poll manager before the superclass detaches.
		if (mHorizLoadableListViewManagerPoll != null) {
			mHorizLoadableListViewManagerPoll.clear();
		}
		super.onDetach();
	}

	/*
	 * Returns the saved scroll state of the list's layout manager, or null if
	 * there is no layout manager yet
	 */
	protected Parcelable getScrollState() {
		return (layoutManager == null) ? null : layoutManager.onSaveInstanceState();
	}

	public void onEventMainThread(UpdateCurrentUserProfileUIEvent event) {
		updateCurrentUserProfiles();
	}

	/**
	 * While not resumed, the update is only flagged; onResume calls back in, which clears the flag
	 * and updates the adapter.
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

	@Override
	public void checkVideosForStartOrStop() {
		if (feedVideosManager != null && adapter != null && layoutManager != null) {
			PostWithTuplePosition postWithTuplePosition = adapter
					.getFirstVisibleVideoPost(layoutManager);
			Post post = null;
			int tuplePosition = 0;
			if (postWithTuplePosition != null) {
				post = postWithTuplePosition.getPost();
				tuplePosition = postWithTuplePosition.getTuplePosition();
			}
			feedVideosManager.checkVideosForStartOrStop(post, tuplePosition);
		}
	}

	@Override
	public void onPause() {
		// Videos are stopped before the superclass pause runs.
		if (feedVideosManager != null) {
			feedVideosManager.stopActiveVideos();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		// Order matters: pending profile updates first, then choose which video should play, then
		// start it.
		super.onResume();
		if (isUpdateCurrentUserProfiles) {
			updateCurrentUserProfiles();
		}
		checkVideosForStartOrStop();
		if (feedVideosManager != null) {
			feedVideosManager.startActiveVideos();
		}
	}

	@Override
	public void onStop() {
		// The list position is saved on every stop and kept in the field below, not in the
		// saved-instance bundle.
		super.onStop();
		saveState();
	}

	@Override
	public void restoreState(Bundle savedInstanceState) {
		super.restoreState(savedInstanceState);
		// Restores the list position from this fragment's field after the superclass has restored
		// from the bundle.
		restoreState();
	}

	protected void saveState() {
		// Each call replaces the earlier bundle; nothing is saved until both the adapter and the
		// list exist.
		Tracer.print();
		if (adapter != null && list != null) {
			Tracer.print();
			mBundleRecyclerViewState = new Bundle();
			Parcelable listState = list.getLayoutManager().onSaveInstanceState();
			mBundleRecyclerViewState.putParcelable(KEY_RECYCLER_STATE, listState);
		}
	}

	protected void restoreState() {
		Tracer.print();
		// Without a saved bundle or a list this is a no-op.
		if (mBundleRecyclerViewState != null && list != null) {
			Parcelable listState = mBundleRecyclerViewState.getParcelable(KEY_RECYCLER_STATE);
			list.getLayoutManager().onRestoreInstanceState(listState);
		}
	}

	/**
	 * 0 means no empty view; subclasses return a view id to show getEmptyText when the feed is
	 * empty.
	 */
	protected int getEmptyTextViewId() {
		return 0;
	}

	protected String getEmptyText() {
		return null;
	}

	@Override
	protected void setViews(View view) {
		// Feed dimensions cached app-wide; 0 means not yet measured.
		int listH = App.get().getFeedListH();
		int listW = App.get().getFeedListW();
		list = (AppListView) view.findViewById(R.id.list);
		swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
		layoutManager = new LinearLayoutManager(getBaseActivity());
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		list.setLinearLayoutManager(layoutManager);
		// A null item animator turns off RecyclerView's change animations for this feed.
		list.setItemAnimator(null);
		// After clearData the old adapter is dropped so initData creates a new one and refreshes.
		if (isClearData) {
			adapter = null;
		}
		int emptyTextViewId = getEmptyTextViewId();
		if (emptyTextViewId != 0) {
			View emptyTextView = getView().findViewById(emptyTextViewId);
			// The instanceof test also excludes null, so a missing or non-text view is ignored.
			if (emptyTextView != null && emptyTextView instanceof TextView) {
				((TextView) emptyTextView).setText(getEmptyText());
				list.setMaxAdapterItemCountForShowEmptyView(1);
				list.setEmptyView(emptyTextView);
			}
		}
		// The loader is configured before initData, which may start the first refresh.
		initLoader();
		// With a cached size, data starts at once; otherwise it waits for the first layout to
		// measure the list.
		if (listH != 0 && listW != 0) {
			initData();
		} else {
			list.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {

						@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
						@Override
						public void onGlobalLayout() {
							// The measured size is stored app-wide, so later feeds skip this wait.
							App.get().setFeedListH(list.getHeight());
							App.get().setFeedListW(list.getWidth());
							// Errors from initData inside the layout callback are logged and
							// reported, not thrown, and the listener is still removed.
							try {
								initData();
							} catch (Exception e) {
								Tracer.e(e);
								CrashlyticsHelper.e(e);
							}
							// The listener is removed after its first call so the measuring and
							// initData run only once.
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
								list.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							} else {
								list.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							}
						}
					});
		}
		list.setParent(true);
	}

	private void initLoader() {
		list.addOnScrollListener(onScrollListener);
		if (swipeRefreshLayout != null) {
			// Pull-to-refresh is off unless the subclass enables it; a refresh hides the spinner
			// at once instead of waiting for the load.
			swipeRefreshLayout.setEnabled(isRefreshDataEnabled());
			swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					mPaginationLoader.refresh();
					swipeRefreshLayout.setRefreshing(false);
				}
			});
		}
		// Page size 20.
		mPaginationLoader.setList(list, 20);
		mPaginationLoader.setRequestFactory(getFactory());
		// A refresh replaces the adapter's items and a next page appends them; both lower
		// currentTimestamp first, and both are dropped while there is no adapter.
		mPaginationLoader.setRefreshCallback(new Callback<ArrayList<Tuple>>() {
			@Override
			public void call(ArrayList<Tuple> items) {
				if (adapter != null) {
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

	@NonNull
	protected PaginationLoader.PaginationRequestFactory<Tuple> getFactory() {
		return new MainFeedFactory();
	}

	protected void clearData() {
		isClearData = true;
	}

	@Override
	public void onStart() {
		// Consumes the clearData flag by scrolling to the top; a sync for changed posts is
		// requested on every start.
		if (isClearData) {
			if (list != null) {
				list.scrollToPosition(0);
			}
			isClearData = false;
		}
		getEventBus().post(new UpdateChangedPostFromServerEvent(this));
		super.onStart();
	}

	private void initData() {
		boolean isRecoveryState = false;
		boolean isCheckVideosForStartOrStop = false;
		// The video manager is made once per fragment; only then are videos checked here, and only
		// if resumed, since otherwise onResume does it.
		if (feedVideosManager == null) {
			feedVideosManager = new FeedVideosManager(getBaseActivity(), this);
			isCheckVideosForStartOrStop = true;
		}
		// A new adapter starts empty and triggers the first page load; an existing one, kept
		// across view recreation, is reattached and its moments restarted.
		if (adapter == null) {
			int listH = App.get().getFeedListH();
			int listW = App.get().getFeedListW();
			nextTuplesPagePointer = 0;
			List<Tuple> tuples = new ArrayList<>();
			adapter = new FeedAdapter(this, tuples, listH, listW, mHorizLoadableListViewManagerPoll,
					this, getRecycleViewHeaderData(), isMoments(), this);
			// Set so that items added to the top first clear the list.
			adapter.setClearBeforeAddToTop(true);
			mPaginationLoader.refresh();
		} else {
			isRecoveryState = true;
		}
		adapter.setLayoutManager(layoutManager);
		list.setAdapter(adapter);
		if (isRecoveryState) {
			adapter.startMomentsAfterRecovery();
		}
		if (isCheckVideosForStartOrStop && isResumed()) {
			checkVideosForStartOrStop();
			if (feedVideosManager != null) {
				feedVideosManager.startActiveVideos();
			}
		}
	}

	/**
	 * Header data passed to every new FeedAdapter.
	 */
	abstract RecycleViewHeaderData getRecycleViewHeaderData();

	public FreshLoadableListViewManagerInterface getFreshLoadableListViewManagerInterface() {
		return null;
	}

	@Override
	protected void setActions() {
	}

	/**
	 * Defaults keep swipe refresh, moments and change checks off until a subclass turns them on.
	 */
	protected boolean isRefreshDataEnabled() {
		return false;
	}

	public boolean isLoadDataOnce() {
		return false;
	}

	public boolean isMoments() {
		return false;
	}

	public boolean isCheckPostsChanged() {
		return false;
	}

	/**
	 * Keeps the smallest non-zero tuple timestamp. Example: starting at 0 with tuples 500, 0 and
	 * 300 gives 500 and then 300, with 0 skipped; if it was already 200, it stays 200.
	 */
	protected void setCurrentTimestamp(List<Tuple> tuples) {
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

	/**
	 * isVertical stays true, so only dy decides the scroll direction.
	 */
	RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
		boolean isVertical = true;
		private CheckVideoInterface checkVideoInterface;
		private AppListViewCurrentPositionListenerInterface appListViewCurrentPositionListenerInterface;

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			checkForCurrentPositionChange();
			if (getMomentInterface() != null) {
				// A zero dy still counts as forward for moment checks, while loading below needs
				// dy above 0.
				checkMoments((isVertical && dy >= 0) || (!isVertical && dx >= 0));
			}
			if (checkVideoInterface != null) {
				checkVideos();
			}
			if ((isVertical && dy > 0) || (!isVertical && dx > 0)) {
				checkForStartLoading();
			}
		}

		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
		}

		private void checkForCurrentPositionChange() {
			if (appListViewCurrentPositionListenerInterface != null && layoutManager != null) {
				appListViewCurrentPositionListenerInterface
						.currentPositionChanged(layoutManager);
			}
		}

		// Passes the four visible bounds, which RecyclerView reports as NO_POSITION when nothing
		// is laid out.
		public void checkMoments(boolean isForwardScroll) {
			if (getMomentInterface() != null && layoutManager != null) {
				int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
				int firstCompletelyVisibleItemPosition = layoutManager
						.findFirstCompletelyVisibleItemPosition();
				int lastCompletelyVisibleItemPosition = layoutManager
						.findLastCompletelyVisibleItemPosition();
				int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
				getMomentInterface().checkForMoment(firstVisibleItem, lastVisibleItemPosition,
						firstCompletelyVisibleItemPosition, lastCompletelyVisibleItemPosition,
						isForwardScroll);
			}
		}

		// The adapter serves as the moment checker, so moment checks happen only once it exists.
		private MomentInterface getMomentInterface() {
			return adapter;
		}

		public void checkVideos() {
			if (checkVideoInterface != null && layoutManager != null) {
				int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
				checkVideoInterface.checkForVideo(firstVisibleItem);
			}
		}

		// Collects the child count, item count and first visible position from the layout manager.
		private synchronized void checkForStartLoading() {
			int visibleItemCount = layoutManager.getChildCount();
			int totalItemCount = layoutManager.getItemCount();
			int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
			checkForStartLoading(visibleItemCount, totalItemCount, firstVisibleItem);
		}

		private synchronized void checkForStartLoading(int visibleItemCount, int totalItemCount,
				int firstVisibleItem) {

		}
	};

	public void onEventMainThread(UpdatePostLikesUIEvent event) {
		if (adapter != null) {
			adapter.updatePostLiked(event.getPost());
		}
	}

	@Override
	public void handlePostOpened(FeedItemAdapter feedItemAdapter, int feedItemAdapterPosition) {
		if (adapter != null) {
			adapter.startMomentIfNeed(feedItemAdapter.getVerticalPosition());
		}
	}

	@Override
	public void handleMomentStarted(Post post) {
		// Records the moment and posts a PostSeenEvent, which onEventAsync handles off the main
		// thread.
		momentsStarted.put(post.getId(), post);
		getEventBus().post(new PostSeenEvent(this, post));
	}

	@Override
	public Post hasMomentStarted(String postId) {
		// Returns null for a post whose moment has not started since the last attach.
		return momentsStarted.get(postId);
	}

	@Override
	public int getVideoState(Post post, int tuplePosition) {
		return feedVideosManager == null ? 0
				: feedVideosManager.getVideoState(post, tuplePosition);
	}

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
		return feedVideosManager == null ? 0 : feedVideosManager.getBufferPercentage(post,
				tuplePosition);
	}

	@Override
	public void setBufferPercentage(Post post, int tuplePosition, int bufferPercentage) {
		if (feedVideosManager != null) {
			feedVideosManager.setBufferPercentage(post, tuplePosition, bufferPercentage);
		}
	}

	@Override
	public boolean isSoundEnable(Post post, int tuplePosition) {
		return feedVideosManager == null ? false : feedVideosManager.isSoundEnable(post,
				tuplePosition);
	}

	@Override
	public void setSoundEnable(Post post, int tuplePosition, boolean soundEnable) {
		if (feedVideosManager != null) {
			feedVideosManager.setSoundEnable(post, tuplePosition, soundEnable);
		}
	}

	@Override
	public void setMediaPlayer(Post post, int tuplePosition, MediaPlayer mediaPlayer) {
		if (feedVideosManager != null) {
			feedVideosManager.setMediaPlayer(post, tuplePosition, mediaPlayer);
		}
	}

}
