/*
 * Binds a feed of posts into RecyclerView rows, each showing a photo or a video player, likes,
 * location, time, a caption and up to three comment previews. A full bind measures two layout
 * sizes once, caches them in the App object and then sizes the photo, caption and comment areas in
 * setPhotoW. Partial refreshes arrive as payload tags and redraw only one part of the row. Video
 * playback runs through the static updateVideo, which reads and writes per-post state through
 * VideoInterface and re-enters the adapter through videoNotifyItemChanged, so each player callback
 * becomes a payload rebind. The items list and the transitionDrawablesForBlur list are kept the
 * same length and index-aligned by every method that adds or removes posts.
 */
package quamelor.adapters;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import quamelor.App;
import quamelor.Constants;
import quamelor.R;
import quamelor.activities.BaseActivity;
import quamelor.fragments.BaseMainScreenFragment;
import quamelor.fragments.FeedFragment;
import quamelor.interfaces.AdditionalVideoInterface;
import quamelor.interfaces.FeedInterface;
import quamelor.interfaces.LoadableListViewInterface;
import quamelor.interfaces.MomentAdapterInterface;
import quamelor.interfaces.PostPhotoInterface;
import quamelor.interfaces.TextViewEllipsisInterface;
import quamelor.interfaces.VideoInterface;
import quamelor.managers.FeedVideosManager;
import quamelor.models.TransitionDrawableForBlur;
import quamelor.models.apimodels.BaseServerUser;
import quamelor.models.apimodels.Peer;
import quamelor.models.apimodels.Post;
import quamelor.utils.AppTextUtils;
import quamelor.utils.Utils;
import quamelor.utils.helpers.AlertHelper;
import quamelor.utils.helpers.Log;
import quamelor.utils.helpers.Tracer;
import quamelor.utils.helpers.ViewHelper;
import quamelor.views.AppVideoViewView;

/**
 * Besides the adapter role it serves as the AdditionalVideoInterface handed to the static video
 * helpers, which use it to request payload rebinds and to share the last failed video URI.
 */
public class FeedItemAdapter extends RecyclerView.Adapter<FeedItemAdapter.ViewHolder> implements
        LoadableListViewInterface, MomentAdapterInterface, PostPhotoInterface, AdditionalVideoInterface {

    /**
     * Upper bound for the bottom text panel width as a fraction of listW; with listW 1080 the
     * panel is at most 810 px wide.
     */
    private static final float MAX_FEED_ITEM_WIDTH_RATIO = 0.75f;

    private List<Post> items;
    /**
     * One slot per post at the same index as items; filled with null on insert and reset to null
     * in clearMomentAnimation, so any add or remove on items must be mirrored here.
     */
    private List<TransitionDrawableForBlur> transitionDrawablesForBlur;
    private BaseActivity context;
    /**
     * List width supplied by the caller, used only to cap the text panel width in setPhotoW.
     */
    private int listW;
    private Peer user; // Could be null.
    private FeedInterface feedInterface;
    private VideoInterface videoInterface;
    /**
     * Bound to the thread that constructs the adapter; used to defer the video start/stop check
     * until the current bind has returned.
     */
    private Handler handler;
    private int postCaptionMaxLines;
    /**
     * Passed with each post to VideoInterface as part of the key for its video state, buffer
     * percentage, sound flag and player.
     */
    private int verticalPosition;
    private BaseMainScreenFragment fragment;
    /**
     * Last video URI whose playback failed; lets the error listener show its toast once per URI
     * until some video renders and resets it.
     */
    private Uri wrongVideoUri;

    /**
     * Returns the adapter's own list object, so edits by a caller change what the adapter shows
     * without any notify call.
     */
    public List<Post> getList() {
        return items;
    }

    public int getVerticalPosition() {
        return verticalPosition;
    }

    public void setVerticalPosition(int verticalPosition) {
        this.verticalPosition = verticalPosition;
    }

    /**
     * The BaseActivity taken from the fragment is used for inflation, strings, the App object and
     * dialogs; the caption line limit is read from resources once here.
     */
    public FeedItemAdapter(BaseMainScreenFragment fragment, List<Post> items, int listW, BaseServerUser user,
                           FeedInterface feedInterface, VideoInterface videoInterface) {
        this.fragment = fragment;
        this.context = fragment.getBaseActivity();
        this.listW = listW;
        this.user = Peer.newInstance(user);
        this.feedInterface = feedInterface;
        this.videoInterface = videoInterface;
        this.handler = new Handler();
        this.postCaptionMaxLines = context.getResources().getInteger(R.integer.post_caption_max_lines);
        this.wrongVideoUri = null;
        setData(items, this.user);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout; the view type only decides whether the video stub is
        // inflated, and the sound button is always requested.
        View rootView = LayoutInflater.from(context).inflate(R.layout.fragment_post, parent, false);
        ViewHolder viewHolder = new ViewHolder(rootView, context, viewType == TYPE_VIDEO, true);
        return viewHolder;
    }

    /**
     * View types mirror Post.isVideo, so a holder bound to a video post always has its video
     * views.
     */
    private static final int TYPE_IMAGE = 0;
    private static final int TYPE_VIDEO = 1;

    @Override
    public int getItemViewType(int position) {
        return items.get(position).isVideo() ? TYPE_VIDEO : TYPE_IMAGE;
    }

    /**
     * Scans the whole list by id, so duplicate entries for one post are all updated. The count and
     * flag are copied only when they differ, but each match is rebound with UPDATE_LIKED, which
     * redraws just the like controls.
     */
    public void updatePostLiked(Post post) {
        for (int i = 0; i < items.size(); i++) {
            Post p = items.get(i);
            if (p != null && TextUtils.equals(p.getId(), post.getId())) {
                if (post.isLiked() != p.isLiked() || post.getLikesCount() != p.getLikesCount()) {
                    p.setLikesCount(post.getLikesCount());
                    p.setLiked(post.isLiked());
                }
                notifyItemChanged(i, Constants.UI.PostUpdateType.UPDATE_LIKED);
            }
        }
    }

    /**
     * Triggers an UPDATE_VIDEO rebind for every row holding this post, which re-runs updateVideo
     * against the post's current state.
     */
    public void updateVideo(Post post) {
        for (int i = 0; i < items.size(); i++) {
            Post p = items.get(i);
            if (p != null && TextUtils.equals(p.getId(), post.getId())) {
                notifyItemChanged(i, Constants.UI.PostUpdateType.UPDATE_VIDEO);
            }
        }
    }

    /**
     * A null refresh list is ignored. For each item only the first matching refreshed post is
     * applied; the listed comment ids are then removed and the row is fully rebound with no
     * payload.
     */
    public void refreshPosts(List<Post> postToRefresh, List<String> commentsToDeleteIds) {
        if (postToRefresh == null) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            Post post = items.get(i);
            if (post != null) {
                for (Post p : postToRefresh) {
                    if (p != null && TextUtils.equals(p.getId(), post.getId())) {
                        post.update(p);
                        post.deleteComments(commentsToDeleteIds);
                        notifyItemChanged(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Removes only the first post with that id, and the same index from transitionDrawablesForBlur
     * so the two lists stay aligned; then the whole list is redrawn.
     */
    public void deletePost(String postId) {
        if (postId == null) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            Post post = items.get(i);
            if (post != null && TextUtils.equals(postId, post.getId())) {
                items.remove(i);
                transitionDrawablesForBlur.remove(i);
                notifyDataSetChanged();
                return;
            }
        }
    }

    /**
     * Each payload tag redraws one part; for example UPDATE_PHOTO reloads the image and the timer,
     * and UPDATE_LIKED redraws the like controls without the views counter.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position, List<Object> payload) {
        // With no payload the full bind runs and the loop below finds nothing to do.
        if (payload.size() == 0) {
            onBindViewHolder(holder, position);
        }
        for (Object obj : payload) {
            if (Constants.UI.PostUpdateType.UPDATE_TIMER.equals(obj)) {
                setTimer(holder, position);
            } else if (Constants.UI.PostUpdateType.UPDATE_PHOTO.equals(obj)) {
                setPhoto(holder, position);
                setTimer(holder, position);
            } else if (Constants.UI.PostUpdateType.UPDATE_VIDEO_TIMER.equals(obj)) {
                Post post = items.get(position);
                // UPDATE_VIDEO_TIMER comes from the delayed runnable in updateVideoTimer, so
                // handling it schedules the next tick.
                updateVideoTimer(holder, position, post, videoInterface, verticalPosition, this, context);
            } else if (Constants.UI.PostUpdateType.UPDATE_VIDEO_BUFFERING.equals(obj)) {
                Post post = items.get(position);
                // UPDATE_VIDEO_BUFFERING comes from the buffering listener set up in onPrepared.
                updateVideoBuffering(holder, post, videoInterface, verticalPosition, context);
            } else if (Constants.UI.PostUpdateType.UPDATE_VIDEO.equals(obj)) {
                int feedPostPhotoH = context.getApp().getFeedPostPhotoH();
                // A height of 0 means no row has been measured yet, so the video rebuild is
                // skipped rather than sized to zero.
                if (feedPostPhotoH != 0) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.photoPostRL.getLayoutParams();

                    // Same target size setPhotoW uses: the container's current width by the cached
                    // photo height.
                    ImageSize targetSize = new ImageSize(params.width, feedPostPhotoH);
                    updateVideo(holder, position, targetSize);
                }
            } else if (Constants.UI.PostUpdateType.UPDATE_LIKED.equals(obj)) {
                Post post = items.get(position);
                context.setLikesAndViewsButtons(post, holder.postLikesIV, holder.heartIV, holder.postLikesTV, null,
                        holder.postPhotoIV, this, position);
            } else if (Constants.UI.PostUpdateType.UPDATE_PROFILE_COMMENTS.equals(obj)) {
                // Here the comment width is the photo container width, without the min/max clamp
                // and padding subtraction done in setPhotoW.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.photoPostRL.getLayoutParams();
                setComments(holder, position, params.width);
            }
        }
    }

    /**
     * A null post counts as 0 seconds, which hides the timer; otherwise the whole seconds are
     * shown, e.g. 5 shows "5". Visibility is touched only when it has to change.
     */
    private void setTimer(ViewHolder holder, int position) {
        Post post = items.get(position);
        int animationSecRest = 0;
        if (post != null) {
            animationSecRest = post.getAnimationSecRest();
        }
        if (animationSecRest == 0) {
            holder.timerTV.setVisibility(View.GONE);
        } else {
            holder.timerTV.setText(animationSecRest + "");
            if (holder.timerTV.getVisibility() != View.VISIBLE) {
                holder.timerTV.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Holds the video views for one row; for non-video rows every video field except handler stays
     * null, so callers use them only for video posts.
     */
    public static class VideoViewHolder extends RecyclerView.ViewHolder {

        public AppVideoViewView videoView;
        public ImageView startVideoIV;
        public TextView videoTimerTV;
        public TextView videoBufferingTV;
        public ImageView soundVideoIV;
        public ProgressBar videoPB;
        /**
         * Per-row handler for the timer ticks; clearVideoView removes all of its pending callbacks
         * when the row's video is torn down.
         */
        public Handler handler;

        public VideoViewHolder(View itemView, boolean isVideo, boolean isShowSoundBtn) {
            super(itemView);
            handler = new Handler();

            if (isVideo) {
                // The stub is inflated in the constructor, so a holder stays a video holder for
                // its whole lifetime.
                ViewStub stub = (ViewStub) itemView.findViewById(R.id.videoStub);
                stub.setLayoutResource(R.layout.item_post_video);
                View inflated = stub.inflate();

                videoView = (AppVideoViewView) inflated.findViewById(R.id.videoView);
                FeedFragment.addPlayer(videoView);
                startVideoIV = (ImageView) inflated.findViewById(R.id.startVideoIV);

                videoTimerTV = (TextView) inflated.findViewById(R.id.videoTimerTV);
                videoBufferingTV = (TextView) inflated.findViewById(R.id.videoBufferingTV);

                // Without the flag soundVideoIV stays null, and updateVideo checks for null before
                // using it.
                if (isShowSoundBtn) {
                    soundVideoIV = (ImageView) inflated.findViewById(R.id.soundVideoIV);
                }

                videoPB = (ProgressBar) inflated.findViewById(R.id.videoPB);
            }
        }
    }

    public static class ViewHolder extends VideoViewHolder {

        public ImageView postPhotoIV;
        private ImageView postLikesIV;
        private ImageView postViewsIV;
        private TextView postLocationTV;
        private ImageView postLocationIV;
        private TextView postTimeTV;
        private TextView postLikesTV;
        private TextView postViewsTV;
        private TextView postCaptionTV;
        private TextView postMoreCommentsTV;
        private TextView postCommentName1TV;
        private TextView postCommentName2TV;
        private TextView postCommentName3TV;
        private TextView postComment1TV;
        private TextView postComment2TV;
        private TextView postComment3TV;
        private TextView timerTV;
        private RelativeLayout photoPostRL;
        private LinearLayout bottomPostLL;
        private LinearLayout likesViewsLL;
        private ImageView contextMenuBtn;
        private RelativeLayout contextMenuBtRL;
        private ImageView heartIV;
        private final TextView postProfilePosterNameTV;

        /**
         * Looks up every row view once; the photo container starts at full screen width until
         * setPhotoW gives it the measured width.
         */
        public ViewHolder(View itemView, BaseActivity context, boolean isVideo, boolean isShowSoundBtn) {
            super(itemView, isVideo, isShowSoundBtn);
            postPhotoIV = (ImageView) itemView.findViewById(R.id.postPhotoIV);
            postLikesIV = (ImageView) itemView.findViewById(R.id.postLikesIV);
            postViewsIV = (ImageView) itemView.findViewById(R.id.postViewsIV);
            postLocationTV = (TextView) itemView.findViewById(R.id.postLocationTV);
            postLocationIV = (ImageView) itemView.findViewById(R.id.postLocationIV);
            postTimeTV = (TextView) itemView.findViewById(R.id.postTimeTV);
            postLikesTV = (TextView) itemView.findViewById(R.id.postLikesTV);
            postViewsTV = (TextView) itemView.findViewById(R.id.postViewsTV);
            postCaptionTV = (TextView) itemView.findViewById(R.id.postCaptionTV);
            postMoreCommentsTV = (TextView) itemView.findViewById(R.id.postMoreCommentsTV);
            postCommentName1TV = (TextView) itemView.findViewById(R.id.postCommentName1TV);
            postCommentName2TV = (TextView) itemView.findViewById(R.id.postCommentName2TV);
            postCommentName3TV = (TextView) itemView.findViewById(R.id.postCommentName3TV);
            postComment1TV = (TextView) itemView.findViewById(R.id.postComment1TV);
            postComment2TV = (TextView) itemView.findViewById(R.id.postComment2TV);
            postComment3TV = (TextView) itemView.findViewById(R.id.postComment3TV);
            timerTV = (TextView) itemView.findViewById(R.id.timerTV);
            photoPostRL = (RelativeLayout) itemView.findViewById(R.id.photoPostRL);
            bottomPostLL = (LinearLayout) itemView.findViewById(R.id.bottomPostLL);
            likesViewsLL = (LinearLayout) itemView.findViewById(R.id.likesViewsLL);
            contextMenuBtn = (ImageView) itemView.findViewById(R.id.contextMenuBtn);
            contextMenuBtRL = (RelativeLayout) itemView.findViewById(R.id.contextMenuBtRL);
            heartIV = (ImageView) itemView.findViewById(R.id.heartIV);
            postProfilePosterNameTV = (TextView) itemView.findViewById(R.id.postProfilePosterNameTV);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) photoPostRL.getLayoutParams();
            params.width = context.getScreenWidth();
            photoPostRL.setLayoutParams(params);
        }
    }

    /**
     * Compares only the URI paths, so URIs differing only in scheme, host or query count as equal;
     * a null on either side counts as different, so a view with no tag yet is always cleared.
     */
    private static boolean isUrisEquals(Uri videoUri, Uri tag) {
        return videoUri != null && tag != null && TextUtils.equals(videoUri.getPath(), tag.getPath());
    }

    // Video states: 0 disabled, 1 enabled, 2 starting, 3 running, 4 buffering.
    public static void updateVideoTimer(final VideoViewHolder holder, final int position, Post post, VideoInterface videoInterface,
        int verticalPosition, final AdditionalVideoInterface additionalVideoInterface, BaseActivity context) {
        // Waiting videos show their full duration. Otherwise the label shows duration minus player
        // position, e.g. 12500 ms minus 4000 ms shows 8500 ms as minutes and seconds, and goes
        // blank once the position passes the duration. A delayed UPDATE_VIDEO_TIMER rebind is then
        // posted, which comes back here, so ticks repeat until the state returns to WAIT_STATE or
        // clearVideoView removes the callback.
        ViewHelper.assertUiThread();
        boolean isVideo = false;
        long videoDuration = 0L;
        if (post != null) {
            isVideo = post.isVideo();
            if (isVideo) {
                // Scaled to milliseconds so it can be compared with the player's position.
                videoDuration = (long) (post.getVideoDuration() * Constants.Data.MILISECONDS_IN_SECOND);
            }
        }
        if (isVideo) {
            int videoState = FeedVideosManager.WAIT_STATE;
            // Without a VideoInterface the video is treated as waiting.
            if (videoInterface != null) {
                videoState = videoInterface.getVideoState(post, verticalPosition);
            }
            if (videoState == FeedVideosManager.WAIT_STATE) {
                holder.videoTimerTV.setText(Utils.formatDateAsMinSec(videoDuration));
            } else {
                long time = videoDuration - holder.videoView.getCurrentPosition();
                if (time < 0) {
                    holder.videoTimerTV.setText("");
                } else {
                    holder.videoTimerTV.setText(Utils.formatDateAsMinSec(time));
                }

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (additionalVideoInterface != null) {
                            additionalVideoInterface.videoNotifyItemChanged(position, Constants.UI.PostUpdateType.UPDATE_VIDEO_TIMER);
                        }
                    }
                };
                holder.handler.postDelayed(runnable, Constants.Data.VIDEO_INFO_UPDATING_DELAY);
            }
        }
    }

    /**
     * The progress bar shows in every state except PLAYING_RENDERING_STATE. While waiting both it
     * and the buffering label are hidden; otherwise the label shows below 100 percent, hides at
     * 100 or more, and its text is always refreshed, e.g. the buffering string followed by "45%".
     */
    public static void updateVideoBuffering(VideoViewHolder holder, Post post, VideoInterface videoInterface, int verticalPosition, BaseActivity context) {
        ViewHelper.assertUiThread();
        boolean isVideo = false;
        if (post != null) {
            isVideo = post.isVideo();
            if (isVideo) {
                String imageUrl = post.getImageUrl();
            }
        }

        if (isVideo) {
            int videoState = FeedVideosManager.WAIT_STATE;
            if (videoInterface != null) {
                videoState = videoInterface.getVideoState(post, verticalPosition);
            }

            if (videoState != FeedVideosManager.PLAYING_RENDERING_STATE) {
                holder.videoPB.setVisibility(View.VISIBLE);
            } else {
                holder.videoPB.setVisibility(View.GONE);
            }

            // Runs after the progress-bar check, so in WAIT_STATE the bar ends up hidden.
            if (videoState == FeedVideosManager.WAIT_STATE) {
                holder.videoBufferingTV.setVisibility(View.GONE);
                holder.videoPB.setVisibility(View.GONE);
            } else {
                int percent = 0;
                if (videoInterface != null) {
                    percent = videoInterface.getBufferPercentage(post, verticalPosition);
                }
                if (percent < 100) {
                    if (holder.videoBufferingTV.getVisibility() != View.VISIBLE) {
                        holder.videoBufferingTV.setVisibility(View.VISIBLE);
                    }
                } else if (percent >= 100 && holder.videoBufferingTV.getVisibility() == View.VISIBLE) {
                    holder.videoBufferingTV.setVisibility(View.GONE);
                }
                holder.videoBufferingTV.setText(context.getString(R.string.buffering) + " " + percent + "%");
            }

        }
    }

    /**
     * Puts the post image behind the video view as a placeholder. It is skipped when a background
     * is already set, so the image loads once per video until updateVideo clears it. The view size
     * is set first and the image is loaded without a target view, cropped to the target size.
     */
    private static void  setBackgroundToVideoView(String imageUrl, final VideoViewHolder holder, BaseActivity context,
                                                  ImageSize targetSize) {
        if (holder.videoView != null && holder.videoView.getBackground() == null) {
            holder.videoView.setDimensions(targetSize.getWidth(), targetSize.getHeight());

            ImageAware imageAware = new NonViewAware(targetSize, ViewScaleType.CROP);

            ImageLoader.getInstance().displayImage(imageUrl, imageAware, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // Only a successful load sets the background; failure and cancellation leave
                    // the view as it was.
                    if (loadedImage != null) {
                        holder.videoView.setBackground(new BitmapDrawable((loadedImage)));
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }

    }

    /**
     * Adapter-side wrapper that supplies the adapter's own state and itself as the callback
     * target.
     */
    private void updateVideo(ViewHolder holder, int position, ImageSize targetSize) {
        ViewHelper.assertUiThread();
        Post post = items.get(position);
        updateVideo(holder, position, post, videoInterface, verticalPosition, context, this, targetSize);
    }

    /**
     * Brings one row's video in line with the post's state in VideoInterface. WAIT_STATE tears the
     * player down and shows the post image. WAIT_BUFFERING_STATE starts the player if it is not
     * already playing and moves the state to PLAYING_STATE. Later states just show the video,
     * dropping the placeholder once frames render. The player callbacks set here advance the state
     * and call videoNotifyItemChanged, so this method runs again. It ends by tagging the view with
     * the URI and refreshing timer and buffering.
     */
    public static void updateVideo(VideoViewHolder holder, final int position, final Post post, final VideoInterface videoInterface,
                            final int verticalPosition, final BaseActivity context, final AdditionalVideoInterface additionalVideoInterface,
                                   ImageSize targetSize) {
        ViewHelper.assertUiThread();
        boolean isVideo = false;
        Uri tag = null;
        Uri videoUri = null;
        String imageUrl = null;
        if (post != null) {
            isVideo = post.isVideo();
            if (isVideo) {
                // The tag holds the URI this video view last played, stored at the end of this
                // method.
                tag = (Uri) holder.videoView.getTag();
                videoUri = post.getVideoURI();
                imageUrl = post.getImageUrl();
            }
        }

        if (isVideo) {
            int videoState = FeedVideosManager.WAIT_STATE;
            if (videoInterface != null) {
                videoState = videoInterface.getVideoState(post, verticalPosition);
            }

            // A recycled holder may still hold another post's video; stopping it and dropping the
            // background makes the placeholder reload for this post.
            if (!isUrisEquals(videoUri, tag)) {
                clearVideoView(holder);
                holder.videoView.setBackground(null);
            }

            if (videoState == FeedVideosManager.WAIT_STATE) {
                holder.videoView.setVisibility(RelativeLayout.GONE);
                clearVideoView(holder);

                setBackgroundToVideoView(imageUrl, holder, context, targetSize);

                if (holder.soundVideoIV != null) {
                    holder.soundVideoIV.setVisibility(View.GONE);
                }

            } else {
                if (videoState == FeedVideosManager.WAIT_BUFFERING_STATE) {

                    // Keeps a player that is already running for this row from being restarted.
                    if (!holder.videoView.isPlaying()) {

                        holder.videoView.setVideoURI(videoUri);

                        // Final copy so the error listener can compare it with the last failed
                        // URI.
                        final Uri uri = videoUri;

                        // On error the post goes back to WAIT_STATE and the row is rebuilt, which
                        // clears the player; the toast appears only when this URI differs from the
                        // last failed one. Returning true marks the error handled, so MediaPlayer
                        // does not also call the completion listener.
                        holder.videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(MediaPlayer mp, int what, int extra) {

                                if (videoInterface != null) {
                                    videoInterface.setVideoState(post, verticalPosition, FeedVideosManager.WAIT_STATE);
                                }
                                if (additionalVideoInterface != null) {
                                    additionalVideoInterface.videoNotifyItemChanged(position,
                                            Constants.UI.PostUpdateType.UPDATE_VIDEO);
                                    Uri wrongVideoUri = additionalVideoInterface.getWrongVideoUri();
                                    if (wrongVideoUri == null || !wrongVideoUri.equals(uri)) {
                                        additionalVideoInterface.setWrongVideoUri(uri);
                                        AlertHelper.toast(R.string.has_error_occurred);
                                    }
                                }
                                return true;
                            }
                        });

                        holder.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                // Playback loops and starts with zero volume; a failure of
                                // setVolume is logged and setup continues.
                                mp.setLooping(true);

                                // Mute the player
                                try {
                                    mp.setVolume(0f, 0f);
                                } catch (Exception e) {
                                    Log.e("quamelorError", "FeedItemAdapter setVolume", e);
                                }

                                // Each buffering update stores the percent and requests an
                                // UPDATE_VIDEO_BUFFERING rebind, which redraws only the label and
                                // progress bar.
                                mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                                    @Override
                                    public void onBufferingUpdate(MediaPlayer mp, int percent) {

                                        if (videoInterface != null) {
                                            videoInterface.setBufferPercentage(post, verticalPosition, percent);
                                        }

                                        if (additionalVideoInterface != null) {
                                            additionalVideoInterface.videoNotifyItemChanged(position,
                                                    Constants.UI.PostUpdateType.UPDATE_VIDEO_BUFFERING);
                                        }
                                    }
                                });
                            }
                        });

                        // If the player is no longer playing when it reports completion, the state
                        // drops back to WAIT_BUFFERING_STATE and the row is rebuilt, so the next
                        // updateVideo starts it again. If isPlaying throws, the player counts as
                        // not playing.
                        holder.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                boolean isPlaying = false;
                                if (mp != null) {
                                    try {
                                        isPlaying = mp.isPlaying();
                                    } catch (Exception e) {
                                        Log.e("quamelorError", "FeedItemAdapter setOnCompletionListener isPlaying", e);
                                    }
                                }

                                if (!isPlaying) {
                                    if (videoInterface != null) {
                                        videoInterface.setVideoState(post, verticalPosition, FeedVideosManager.WAIT_BUFFERING_STATE);
                                    }

                                    if (additionalVideoInterface != null) {
                                        additionalVideoInterface.videoNotifyItemChanged(position,
                                                Constants.UI.PostUpdateType.UPDATE_VIDEO);
                                    }
                                }
                            }
                        });

                        // Maps player info events onto the state in VideoInterface: buffering
                        // start turns PLAYING_RENDERING into PLAYING_RENDERING_BUFFERING,
                        // buffering end turns that or PLAYING_STATE into PLAYING_RENDERING, and
                        // the first rendered frame sets PLAYING_RENDERING and stores the player
                        // with the post.
                        final MediaPlayer.OnInfoListener onInfoToPlayStateListener = new MediaPlayer.OnInfoListener() {
                            @Override
                            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                                boolean result = true;
                                switch (what) {
                                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                                        if (videoInterface != null) {
                                            int state = videoInterface.getVideoState(post, verticalPosition);
                                            if (state == FeedVideosManager.PLAYING_RENDERING_STATE) {
                                                videoInterface.setVideoState(post, verticalPosition, FeedVideosManager.PLAYING_RENDERING_BUFFERING_STATE);
                                            }
                                        }
                                        if (additionalVideoInterface != null) {
                                            additionalVideoInterface.videoNotifyItemChanged(position, Constants.UI.PostUpdateType.UPDATE_VIDEO);
                                        }
                                        break;
                                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                                        if (videoInterface != null) {
                                            int state = videoInterface.getVideoState(post, verticalPosition);
                                            if (state == FeedVideosManager.PLAYING_RENDERING_BUFFERING_STATE || state == FeedVideosManager.PLAYING_STATE) {
                                                videoInterface.setVideoState(post, verticalPosition, FeedVideosManager.PLAYING_RENDERING_STATE);
                                            }
                                        }
                                        if (additionalVideoInterface != null) {
                                            additionalVideoInterface.videoNotifyItemChanged(position, Constants.UI.PostUpdateType.UPDATE_VIDEO);
                                        }
                                        break;
                                    case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                                        if (videoInterface != null) {
                                            videoInterface.setVideoState(post, verticalPosition, FeedVideosManager.PLAYING_RENDERING_STATE);
                                            videoInterface.setMediaPlayer(post, verticalPosition, mp);
                                        }
                                        if (additionalVideoInterface != null) {
                                            additionalVideoInterface.videoNotifyItemChanged(position, Constants.UI.PostUpdateType.UPDATE_VIDEO);
                                            // A successful render clears the last failed URI, so a
                                            // later failure of the same video shows the toast
                                            // again.
                                            additionalVideoInterface.setWrongVideoUri(null);
                                        }
                                        break;
                                    default:
                                        // Other info codes are reported as not handled.
                                        result = false;
                                        break;
                                }
                                return result;
                            }
                        };

                        holder.videoView.setOnInfoListener(onInfoToPlayStateListener);
                        holder.videoView.start();
                        Tracer.print("start " + holder.videoView);
                    }

                    // The state becomes PLAYING_STATE even when the player was already running,
                    // and the local copy follows so the background choice below sees it; without a
                    // VideoInterface the local state stays WAIT_BUFFERING_STATE.
                    if (videoInterface != null) {
                        videoInterface.setVideoState(post, verticalPosition, FeedVideosManager.PLAYING_STATE);
                        videoState = FeedVideosManager.PLAYING_STATE;
                    }
                }

                holder.startVideoIV.setVisibility(RelativeLayout.GONE);
                holder.videoView.setVisibility(RelativeLayout.VISIBLE);

                // Once frames render the placeholder is removed so it does not cover the video;
                // before that it stays visible.
                if (videoState == FeedVideosManager.PLAYING_RENDERING_STATE ||
                        videoState == FeedVideosManager.PLAYING_RENDERING_BUFFERING_STATE) {
                    holder.videoView.setBackground(null);
                } else {
                    setBackgroundToVideoView(imageUrl, holder, context, targetSize);
                }

                // The icon reflects the sound flag held by VideoInterface; a click flips the flag
                // and rebuilds the row so the icon updates. The click does nothing if either
                // interface is null.
                if (holder.soundVideoIV != null) {
                    boolean isSoundEnable = videoInterface.isSoundEnable(post, verticalPosition);
                    holder.soundVideoIV.setImageDrawable(context.getResources()
                            .getDrawable(isSoundEnable ? R.drawable.ic_video_volumeo_on : R.drawable.ic_video_volumeo_off));
                    holder.soundVideoIV.setVisibility(View.VISIBLE);
                    holder.soundVideoIV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (videoInterface != null && additionalVideoInterface != null) {
                                videoInterface.setSoundEnable(post, verticalPosition,
                                        !videoInterface.isSoundEnable(post, verticalPosition));
                                additionalVideoInterface.videoNotifyItemChanged(position, Constants.UI.PostUpdateType.UPDATE_VIDEO);
                            }
                        }
                    });
                }
            }

            // Stored after every pass so the next bind can tell whether this view still holds this
            // post's video.
            holder.videoView.setTag(videoUri);

            // Refreshes both labels now instead of waiting for their own payloads.
            updateVideoTimer(holder, position, post, videoInterface, verticalPosition, additionalVideoInterface, context);
            updateVideoBuffering(holder, post, videoInterface, verticalPosition, context);
        }
    }

    /**
     * Pending timer ticks are removed first, so no UPDATE_VIDEO_TIMER arrives for a torn-down
     * player. Playback is stopped with any failure logged, all four listeners are detached so old
     * callbacks cannot change state for a post this row no longer shows, and the size and URI are
     * reset.
     */
    private static void clearVideoView(VideoViewHolder holder) {
        if (holder.videoView != null) {
            holder.handler.removeCallbacksAndMessages(null);

            try {
                holder.videoView.stopPlayback();
            } catch (Exception e) {
                Log.e("quamelorError", "FeedItemAdapter clearVideoView", e);
            }

            holder.videoView.setOnPreparedListener(null);
            holder.videoView.setOnErrorListener(null);
            holder.videoView.setOnCompletionListener(null);
            holder.videoView.setOnInfoListener(null);

            holder.videoView.setDimensions(0, 0);

            holder.videoView.setVideoURI(null);
        }
    }

    /**
     * Does nothing until both cached sizes are non-zero; then loads the post image at container
     * width by cached photo height. A null post passes a null URL to ImageLoader.
     */
    private void setPhoto(ViewHolder holder, int position) {
        int feedPostPhotoH = context.getApp().getFeedPostPhotoH();
        int likesAndViewsPanelWidth = context.getApp().getLikesAndViewsPanelWidth();
        if (likesAndViewsPanelWidth != 0 && feedPostPhotoH != 0) {
            Post post = items.get(position);
            String imageUrl = post != null ? post.getImageUrl() : null;
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.photoPostRL.getLayoutParams();
            ImageSize targetSize = new ImageSize(params.width, feedPostPhotoH);
            ImageLoader.getInstance().displayImage(imageUrl, holder.postPhotoIV, targetSize);
        }
    }

    /**
     * Asks each post to refresh the current user's profile inside its comments and rebinds only
     * the comment area of posts that report a change.
     */
    public void updateCurrentUserData() {
        BaseServerUser currentUser = context.getApp().getCurrentUser();
        for (int i = 0; i < items.size(); i++) {
            Post post = items.get(i);
            if (post != null && post.updateCurrentUserProfileInComments(currentUser)) {
                notifyItemChanged(i, Constants.UI.PostUpdateType.UPDATE_PROFILE_COMMENTS);
            }
        }
    }

    /**
     * Fills the three comment slots, each with an author link and one line of comment text. With a
     * null post the slots get empty text, and null author names become "" so they can be measured.
     */
    private void setComments(ViewHolder holder, final int position, int commentW) {
        Peer authorOfComment1 = null;
        String comment1 = "";
        String comment1Id = null;
        String authorOfComment1Name = "";

        Peer authorOfComment2 = null;
        String comment2 = "";
        String comment2Id = null;
        String authorOfComment2Name = "";

        Peer authorOfComment3 = null;
        String comment3 = "";
        String comment3Id = null;
        String authorOfComment3Name = "";

        String moreComments = "";
        final Post post = items.get(position);
        if (post != null) {
            authorOfComment1 = post.getAuthorOfComment1();
            comment1 = post.getComment1();
            comment1Id = post.getComment1ID();
            authorOfComment1Name = post.getNameAuthorOfComment1();
            if (authorOfComment1Name == null) {
                authorOfComment1Name = "";
            }

            authorOfComment2 = post.getAuthorOfComment2();
            comment2 = post.getComment2();
            comment2Id = post.getComment2Id();
            authorOfComment2Name = post.getNameAuthorOfComment2();
            if (authorOfComment2Name == null) {
                authorOfComment2Name = "";
            }

            authorOfComment3 = post.getAuthorOfComment3();
            comment3 = post.getComment3();
            comment3Id = post.getComment3Id();
            authorOfComment3Name = post.getNameAuthorOfComment3();
            if (authorOfComment3Name == null) {
                authorOfComment3Name = "";
            }

            int commentsSize = post.getCommentsCount();
            // More than three comments adds a label with the remainder, e.g. 7 comments gives the
            // more-comments string followed by "(4)".
            if (commentsSize > 3) {
                moreComments = context.getString(R.string.more_comments) + " (" + (commentsSize - 3) + ")";
            }
        }

        // Text width per comment is commentW minus the author name measured with the first name
        // view's paint and the first comment view's left padding, floored at 0; e.g. 600 - 120 - 8
        // gives 472. All three slots use that same paint and padding.
        Paint paint = holder.postCommentName1TV.getPaint();
        int comment1W = commentW -
                (int) paint.measureText(authorOfComment1Name, 0, authorOfComment1Name.length()) - holder.postComment1TV.getPaddingLeft();
        if (comment1W < 0) {
            comment1W = 0;
        }

        int comment2W = commentW -
                (int) paint.measureText(authorOfComment2Name, 0, authorOfComment2Name.length()) - holder.postComment1TV.getPaddingLeft();
        if (comment2W < 0) {
            comment2W = 0;
        }

        int comment3W = commentW -
                (int) paint.measureText(authorOfComment3Name, 0, authorOfComment3Name.length()) - holder.postComment1TV.getPaddingLeft();
        if (comment3W < 0) {
            comment3W = 0;
        }

        // Final copies so the click handlers below can capture them.
        final Post finalPost = post;
        final String finalComment1Id = comment1Id;

        // Tapping the ellipsis reports the opening to feedInterface and opens the post detail
        // focused on that comment's id.
        AppTextUtils.checkLinksAndSetText(context, holder.postComment1TV, comment1, false, 1, comment1W, new TextViewEllipsisInterface() {
            @Override
            public void onTextViewEllipsisClick() {
                if (feedInterface != null) {
                    feedInterface.handlePostOpened(FeedItemAdapter.this, position);
                }
                context.startDetailPostActivity(finalPost, user, finalComment1Id);
            }
        });
        AppTextUtils.setProfileLink(context, holder.postCommentName1TV, authorOfComment1Name, authorOfComment1);

        final String finalComment2Id = comment2Id;
        AppTextUtils.checkLinksAndSetText(context, holder.postComment2TV, comment2, false, 1, comment2W, new TextViewEllipsisInterface() {
            @Override
            public void onTextViewEllipsisClick() {
                if (feedInterface != null) {
                    feedInterface.handlePostOpened(FeedItemAdapter.this, position);
                }
                context.startDetailPostActivity(finalPost, user, finalComment2Id);
            }
        });
        AppTextUtils.setProfileLink(context, holder.postCommentName2TV, authorOfComment2Name, authorOfComment2);

        final String finalComment3Id = comment3Id;
        AppTextUtils.checkLinksAndSetText(context, holder.postComment3TV, comment3, false, 1, comment3W, new TextViewEllipsisInterface() {
            @Override
            public void onTextViewEllipsisClick() {
                if (feedInterface != null) {
                    feedInterface.handlePostOpened(FeedItemAdapter.this, position);
                }
                context.startDetailPostActivity(finalPost, user, finalComment3Id);
            }
        });
        AppTextUtils.setProfileLink(context, holder.postCommentName3TV, authorOfComment3Name, authorOfComment3);

        holder.postMoreCommentsTV.setText(moreComments);

        // The listener is set only when the label has text and cleared otherwise, so a recycled
        // row keeps no old handler.
        if (!TextUtils.isEmpty(holder.postMoreCommentsTV.getText())) {
            holder.postMoreCommentsTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPostPhotoClick(position);
                }
            });
        } else {
            holder.postMoreCommentsTV.setOnClickListener(null);
        }
    }

    /**
     * Reports the opening to feedInterface if set, then opens the detail screen with no comment
     * focused; the more-comments label reuses it.
     */
    @Override
    public void onPostPhotoClick(int position) {
        Post post = items.get(position);
        if (feedInterface != null) {
            feedInterface.handlePostOpened(this, position);
        }
        context.startDetailPostActivity(post, user, null);
    }

    /**
     * Text fields and like controls are set directly. Size-dependent parts rely on App-wide cached
     * sizes: while the likes panel width or photo height is 0, one-shot layout listeners measure
     * and store them and then call setPhotoW. When the photo height is already known, setPhotoW
     * runs immediately.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        String location = "";
        String time = "";

        final String postId;
        final Post post = items.get(position);
        if (post != null) {
            location = post.getLocationName();
            time = post.getFormattedTime(context);
            postId = post.getId();
        } else {
            postId = null;
        }

        holder.postLocationTV.setText(location);
        // Without a location the icon becomes INVISIBLE rather than GONE, so it keeps its space in
        // the row.
        if (TextUtils.isEmpty(location)) {
            holder.postLocationIV.setVisibility(View.INVISIBLE);
        } else {
            holder.postLocationIV.setVisibility(View.VISIBLE);
        }

        holder.postTimeTV.setText(time);

        // A recycled row may still be running the heart animation from another post.
        holder.heartIV.clearAnimation();
        holder.heartIV.setVisibility(View.GONE);

        context.setLikesAndViewsButtons(post, holder.postLikesIV, holder.heartIV, holder.postLikesTV, holder.postViewsTV,
                holder.postPhotoIV, this, position);

        setTimer(holder, position);

        // The poster line appears only when the list's user is a band: a fixed prefix label
        // followed by the poster's nick as a link that opens the poster's profile.
        boolean isBand = user != null && user.isBand();

        if (isBand) {
            String posterName = post == null || post.getUser() == null ? "" :post.getUser().getNick();
            int linkColor = ViewHelper.getColor(R.color.link_color);

            String s1 = "Запостил(а)";
            CharSequence s2 = TextUtils.concat(s1, " ", posterName);
            SpannableString span = new SpannableString(s2);
            ViewHelper.setOnClick(span, posterName, linkColor, new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Tracer.print();
                    context.openUserProfile(Peer.newInstance(post.getUser()));
                }
            });
            holder.postProfilePosterNameTV.setText(span);

            // Needed for the ClickableSpan to receive taps.
            holder.postProfilePosterNameTV.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            holder.postProfilePosterNameTV.setText("");
        }

        // The post id is captured at bind time, while the post itself is read by position when the
        // button is tapped.
        holder.contextMenuBtn.setOnClickListener(new View.OnClickListener() {
            private String postIdToOpen = postId;

            @Override
            public void onClick(View v) {
                if (postIdToOpen != null) {

                    Post post = items.get(position);
                    String imageUrl = null;
                    float ratio = 0;
                    int feedPostPhotoH = context.getApp().getFeedPostPhotoH();
                    boolean isCurrentUserPost = false;
                    if (post != null) {
                        imageUrl = post.getImageUrl();
                        ratio = post.getImageRatio();
                        // The post counts as the current user's when either the list's user or the
                        // post author is the current user, which shows the deletion dialog.
                        // Otherwise the save/complaint dialog gets width photo height × image
                        // ratio, e.g. 800 × 0.75 = 600.
                        if (user != null && App.isCurrentUser(user)) {
                            isCurrentUserPost = true;
                        }

                        if (post.getUser() != null && App.isCurrentUser(post.getUser())) {
                            isCurrentUserPost = true;
                        }

                    }

                    if (isCurrentUserPost) {
                        context.showDeletionSelectionDialog(postIdToOpen, null);
                    } else {
                        context.showSaveOrComplaintAboutPostDialog(postIdToOpen, fragment, imageUrl,
                            (int) (feedPostPhotoH * ratio), feedPostPhotoH, post.isVideo());
                    }
                }
            }
        });

        // The width is cached in the App object; while it is still 0, each bind adds a listener
        // that stores it after layout and removes itself, using the older method name below Jelly
        // Bean.
        if (context.getApp().getLikesAndViewsPanelWidth() == 0) {
            holder.likesViewsLL.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    context.getApp().setLikesAndViewsPanelWidth(holder.likesViewsLL.getWidth());
                    setPhotoW(holder, post, position);

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        holder.likesViewsLL.getViewTreeObserver().
                                removeGlobalOnLayoutListener(this);
                    } else {
                        holder.likesViewsLL.getViewTreeObserver().
                                removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }

        if (context.getApp().getFeedPostPhotoH() == 0) {
            holder.photoPostRL.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The cached photo height is the container height minus half the feed divider
                    // height.
                    context.getApp().setFeedPostPhotoH(
                        holder.photoPostRL.getHeight() - context.getResources().getDimensionPixelSize(R.dimen.half_of_feed_divider_height));
                    setPhotoW(holder, post, position);

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        holder.photoPostRL.getViewTreeObserver().
                                removeGlobalOnLayoutListener(this);
                    } else {
                        holder.photoPostRL.getViewTreeObserver().
                                removeOnGlobalLayoutListener(this);
                    }
                }
            });
        } else {
            setPhotoW(holder, post, position);
        }

        // Posted with no delay so the check runs after this bind has returned instead of in the
        // middle of it.
        if (post != null && post.isVideo()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (videoInterface != null) {
                        videoInterface.checkVideosForStartOrStop();
                    }
                }
            }, 0);
        }
    }

    /**
     * Shows or hides the caption and each comment row depending on whether its text is empty, and
     * shows the more-comments label only above three comments. A null post hides all of them.
     */
    private void setPostH(ViewHolder holder, Post post) {
        boolean isMoreCommentsEmpty = true;
        String description = "";
        String comment1 = "";
        String comment2 = "";
        String comment3 = "";

        if (post != null) {
            isMoreCommentsEmpty = post.getCommentsCount() <= 3;
            description = post.getDescription();

            comment1 = post.getComment1();
            comment2 = post.getComment2();
            comment3 = post.getComment3();
        }
        if (isMoreCommentsEmpty) {
            holder.postMoreCommentsTV.setVisibility(View.GONE);
        } else {
            holder.postMoreCommentsTV.setVisibility(View.VISIBLE);
        }

        // A caption left with a minimum line count is reset to no minimum and the configured
        // maximum; otherwise its line limits are not touched.
        if (holder.postCaptionTV.getMinLines() > 0) {
            holder.postCaptionTV.setMinLines(0);
            holder.postCaptionTV.setMaxLines(postCaptionMaxLines);
        }

        if (TextUtils.isEmpty(description)) {
            holder.postCaptionTV.setVisibility(View.GONE);
        } else {
            holder.postCaptionTV.setVisibility(View.VISIBLE);
        }

        if (TextUtils.isEmpty(comment1)) {
            holder.postCommentName1TV.setVisibility(View.GONE);
            holder.postComment1TV.setVisibility(View.GONE);
        } else {
            holder.postCommentName1TV.setVisibility(View.VISIBLE);
            holder.postComment1TV.setVisibility(View.VISIBLE);
        }

        if (TextUtils.isEmpty(comment2)) {
            holder.postCommentName2TV.setVisibility(View.GONE);
            holder.postComment2TV.setVisibility(View.GONE);
        } else {
            holder.postCommentName2TV.setVisibility(View.VISIBLE);
            holder.postComment2TV.setVisibility(View.VISIBLE);
        }

        if (TextUtils.isEmpty(comment3)) {
            holder.postCommentName3TV.setVisibility(View.GONE);
            holder.postComment3TV.setVisibility(View.GONE);
        } else {
            holder.postCommentName3TV.setVisibility(View.VISIBLE);
            holder.postComment3TV.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the row's blur slot and rebinds its photo and timer; nothing happens when the slot is
     * already null. The size check only covers an empty list, so the position must still be in
     * range.
     */
    @Override
    public void clearMomentAnimation(int position) {
        if (items.size() > 0) {
            TransitionDrawableForBlur transitionDrawable = transitionDrawablesForBlur.get(position);
            if (transitionDrawable != null) {
                transitionDrawablesForBlur.set(position, null);

                notifyItemChanged(position, Constants.UI.PostUpdateType.UPDATE_PHOTO);
            }
        }
    }

    /**
     * Same list object as getList, exposed through MomentAdapterInterface.
     */
    @Override
    public List<Post> getPostList() {
        return getList();
    }

    /**
     * Does nothing until both cached sizes are non-zero. The photo container gets width photo
     * height × ratio and height photo height, e.g. 800 × 0.75 gives 600 × 800; weight 0 keeps the
     * width from being stretched. Photo, video, menu row, text panel, caption and comments then
     * follow in that order, all using the new width.
     */
    private void setPhotoW(ViewHolder holder, final Post post, final int position) {
        int feedPostPhotoH = context.getApp().getFeedPostPhotoH();
        int likesAndViewsPanelWidth = context.getApp().getLikesAndViewsPanelWidth();
        if (likesAndViewsPanelWidth != 0 && feedPostPhotoH != 0) {
            float ratio = 0f;
            boolean isVideo = false;
            if (post != null) {
                ratio = post.getImageRatio();
                isVideo = post.isVideo();
            }
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.photoPostRL.getLayoutParams();
            params.width = (int) (feedPostPhotoH * ratio);
            params.weight = 0f;
            params.height = feedPostPhotoH;
            holder.photoPostRL.setLayoutParams(params);
            setPhoto(holder, position);

            ImageSize targetSize = new ImageSize(params.width, feedPostPhotoH);

            if (isVideo) {
                updateVideo(holder, position, targetSize);
            }

            // The context-menu row gets the same width as the photo.
            LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) holder.contextMenuBtRL.getLayoutParams();
            params1.width = params.width;
            holder.contextMenuBtRL.setLayoutParams(params1);

            // The text panel is at least the likes panel width plus its own horizontal padding and
            // at most listW × 0.75; e.g. photo width 200 with panel 300 and paddings 16 + 16
            // becomes 332, and photo width 900 with listW 1080 becomes 810.
            int commentW = params.width;
            int minW = likesAndViewsPanelWidth + holder.bottomPostLL.getPaddingRight() + holder.bottomPostLL.getPaddingLeft();
            if (commentW < minW) {
                commentW = minW;
            }
            if (commentW > listW * MAX_FEED_ITEM_WIDTH_RATIO) {
                commentW = (int) (listW * MAX_FEED_ITEM_WIDTH_RATIO);
            }

            LinearLayout.LayoutParams paramsCom = (LinearLayout.LayoutParams) holder.bottomPostLL.getLayoutParams();
            paramsCom.width = commentW;
            holder.bottomPostLL.setLayoutParams(paramsCom);

            String caption = "";
            if (post != null) {
                caption = post.getDescription();
            }
            // Caption and comments both get the panel width minus its left padding.
            AppTextUtils.checkLinksAndSetText(context, holder.postCaptionTV, caption, true, 2,
                    commentW - holder.bottomPostLL.getPaddingLeft(), new TextViewEllipsisInterface() {
                @Override
                    public void onTextViewEllipsisClick() {
                        if (feedInterface != null) {
                            feedInterface.handlePostOpened(FeedItemAdapter.this, position);
                        }
                        context.startDetailPostActivity(post, user, null);
                    }
                });
            setComments(holder, position, commentW - holder.bottomPostLL.getPaddingLeft());
            setPostH(holder, post);
        }
    }

    /**
     * Stores items in a new list, so later changes to the caller's list do not show here; null
     * becomes an empty list. The blur list is rebuilt with one null per post and the user is
     * replaced. No notify is sent; callers refresh the view themselves.
     */
    public void setData(List<Post> items, Peer peer) {
        this.items = new ArrayList<>();
        if (items != null) {
            this.items.addAll(items);
        }
        this.transitionDrawablesForBlur = new ArrayList<>();
        for (int i = 0, size = this.items.size(); i < size; i++) {
            this.transitionDrawablesForBlur.add(null);
        }

        this.user = peer;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * A null or empty collection changes nothing. New items go to the end with one null blur slot
     * each, e.g. 10 existing plus 5 new fills slots 10 to 14.
     */
    @Override
    public void addAll(Collection collection) {
        if (collection == null || collection.size() == 0) {
            return;
        }
        int start = items.size();
        items.addAll(collection);
        int size = collection.size() + start;
        for (int i = start; i < size; i++) {
            transitionDrawablesForBlur.add(null);
        }

        notifyDataSetChanged();
    }

    @Override
    public void addAllToTop(Collection collection) {
    }

    /**
     * Empties both lists together so their indexes stay aligned.
     */
    @Override
    public void removeAll() {
        items.clear();
        transitionDrawablesForBlur.clear();

        notifyDataSetChanged();
    }

    /**
     * Entry point for the static video code: turns player events into a payload rebind of one
     * position.
     */
    @Override
    public void videoNotifyItemChanged(int position, int updateType) {
        notifyItemChanged(position, updateType);
    }

    /**
     * Shared with the error listener in updateVideo so the same failing URI does not toast
     * repeatedly.
     */
    @Override
    public void setWrongVideoUri(Uri wrongVideoUri) {
        this.wrongVideoUri = wrongVideoUri;
    }

    @Override
    public Uri getWrongVideoUri() {
        return wrongVideoUri;
    }

}
