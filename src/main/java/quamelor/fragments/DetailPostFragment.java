/*
 * Shows one post in full: a header row with its photo or video, author avatar, location and like
 * and view counts, followed by a paged list of its comments and a box for writing a new one. The
 * host activity supplies the post and author through PostInterface in onAttach, so every other
 * method depends on that having run first. setViews builds the header, then setData creates the
 * adapter, the LoadableListViewManager and the FeedVideosManager once and reuses them afterwards.
 * The list manager calls back into loadDataForLoadableListFromServer and getList for each page.
 * Event-bus handlers named onEventMainThread and onEventAsync handle deletions, replies, new
 * comments and view reporting.
 */
package quamelor.fragments;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import quamelor.App;
import quamelor.Constants;
import quamelor.R;
import quamelor.activities.BaseActivity;
import quamelor.adapters.CommentsAdapter;
import quamelor.adapters.FeedItemAdapter;
import quamelor.adapters.HashTagsAndUsersSearchAdapter;
import quamelor.events.innerdata.DeletionCommentEvent;
import quamelor.events.innerdata.PostChangedEvent;
import quamelor.events.innerdata.ReplyToCommentEvent;
import quamelor.events.serverdata.AddPostCommentEvent;
import quamelor.events.serverdata.ViewedEvent;
import quamelor.events.ui.MainContainerResizedEvent;
import quamelor.events.ui.UpdateDeletionPostUIEvent;
import quamelor.events.ui.UpdatePostCommentsUIEvent;
import quamelor.interfaces.AdditionalVideoInterface;
import quamelor.interfaces.CheckVideoInterface;
import quamelor.interfaces.FeedVideoManagerInterface;
import quamelor.interfaces.LoadMoreCommentsInterface;
import quamelor.interfaces.LoadableListViewManagerInterface;
import quamelor.interfaces.MomentAdapterInterface;
import quamelor.interfaces.PostInterface;
import quamelor.interfaces.VideoInterface;
import quamelor.managers.AnalyticHelper;
import quamelor.managers.FeedVideosManager;
import quamelor.managers.LoadableListViewManager;
import quamelor.models.TransitionDrawableForBlur;
import quamelor.models.apimodels.BaseResponse;
import quamelor.models.apimodels.ChangedPostsById;
import quamelor.models.apimodels.CommentsTuple;
import quamelor.models.apimodels.Peer;
import quamelor.models.apimodels.Post;
import quamelor.models.apimodels.PostComment;
import quamelor.models.apimodels.RequestForChangedPostsById;
import quamelor.models.apimodels.Tuples;
import quamelor.utils.FeedItemMomentListener;
import quamelor.utils.GraphicsUtils;
import quamelor.utils.helpers.AlertHelper;
import quamelor.utils.helpers.KeyboardHelper;
import quamelor.utils.helpers.ViewHelper;
import quamelor.views.AppAutoCompleteTextView;

/**
 * Acts as the comment-list data source, the moment and video callback target, and the paging hook
 * for the adapter. In every video callback the single post sits at tuple position 0.
 */
public class DetailPostFragment extends BaseMainScreenFragment implements
        LoadableListViewManagerInterface<PostComment>, MomentAdapterInterface, LoadMoreCommentsInterface,
        CheckVideoInterface, VideoInterface, FeedVideoManagerInterface, AdditionalVideoInterface {
    /**
     * Host activity, cast in onAttach, from which every method reads the current post and its
     * author peer.
     */
    private PostInterface postInterface;
    /**
     * Keeps the viewed event to one per fragment instance. onResume sets it before the event is
     * posted or scheduled.
     */
    private boolean isViewedSent = false;
    private ListView listView;
    private CommentsAdapter adapter;
    private LoadableListViewManager loadableListViewManager;
    /**
     * Paging cursor read from the next-page link in getList and handed back by getOffsetToLoad for
     * the next older page.
     */
    private long nextCommentsPagePointer;
    private AppAutoCompleteTextView messageET;
    private LinearLayout messageETLL;
    private TextView commentTextLenTV;
    /**
     * Read from resources in setViews. It is used both as the input length filter and as the
     * right-hand side of the "typed/max" counter.
     */
    private int maxCommentLen;
    private ImageView postPhotoIV;
    private ImageView postMoreIV;
    private ImageView heartIV;
    private TextView timerTV;
    private ImageView sendIV;
    /**
     * Nick waiting to be inserted into the input box. ReplyToCommentEvent sets it, and replyToUser
     * consumes and clears it, either right away or on the next onResume.
     */
    private String userToReply = null;
    private HashTagsAndUsersSearchAdapter hashTagsAndUsersSearchAdapter;
    /**
     * Starts true and is set again by every fresh load, so the next server load also refetches the
     * post itself. Loading a page resets it to false so that paging only fetches comments.
     */
    private boolean isUpdatePost = true;
    private ImageSize targetSize;
    /**
     * Built on the first setPhoto call and reused after that. setData nulls it when a moment
     * listener is present so the blurred photo is rebuilt.
     */
    private TransitionDrawableForBlur transitionDrawableForBlur;
    /**
     * Schedules the delayed viewed event in onResume.
     */
    private Handler handler = new Handler();
    /**
     * One-element list holding this post, created once in setData and returned by getPostList to
     * the moment listener.
     */
    private List<Post> startPostForPlayMoment;
    /**
     * Id of the comment at the top of the list when the fragment paused. It is used to put the
     * list back at that comment after a fresh load or a post refresh.
     */
    private String firstVisibleItemId = null;
    private FeedItemMomentListener feedItemMomentListener;
    /**
     * Set in onAttach so setData restores a saved draft comment once, then cleared so later
     * setData calls leave the user's typing alone.
     */
    private boolean isSetLastComment;
    private View detailPostHeader;

    /**
     * Video views bound to the inflated header. notifyItemChanged updates these for video timer,
     * buffering and frame changes.
     */
    private FeedItemAdapter.VideoViewHolder videoViewHolder;
    /**
     * Created lazily in setData. Every getter below falls back to a default while it is null, and
     * every setter does nothing.
     */
    private FeedVideosManager feedVideosManager;
    /**
     * Stored here only so the video code can read it back through getWrongVideoUri.
     */
    private Uri wrongVideoUri;

    @Override
    public int getActionBarType() {
        return Constants.UI.ActionBarType.TRANSPARENT_ACTION_BAR_WITH_EXIT_AND_STATUS_BAR_AND_SOUND;
    }

    @Override
    public String getActivityTitle() {
        return null;
    }

    @Override
    public boolean isTopTabsNeeded() {
        return false;
    }

    /**
     * Shows the owner a deletion dialog and everyone else a save-or-complain dialog. The user
     * counts as the owner if either the peer from the host or the post's own user is the current
     * user. A null post or id gives an error toast instead.
     */
    public void onClickOverflow() {
        final Post post = postInterface.getPost();
        String postId = null;
        String imageUrl = null;
        boolean isCurrentUserPost = false;
        float ratio = 0;
        if (post != null) {
            postId = post.getId();
            imageUrl = post.getImageUrl();
            ratio = post.getImageRatio();
        }

        Peer user = postInterface.getPeer();
        if (user != null) {
            if (App.isCurrentUser(user)) {
                isCurrentUserPost = true;
            }
        }

        if (post != null && post.getUser() != null) {
            if (App.isCurrentUser(post.getUser())) {
                isCurrentUserPost = true;
            }
        }

        if (postId == null) {
            AlertHelper.toast(R.string.has_error_occurred);
        } else {
            if (isCurrentUserPost) {
                getBaseActivity().showDeletionSelectionDialog(postId, null);
            } else {
                // Dialog image size: the width is the screen width and the height is ceil(width /
                // ratio). For example, 1080 with a ratio of 1.5 gives 720. A ratio of 0 leaves the
                // height at 0 so there is no division by zero.
                final int w = getBaseActivity().getScreenWidth();
                int h = 0;
                if (ratio != 0) {
                    h = (int) Math.ceil(w / ratio);
                }

                getBaseActivity().showSaveOrComplaintAboutPostDialog(postId, this, imageUrl, w, h, post.isVideo());
            }
        }
    }

    /**
     * Runs one page load. When isUpdatePost is set, it first asks the server for the post's
     * current state and merges it, then requests comments from offsetToLoad. If the post is null,
     * a null id goes to getComments. The raw response is returned for getList to parse.
     */
    @Override
    public BaseResponse loadDataForLoadableListFromServer(long offsetToLoad, int count,
                                                          boolean isGotErrorFromServer) {
        Post post = postInterface.getPost();
        String postId = null;
        if (post != null) {
            postId = post.getId();
            if (isUpdatePost) {
                RequestForChangedPostsById requestForChangedPostsById = new RequestForChangedPostsById();
                ArrayList<String> postToRefresh = new ArrayList<>();
                postToRefresh.add(postId);
                requestForChangedPostsById.setPostIds(postToRefresh);
                requestForChangedPostsById.setMinUpdatedAt(0);

                ChangedPostsById changedPostsById = BaseActivity.getAppNetworkManager()
                        .getChangedPostsById(requestForChangedPostsById);
                if (changedPostsById != null) {
                    List<Post> list = changedPostsById.getPostRefresh();
                    // Only a reply with exactly one post is merged. An empty or larger list is
                    // ignored and the local post stays as it is.
                    if (list != null && list.size() == 1) {
                        final Post updatedPost = list.get(0);
                        // The post is merged and its views redrawn on the UI thread, where its
                        // comments are also added and removed.
                        ViewHelper.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                post.update(updatedPost);
                                setPostUpdatedData();
                            }
                        });
                    }
                }

                // Cleared whether or not the refresh succeeded, so a failed post refresh is not
                // retried until the next fresh load.
                isUpdatePost = false;
            }
        }

        BaseResponse response = BaseActivity.getAppNetworkManager().getComments(postId, offsetToLoad, count,
                !isGotErrorFromServer);
        return response;
    }

    /**
     * Runs after a post merge and only while the fragment is attached. It redraws the like and
     * view counts, puts the list back at the saved top comment, and gives the adapter the new
     * total comment count.
     */
    private void setPostUpdatedData() {
        if (isAdded()) {
            setLikes();
            Post post = postInterface.getPost();
            if (adapter != null && post != null) {
                if (firstVisibleItemId != null && adapter != null && listView != null) {
                    adapter.setStartCommentPosition(listView, firstVisibleItemId);
                }

                adapter.setCommentsCount(post.getCommentsCount());
            }
        }
    }

    @Override
    public long getOffsetToLoad() {
        return nextCommentsPagePointer;
    }

    /**
     * Marks the post for refetching, then reuses the normal page load with the fresh offset, which
     * getFreshOffsetToLoad fixes at 0.
     */
    @Override
    public BaseResponse loadFreshDataForLoadableListFromServer(long freshOffsetToLoad, int count,
                                                               boolean isGotErrorFromServer) {
        isUpdatePost = true;
        return loadDataForLoadableListFromServer(freshOffsetToLoad, count, isGotErrorFromServer);
    }

    @Override
    public long getFreshOffsetToLoad() {
        return 0;
    }

    /**
     * Turns a server response into comments. The next-page cursor comes from the "created_after"
     * parameter of the next-page link. On a fresh list, the manager is told that older comments
     * remain from that cursor. A wrong data type or any other exception is swallowed and gives a
     * null list, and the old cursor is kept if parsing did not get that far.
     */
    @Override
    public List<PostComment> getList(BaseResponse result, boolean isFreshList) {
        List<PostComment> list = null;
        try {
            if (isFreshList) {
                // Restores the scroll anchor before the fresh comments replace the old ones.
                if (firstVisibleItemId != null && adapter != null && listView != null) {
                    adapter.setStartCommentPosition(listView, firstVisibleItemId);
                }
            }

            CommentsTuple tupleNew = (CommentsTuple) result.getData();
            nextCommentsPagePointer = Tuples.getLongUrlParameterValue(tupleNew.getNextCommentsPage(), "created_after");
            if (isFreshList) {
                if (loadableListViewManager != null) {
                    loadableListViewManager.setOldestMessageLoaded(false, nextCommentsPagePointer);
                }
            }
            list = tupleNew.getComments();
        } catch (Exception e) {
        }
        return list;
    }

    /**
     * Dispatches a header redraw by payload. The photo and timer cases ignore position. The video
     * cases always pass position 0 and do nothing until the video holder and post exist.
     */
    @Override
    public void notifyItemChanged(final int position, Object payload) {
        if (Constants.UI.PostUpdateType.UPDATE_TIMER.equals(payload)) {
            setTimer();
        } else if (Constants.UI.PostUpdateType.UPDATE_PHOTO.equals(payload)) {
            setPhoto();
            setTimer();
        } else if (Constants.UI.PostUpdateType.UPDATE_VIDEO_TIMER.equals(payload)) {
            final Post post = postInterface.getPost();

            if (videoViewHolder != null && post != null) {
                FeedItemAdapter.updateVideoTimer(videoViewHolder, position, post, this, 0, this, getBaseActivity());
            }
        } else if (Constants.UI.PostUpdateType.UPDATE_VIDEO_BUFFERING.equals(payload)) {
            final Post post = postInterface.getPost();
            if (videoViewHolder != null && post != null) {
                FeedItemAdapter.updateVideoBuffering(videoViewHolder, post, this, 0, getBaseActivity());
            }
        } else if (Constants.UI.PostUpdateType.UPDATE_VIDEO.equals(payload)) {
            final Post post = postInterface.getPost();

            if (videoViewHolder != null && post != null && postPhotoIV != null) {
                // Uses the photo's layout size, which setViews set to the screen width by the
                // ratio height, as the target size for video frames.
                final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) postPhotoIV.getLayoutParams();
                ImageSize targetSize = new ImageSize(params.width, params.height);
                FeedItemAdapter.updateVideo(videoViewHolder, 0, post, this, 0, getBaseActivity(), this,
                        targetSize);
            }
        }
    }

    /**
     * Hides the countdown when no animation seconds remain. Otherwise it shows the count, so 5
     * remaining shows "5", and it only changes visibility when the view is not already visible.
     */
    private void setTimer() {
        Post post = postInterface.getPost();
        if (post != null) {
            if (timerTV != null) {
                int animationSecRest = post.getAnimationSecRest();
                if (animationSecRest == 0) {
                    timerTV.setVisibility(View.GONE);
                } else {
                    timerTV.setText("" + animationSecRest);
                    if (timerTV.getVisibility() != View.VISIBLE) {
                        timerTV.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Does nothing until targetSize, the photo view and the post all exist. The first call shows
     * the placeholder, ties a new blur drawable to the photo and timer views, and loads and blurs
     * the image at targetSize with no view attached. Later calls only tell the existing drawable
     * to run its transition.
     */
    private void setPhoto() {
        Post post = postInterface.getPost();
        if (targetSize != null && postPhotoIV != null && post != null) {
            if (transitionDrawableForBlur != null) {
                transitionDrawableForBlur.setTransitionDrawable(getBaseActivity());
            } else {
                postPhotoIV.setImageDrawable(ViewHelper.getDrawable(R.drawable.placeholder));

                transitionDrawableForBlur = new TransitionDrawableForBlur(post, getBaseActivity());
                transitionDrawableForBlur.setImageView(postPhotoIV, timerTV, targetSize.getWidth(),
                        targetSize.getHeight());
                ImageAware imageAware = new NonViewAware(targetSize, ViewScaleType.CROP);
                GraphicsUtils.loadAndBlurImage(getBaseActivity(), post.getImageUrl(), imageAware,
                        transitionDrawableForBlur);
            }
        }
    }

    @Override
    public void clearMomentAnimation(int position) {
    }

    @Override
    public List<Post> getPostList() {
        return startPostForPlayMoment;
    }

    /**
     * Asks the manager for the next older page, which comes back through
     * loadDataForLoadableListFromServer using getOffsetToLoad.
     */
    @Override
    public void loadMoreComments() {
        if (loadableListViewManager != null) {
            loadableListViewManager.loadListFromServer();
        }
    }

    /**
     * Reports true while there is no manager, so callers treat that case as nothing left to load.
     */
    @Override
    public boolean isOldestMessageLoaded() {
        return loadableListViewManager != null ? loadableListViewManager.isOldestMessageLoaded() : true;
    }

    /**
     * Closes the whole screen when the deleted post is the one being shown.
     */
    public void onEventMainThread(UpdateDeletionPostUIEvent event) {
        Post post = postInterface.getPost();
        if (post != null) {
            if (TextUtils.equals(event.getPostId(), post.getId())) {
                getBaseActivity().finish();
            }
        }
    }

    /**
     * Without a manager the video is reported as waiting, the buffer as 0 and the sound as off.
     * Each value is kept per post and tuple position.
     */
    @Override
    public int getVideoState(final Post post, final int tuplePosition) {
        return feedVideosManager == null ? FeedVideosManager.WAIT_STATE : feedVideosManager.getVideoState(post, tuplePosition);
    }

    @Override
    public void setVideoState(final Post post, final int tuplePosition, int videoState) {
        if (feedVideosManager != null) {
            feedVideosManager.setVideoState(post, tuplePosition, videoState);
        }
    }

    @Override
    public int getBufferPercentage(final Post post, final int tuplePosition) {
        return feedVideosManager == null ? 0 : feedVideosManager.getBufferPercentage(post, tuplePosition);
    }

    @Override
    public void setBufferPercentage(final Post post, final int tuplePosition, int bufferPercentage) {
        if (feedVideosManager != null) {
            feedVideosManager.setBufferPercentage(post, tuplePosition, bufferPercentage);
        }
    }

    @Override
    public boolean isSoundEnable(final Post post, final int tuplePosition) {
        return feedVideosManager == null ? false : feedVideosManager.isSoundEnable(post, tuplePosition);
    }

    @Override
    public void setSoundEnable(final Post post, final int tuplePosition, boolean soundEnable) {
        if (feedVideosManager != null) {
            feedVideosManager.setSoundEnable(post, tuplePosition, soundEnable);
        }
    }

    @Override
    public void setMediaPlayer(final Post post, final int tuplePosition, MediaPlayer mediaPlayer) {
        if (feedVideosManager != null) {
            feedVideosManager.setMediaPlayer(post, tuplePosition, mediaPlayer);
        }
    }

    /**
     * Passes the post only while the header row (list position 0) is the first visible row.
     * Otherwise it passes null, always at position 0. It then refreshes the sound menu item to
     * match.
     */
    @Override
    public void checkForVideo(int firstVisibleItem) {
        if (feedVideosManager != null) {
            Post post = null;
            if (firstVisibleItem == 0) {
                post = postInterface.getPost();
            }

            feedVideosManager.checkVideosForStartOrStop(post, 0);
            getBaseActivity().showOrHideSoundMenuItem();
        }
    }

    /**
     * Ignores its arguments and redraws the header video, since this screen holds only one post.
     */
    @Override
    public void updatePost(Post post, int tuplePosition) {
        notifyItemChanged(0, Constants.UI.PostUpdateType.UPDATE_VIDEO);
    }

    @Override
    public void videoNotifyItemChanged(int position, int updateType) {
        notifyItemChanged(position, updateType);
    }

    @Override
    public void setWrongVideoUri(Uri uri) {
        wrongVideoUri = uri;
    }

    @Override
    public Uri getWrongVideoUri() {
        return wrongVideoUri;
    }

    /**
     * Toggles sound only once the video has left the waiting state, then refreshes the action bar
     * icon. Taps before that have no effect.
     */
    @Override
    public void onClickSoundIconInActionBar() {
        Post post = postInterface.getPost();
        if (feedVideosManager != null && post != null) {
            int videoState = feedVideosManager.getVideoState(post, 0);
            if (videoState != FeedVideosManager.WAIT_STATE) {
                feedVideosManager.setSoundEnable(post, 0, !feedVideosManager.isSoundEnable(post, 0));
                getBaseActivity().showOrHideSoundMenuItem();
            }
        }
    }

    /**
     * Stays invisible unless there is a manager and a video post that has left the waiting state.
     * After that it reflects the current sound flag.
     */
    @Override
    public int soundIconInActionBarState() {
        // 0 - no icon, 1 - sound on, 2 - sound off
        int soundIconInActionBarState = Constants.Data.SoundIconInActionBarStates.SOUND_ICON_INVISIBLE_TYPE;
        Post post = postInterface.getPost();
        if (feedVideosManager != null && post != null) {
            if (post.isVideo()) {
                int videoState = feedVideosManager.getVideoState(post, 0);
                if (videoState != FeedVideosManager.WAIT_STATE) {
                    if (feedVideosManager.isSoundEnable(post, 0)) {
                        soundIconInActionBarState = Constants.Data.SoundIconInActionBarStates.SOUND_ENABLE_ICON_TYPE;
                    } else {
                        soundIconInActionBarState = Constants.Data.SoundIconInActionBarStates.SOUND_DISABLE_ICON_TYPE;
                    }
                }
            }
        }

        return soundIconInActionBarState;
    }

    /**
     * When the container shrinks while this fragment is resumed, the list jumps to position
     * adapter count minus one. For example, 6 adapter rows select position 5.
     */
    public void onEventMainThread(MainContainerResizedEvent event) {
        if (isResumed()) {
            if (event.isSizeReduced()) {
                if (listView != null && adapter != null) {
                    listView.setSelection(adapter.getCount() - 1);
                }
            }
        }
    }

    @Override
    public void checkVideosForStartOrStop() {
        if (loadableListViewManager != null) {
            loadableListViewManager.checkVideos();
        }
    }

    /**
     * Stops playback first, then saves two things for a later restore: the top comment id and the
     * draft text. The draft goes into the app-wide store together with this post's id, so it is
     * only restored for the same post.
     */
    @Override
    public void onPause() {
        if (feedVideosManager != null) {
            feedVideosManager.stopActiveVideos();
        }

        if (loadableListViewManager != null && adapter != null) {
            // Subtracts one because the header row takes list position 0. For example, a first
            // visible position of 3 is adapter item 2.
            PostComment c = adapter.getItem(loadableListViewManager.getFirstVisibleItemPosition() - 1);
            if (c != null) {
                firstVisibleItemId = c.getId();
            }
        }

        if (messageET != null) {
            String lastComment = messageET.getText().toString();
            Post post = postInterface.getPost();
            if (post != null) {
                App.get().setLastComment(lastComment);
                App.get().setPostIdForLastComment(post.getId());
            }
        }

        super.onPause();
    }

    /**
     * Releases the list manager when the fragment leaves its activity.
     */
    @Override
    public void onDetach() {
        if (loadableListViewManager != null) {
            loadableListViewManager.clear();
        }

        super.onDetach();
    }

    /**
     * Runs on the bus's background thread and handles only events raised by this fragment
     * instance, reporting the view to the server.
     */
    public void onEventAsync(ViewedEvent event) {
        if (event.getBaseFragment() == this) {
            BaseActivity.getAppNetworkManager().viewed(event.getPostId());
        }
    }

    /**
     * Handles comment deletions raised from this activity. A FutureTask run on the UI thread
     * checks whether the adapter holds the comment, and this background thread blocks on its
     * result. If that check fails or is interrupted, the event is dropped. After the server
     * confirms the deletion, the post model, other listeners and the adapter are updated on the UI
     * thread.
     */
    public void onEventAsync(DeletionCommentEvent event) {
        if (event.getBaseActivity() == getBaseActivity() && adapter != null) {
            // The adapter is read on the UI thread, where its comments change.
            FutureTask<Boolean> hasComment = new FutureTask<>(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return adapter != null && adapter.isHasComment(event.getCommentId());
                }
            });
            ViewHelper.runOnUiThread(hasComment);
            boolean isHasComment;
            try {
                isHasComment = hasComment.get();
            } catch (Exception e) {
                return;
            }
            if (isHasComment) {
                boolean isOk = BaseActivity.getAppNetworkManager().deleteComment(event.getCommentId());
                if (isOk) {
                    ViewHelper.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Post post = postInterface.getPost();
                            if (post != null) {
                                // Keeps the post's total count in step with the server after a
                                // confirmed deletion.
                                post.setCommentsCount(post.getCommentsCount() - 1);

                                List<PostComment> list = post.getComments();
                                if (list != null) {
                                    for (PostComment c : list) {
                                        if (c != null) {
                                            if (TextUtils.equals(c.getId(), event.getCommentId())) {
                                                list.remove(c);
                                                // Stops right after removing the comment, because a
                                                // for-each loop cannot continue over a list it has
                                                // just changed.
                                                break;
                                            }
                                        }
                                    }
                                }

                                // Tells the rest of the app which comment left which post, so
                                // other screens can drop it too.
                                getEventBus().post(new PostChangedEvent(post.getId(), event.getCommentId()));
                            }

                            adapter.deleteComment(event.getCommentId());
                        }
                    });
                }
            }
        }
    }

    /**
     * On every resume it tracks the screen, then sends the viewed event once. For an active moment
     * with remaining animation, that event is delayed by the remaining seconds times
     * Constants.Data.MILISECONDS_IN_SECOND. It then applies a pending reply, restarts videos and
     * reloads comments fresh.
     */
    @Override
    public void onResume() {
        super.onResume();

        AnalyticHelper.trackScreen("\u042d\u043a\u0440\u0430\u043d \u0434\u0435\u0442\u0430\u043b\u0438\u0437\u0430\u0446\u0438\u0438 \u043f\u043e\u0441\u0442\u0430");
        if (!isViewedSent) {
            Post post = postInterface.getPost();
            if (post != null) {
                // Set before posting or scheduling, so resuming again while a delayed event is
                // pending does not send a second one.
                isViewedSent = true;
                boolean isSendViewedDelayed = false;
                if (post.isActiveMoment()) {
                    final int animRest = post.getAnimationSecRest();
                    if (animRest != 0) {
                        isSendViewedDelayed = true;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getEventBus().post(new ViewedEvent(DetailPostFragment.this, post.getId()));
                            }
                        }, Constants.Data.MILISECONDS_IN_SECOND * animRest);
                    }
                }

                if (!isSendViewedDelayed) {
                    getEventBus().post(new ViewedEvent(this, post.getId()));
                }
            }
        }

        if (!TextUtils.isEmpty(userToReply)) {
            replyToUser();
        }

        checkVideosForStartOrStop();

        if (feedVideosManager != null) {
            feedVideosManager.startActiveVideos();
        }

        if (loadableListViewManager != null && adapter != null) {
            // Subtracts the caption row that setData inserts, with a floor of 10. For example, 25
            // rows reload 24 comments and 4 rows reload 10.
            int count = adapter.getCount() - 1;
            if (count < 10) {
                count = 10;
            }

            loadableListViewManager.loadFreshListFromServer(count);
        }
    }

    @Override
    protected int getViewId() {
        return R.layout.fragment_detail_post;
    }

    /**
     * Caps the comment length and shows the counter, then inflates the header. The photo is sized
     * to screen width by ceil(width / ratio), and the header is added as a non-selectable first
     * list row. The avatar comes from the post's own user when there is one. The header must exist
     * before setLikes and setData run at the end.
     */
    @Override
    protected void setViews(View view) {
        maxCommentLen = ViewHelper.getInteger(R.integer.max_comment_len);
        listView = (ListView) view.findViewById(R.id.listView);
        messageETLL = (LinearLayout) view.findViewById(R.id.messageETLL);
        if (messageETLL != null) {
            messageET = (AppAutoCompleteTextView) messageETLL.findViewById(R.id.messageET);
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(maxCommentLen);
            messageET.setFilters(FilterArray);

            sendIV = (ImageView) messageETLL.findViewById(R.id.sendIV);
            messageETLL.setVisibility(View.VISIBLE);
        }
        commentTextLenTV = (TextView) view.findViewById(R.id.commentTextLenTV);
        commentTextLenTV.setVisibility(View.VISIBLE);
        setCommentTextLen();
        final LayoutInflater layoutInflater = LayoutInflater.from(getBaseActivity());
        detailPostHeader = layoutInflater.inflate(R.layout.fragment_detail_post_header, null, false);

        String imageUrl = null;
        String avatarUrl = null;
        float ratio = 0;
        String location = "";
        Post post = postInterface.getPost();
        if (post != null) {
            imageUrl = post.getImageUrl();
            ratio = post.getImageRatio();
            location = post.getLocationName();
        }

        // No avatar URL is set while the host has no peer, even if the post carries a user.
        Peer user = postInterface.getPeer();
        if (user != null) {
            if (post != null && post.getUser() != null) {
                avatarUrl = Peer.newInstance(post.getUser()).getAvatarUrl();
            } else {
                avatarUrl = user.getAvatarUrl();
            }
        }

        postPhotoIV = (ImageView) detailPostHeader.findViewById(R.id.postPhotoIV);
        timerTV = (TextView) detailPostHeader.findViewById(R.id.timerTV);
        postMoreIV = (ImageView) detailPostHeader.findViewById(R.id.postMoreIV);
        heartIV = (ImageView) detailPostHeader.findViewById(R.id.heartIV);

        videoViewHolder = new FeedItemAdapter.VideoViewHolder(detailPostHeader, true, false);

        final int w = getBaseActivity().getScreenWidth();
        // For example, a 1080 width with a ratio of 0.8 gives a height of 1350. A ratio of 0 gives
        // a height of 0.
        final int h = ratio != 0 ? (int) Math.ceil(w / ratio) : 0;

        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) postPhotoIV.getLayoutParams();
        params.width = w;
        params.height = h;
        postPhotoIV.setLayoutParams(params);

        ImageLoader.getInstance().displayImage(imageUrl, postPhotoIV);
        // From here on list positions are one higher than adapter positions, which onPause and
        // checkForVideo take into account.
        listView.addHeaderView(detailPostHeader, null, false);

        ImageView profilePhotoIV = (ImageView) detailPostHeader.findViewById(R.id.profilePhotoIV);
        final int profilePhotoSize = ViewHelper.getDimensionPixelSize(R.dimen.profile_photo_height);
        ImageSize targetSize = new ImageSize(profilePhotoSize, profilePhotoSize);
        ImageAware imageAware = new NonViewAware(targetSize, ViewScaleType.CROP);
        GraphicsUtils.displayRoundedImageWithWhiteRing(getBaseActivity(), avatarUrl, profilePhotoIV, imageAware);

        if (post != null && post.getUser() != null) {
            getBaseActivity().setUserProfileClickListener(Peer.newInstance(post.getUser()), profilePhotoIV);
        } else {
            getBaseActivity().setUserProfileClickListener(user, profilePhotoIV);
        }

        final TextView postLocationTV = (TextView) detailPostHeader.findViewById(R.id.postLocationTV);
        final ImageView postLocationIV = (ImageView) detailPostHeader.findViewById(R.id.postLocationIV);
        postLocationTV.setText(location);
        // INVISIBLE keeps the icon's space, so the layout does not shift when there is no
        // location.
        if (TextUtils.isEmpty(location)) {
            postLocationIV.setVisibility(View.INVISIBLE);
        } else {
            postLocationIV.setVisibility(View.VISIBLE);
        }

        setLikes();

        setData();
    }

    /**
     * Shows typed characters over the limit, such as "12/300" for 12 characters under a 300 limit.
     */
    private void setCommentTextLen() {
        if (messageET != null && commentTextLenTV != null) {
            commentTextLenTV.setText(messageET.getText().length() + "/" + maxCommentLen);
        }
    }

    /**
     * Looks the like and view widgets up in the header each time and lets the activity bind counts
     * and handlers for this post, so it must run after setViews has inflated the header.
     */
    private void setLikes() {
        final Post post = postInterface.getPost();
        TextView postLikesTV = (TextView) detailPostHeader.findViewById(R.id.postLikesTV);
        TextView postViewsTV = (TextView) detailPostHeader.findViewById(R.id.postViewsTV);
        ImageView postLikesIV = (ImageView) detailPostHeader.findViewById(R.id.postLikesIV);
        getBaseActivity().setLikesAndViewsButtons(post, postLikesIV, heartIV, postLikesTV, postViewsTV, postPhotoIV,
                null, -1);
    }

    /**
     * Requires the host to implement PostInterface and rethrows with a clearer message if it does
     * not. It also arms the one-time draft restore.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            postInterface = (PostInterface) context;
            isSetLastComment = true;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement PostInterface");
        }
    }

    /**
     * Creates the video manager, adapter and list manager only on the first call. Later calls only
     * reattach them to the current list view. The adapter starts with one caption row built from
     * the post's description, and loading is switched off on the new manager. When a moment
     * listener exists, it is either started or shows the photo. Freshly created video handling
     * starts at once only if the fragment is already resumed; otherwise onResume does this.
     */
    private void setData() {
        Post post = postInterface.getPost();
        boolean isCheckVideosForStartOrStop = false;
        if (feedVideosManager == null) {
            feedVideosManager = new FeedVideosManager(getBaseActivity(), this);
            isCheckVideosForStartOrStop = true;
        }

        if (adapter == null) {
            Peer user = postInterface.getPeer();
            List<PostComment> comments = new ArrayList<>();

            // The post description is shown as the first comment
            PostComment caption = new PostComment();
            caption.setContent(post.getDescription());
            caption.setCreatedAt(post.getCreatedAt());
            caption.setUser(user != null ? user.getUser() : null);
            comments.add(0, caption);

            String postUserId = null;
            if (user != null) {
                postUserId = user.getId();
            }
            adapter = new CommentsAdapter(this, comments, post.getCommentsCount(), this, postUserId);
            // Lets the adapter position the list at the comment id the host asked to open on.
            adapter.setStartCommentPosition(listView, postInterface.getStartCommentId());
        }

        listView.setAdapter(adapter);
        if (loadableListViewManager == null) {
            loadableListViewManager = new LoadableListViewManager<>(this);
            loadableListViewManager.setItemsCountToLoad(Constants.Data.CorrectDataLimitValues.START_LOADABLE_COMMENT_LIST_ITEM_COUNT_TO_LOAD, Constants.Data.CorrectDataLimitValues.AFTER_FIRST_TIME_LOADING_LOADABLE_COMMENT_LIST_ITEM_COUNT_TO_LOAD);
            loadableListViewManager.setHideActionBarOnScroll(true);
            loadableListViewManager.init(listView, this, adapter);
            loadableListViewManager.setLoadDataEnabled(false);
            loadableListViewManager.setCheckVideoInterface(this);
        } else {
            loadableListViewManager.setList(listView);
        }

        if (feedItemMomentListener != null) {
            transitionDrawableForBlur = null;

            if (startPostForPlayMoment == null) {
                startPostForPlayMoment = new ArrayList<>();
                startPostForPlayMoment.add(post);

                loadableListViewManager.setMomentInterface(feedItemMomentListener);
                feedItemMomentListener.setData(loadableListViewManager, this);
            } else {
                feedItemMomentListener.clearAllAnimations();
            }

            // A live moment that has not been shown yet goes through the moment check. Otherwise
            // the photo is drawn straight away.
            if (post.isActiveMoment() && !post.isMomentShown()) {
                feedItemMomentListener.checkForMoment(0, 0, 0, 0, true);
            } else {
                notifyItemChanged(0, Constants.UI.PostUpdateType.UPDATE_PHOTO);
            }
        }

        if (isCheckVideosForStartOrStop && isResumed()) {
            checkVideosForStartOrStop();

            if (feedVideosManager != null) {
                feedVideosManager.startActiveVideos();
            }
        }

        if (isSetLastComment) {
            if (messageET != null & post != null) {
                String lastComment = App.get().getLastComment();
                String postId = App.get().getPostIdForLastComment();
                // The draft is only used when both the saved id and the text are non-empty and the
                // id matches this post.
                if (!TextUtils.isEmpty(postId) && !TextUtils.isEmpty(lastComment)) {
                    if (TextUtils.equals(postId, post.getId())) {
                        messageET.setText(lastComment);
                    }
                }

                isSetLastComment = false;
            }
        }
    }

    /**
     * Saves the list state on stop so restoreState can put it back from the adapter.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (adapter != null && listView != null) {
            adapter.saveListState(listView);
        }
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);
        adapter.restoreListState(listView);
    }

    /**
     * The send button posts the input text and post id as an event. The box is cleared only when
     * UpdatePostCommentsUIEvent confirms a new comment for this post. It also wires the overflow
     * menu, the live length counter and mention suggestions.
     */
    @Override
    protected void setActions() {
        if (sendIV != null && messageET != null) {
            sendIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Post post = postInterface.getPost();
                    if (post != null) {
                        getEventBus().post(
                                new AddPostCommentEvent(messageET.getText().toString(), post.getId()));
                    } else {
                        AlertHelper.toast(R.string.has_error_occurred);
                    }
                }
            });
        }

        if (postMoreIV != null) {
            postMoreIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickOverflow();
                }
            });
        }

        if (messageET != null) {
            messageET.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    setCommentTextLen();
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
        }

        setPrompts();
    }

    /**
     * A threshold of 1 makes suggestions appear after a single typed character. The adapter also
     * keeps the input box so it can act on it.
     */
    private void setPrompts() {
        if (messageET != null) {
            hashTagsAndUsersSearchAdapter = new HashTagsAndUsersSearchAdapter(this);
            messageET.setThreshold(1);
            messageET.setAdapter(hashTagsAndUsersSearchAdapter);
            hashTagsAndUsersSearchAdapter.setEditText(messageET);
        }
    }

    /**
     * Handles only replies raised by this fragment. While resumed, the nick is inserted after 250
     * ms on a new handler. Otherwise it waits in userToReply until onResume.
     */
    public void onEventMainThread(ReplyToCommentEvent event) {
        if (event.getBaseFragment() == this) {
            userToReply = event.getUserNick();
            if (isResumed()) {
                Handler handler = new Handler();
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        replyToUser();
                    }
                };

                handler.postDelayed(r, 250);
            }
        }
    }

    /**
     * Replaces any typed text with the nick and a space, puts the cursor after it, focuses the box
     * and opens the keyboard. For example, "ann" becomes "ann " with the cursor at 5. The nick is
     * cleared even when there is no input box.
     */
    private void replyToUser() {
        if (!TextUtils.isEmpty(userToReply)) {
            if (messageET != null) {
                messageET.setText(userToReply + " ");
                messageET.setSelection((userToReply + " ").length());
                messageET.requestFocus();
                KeyboardHelper.showKeyboard(messageET);
            }

            userToReply = null;
        }
    }

    /**
     * Applies a comment the server accepted for this post. It goes to the front of the post model
     * and to the end of the adapter, the total count goes up by one, and the input box is cleared.
     */
    public void onEventMainThread(UpdatePostCommentsUIEvent event) {
        Post post = postInterface.getPost();
        if (post != null) {
            if (TextUtils.equals(event.getPostId(), post.getId())) {
                PostComment comment = getBaseActivity().createPostCommentFromCurrentUser(event);
                post.addCommentToStart(comment);
                post.setCommentsCount(post.getCommentsCount() + 1);

                adapter.addCommentToEnd(comment);
                if (messageET != null) {
                    messageET.setText("");
                }
            }
        }
    }
}
