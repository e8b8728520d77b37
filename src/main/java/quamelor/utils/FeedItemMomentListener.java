/*
 * Runs timed "moment" reveals for posts in a scrolling list. A scroll callback passes the visible
 * range to checkForMoment. That method clears started animations at tracked positions that have
 * left the view. For each active moment not yet shown in the first visible rows, it stamps a start
 * time if needed, flags the post for unblur, asks the adapter to redraw the photo and starts a
 * MomentAnimation timer that ticks once a second. The currentMoments map, keyed by adapter
 * position, is shared by the scan, clearAllAnimations and the timers, and a timer removes its
 * entry when its countdown reaches zero. Until setData supplies an adapter, checkForMoment does
 * nothing.
 */
package quamelor.utils;

import android.os.Handler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quamelor.Constants;
import quamelor.interfaces.FeedInterface;
import quamelor.interfaces.FeedItemMomentInterface;
import quamelor.interfaces.MomentAdapterInterface;
import quamelor.managers.LoadableListViewManager;
import quamelor.models.apimodels.Post;

public class FeedItemMomentListener implements FeedItemMomentInterface {

    /**
     * Delay in milliseconds between timer ticks, so the countdown redraws once a second.
     */
    private static final int UPDATE_MOMENT_TIME_INTERVAL = 1000;

    /**
     * Holds posts with a scheduled moment, keyed by their adapter position when scheduled. Entries
     * reset by scrolling away or by clearAllAnimations stay here, so containsKey still reports
     * them as tracked on later scans.
     */
    private HashMap<Integer, Post> currentMoments = new HashMap<>();

    private FeedInterface feedInterface;

    /**
     * Created without a looper argument, so it posts to the looper of the thread that builds this
     * listener, and every tick runs on that thread.
     */
    private Handler handler = new Handler();

    private MomentAdapterInterface adapter = null;
    private LoadableListViewManager loadableListViewManager;

    /**
     * Optional. When it is null, the scan neither syncs state from the feed nor reports newly
     * started moments.
     */
    public void setFeedInterface(FeedInterface feedInterface) {
        this.feedInterface = feedInterface;
    }

    @Override
    public void setData(LoadableListViewManager loadableListViewManager, MomentAdapterInterface adapter) {
        this.loadableListViewManager = loadableListViewManager;
        this.adapter = adapter;
    }

    @Override
    public LoadableListViewManager getLoadableListViewManager() {
        return loadableListViewManager;
    }

    @Override
    public MomentAdapterInterface getAdapter() {
        return adapter;
    }

    /**
     * Resets only posts whose animation flag is set. It leaves their map entries and any posted
     * timers in place.
     */
    @Override
    public void clearAllAnimations() {
        for (Map.Entry<Integer, Post> entry : currentMoments.entrySet()) {
            Post post = entry.getValue();
            int position = entry.getKey();

            if(post.isMomentAnimationStarted()) {
                post.setMomentAnimationStarted(false);
                post.setNeedStartUnBlur(false);
                if (adapter != null) {
                    adapter.clearMomentAnimation(position);
                }
            }
        }
    }

    @Override
    public void checkForMoment(int firstVisibleItem, int lastVisibleItemPosition, int firstCompletelyVisibleItemPosition,
                               int lastCompletelyVisibleItemPosition, boolean isForwardScroll) {
        if (adapter != null) {
            List<Post> posts = adapter.getPostList();

            if (posts != null && posts.size() != 0) {
                // countToStart is how many rows, starting at firstVisibleItem, get checked below.
                int i = 0, countToStart = 1;
                int startPosition = firstVisibleItem;

                // When no row is fully visible (-1), only firstVisibleItem is checked. For
                // example, firstVisibleItem 3 and lastCompletelyVisibleItemPosition 5 give
                // countToStart 3, which covers positions 3, 4 and 5.
                if (lastCompletelyVisibleItemPosition >= 0) {
                    for (i = startPosition; i < lastCompletelyVisibleItemPosition; i++){
                        countToStart++;
                    }
                }

                for (Map.Entry<Integer, Post> entry : currentMoments.entrySet()) {
                    Post post = entry.getValue();
                    int position = entry.getKey();

                    // Positions outside the visible window lose their started animation so the
                    // adapter can clear it. Their map entry and timer are not removed here.
                    if(position < firstVisibleItem || position > lastVisibleItemPosition) {
                        if (post.isMomentAnimationStarted()) {
                            post.setMomentAnimationStarted(false);
                            post.setNeedStartUnBlur(false);
                            adapter.clearMomentAnimation(position);
                        }
                    }
                }

                if (startPosition >= 0) {
                    for (i = startPosition; i < startPosition + countToStart; i++) {
                        // Skips positions past the end of the post list.
                        if(posts.size() > i) {
                            Post post = posts.get(i);

                            if (post != null && post.isActiveMoment()) {
                                //for new moments from feed
                                if (feedInterface != null && !post.isMomentShown()) {
                                    // The feed may hold another copy of this post with newer
                                    // moment state. That state is copied only when the copy is a
                                    // different object with a different start time.
                                    Post newMomentPost = feedInterface.hasMomentStarted(post.getId());
                                    if (null != newMomentPost && newMomentPost != post && newMomentPost.getMomentStartAt() != post.getMomentStartAt()) {
                                        post.setMomentShown(newMomentPost.isMomentShown());
                                        post.setMomentStartAt(newMomentPost.getMomentStartAt());
                                        // Already shown elsewhere, so tracking is dropped and the
                                        // photo is redrawn unblurred. The not-shown block below is
                                        // then skipped because isMomentShown is now true.
                                        if (post.isMomentShown()) {
                                            post.setMomentAnimationStarted(false);
                                            post.setNeedStartUnBlur(true);
                                            currentMoments.remove(i);
                                            if (adapter != null) {
                                                adapter.notifyItemChanged(i,
                                                        Constants.UI.PostUpdateType.UPDATE_PHOTO);
                                            }
                                        }
                                    }
                                }
                                //moment not shown yet
                                if (!post.isMomentShown()) {
                                    if (post.getMomentStartAt() != 0 && !currentMoments.containsKey(i)) { //means moment started before
                                /*
                                    until previous duration remains we will set progress right away
                                 */
                                        MomentAnimation momentAnimation = new MomentAnimation(post, i);
                                        handler.postDelayed(momentAnimation, UPDATE_MOMENT_TIME_INTERVAL);
                                        post.setNeedStartUnBlur(true);

                                        adapter.notifyItemChanged(i, Constants.UI.PostUpdateType.UPDATE_PHOTO);
                                        currentMoments.put(i, post);
                                    } else if (post.getMomentStartAt() == 0) {
                                /*
                                    not started yet, we will set it's start to current
                                 */
                                        long momentStartAt = Utils.getCurrentTime();
                                        post.setMomentStartAt(momentStartAt);

                                        MomentAnimation momentAnimation = new MomentAnimation(post, i);
                                        handler.postDelayed(momentAnimation, UPDATE_MOMENT_TIME_INTERVAL);
                                        post.setNeedStartUnBlur(true);

                                        adapter.notifyItemChanged(i, Constants.UI.PostUpdateType.UPDATE_PHOTO);
                                        currentMoments.put(i, post);
                                        if (feedInterface != null) {
                                            feedInterface.handleMomentStarted(post);
                                        }
                                    } else if (!post.isMomentAnimationStarted()) {
                                /*
                                    already started animation and everything went smooth,
                                    but pased same position when user's scrolling upwards
                                */
                                        post.setNeedStartUnBlur(true);
                                        adapter.notifyItemChanged(i, Constants.UI.PostUpdateType.UPDATE_PHOTO);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Countdown for one post that reposts itself every interval until getAnimationSecRest returns
     * 0.
     */
    class MomentAnimation implements Runnable {
        private Post post;
        private int position;


        public MomentAnimation(Post post, int position) {
            this.post = post;
            this.position = position;
        }

        @Override
        public void run() {
            int sec = post.getAnimationSecRest();
            // Zero ends the moment. It is marked shown, removed from tracking under the position
            // it was created with, redrawn as a photo and not rescheduled.
            if (sec == 0) {
                post.setMomentShown(true);
                post.setMomentAnimationStarted(false);
                post.setNeedStartUnBlur(true);
                currentMoments.remove(position);
                if (adapter != null) {
                    adapter.notifyItemChanged(position, Constants.UI.PostUpdateType.UPDATE_PHOTO);
                }
            } else {
                // Otherwise only the timer display is refreshed, and the same runnable is posted
                // again.
                if (adapter != null) {
                    adapter.notifyItemChanged(position, Constants.UI.PostUpdateType.UPDATE_TIMER);
                }
                handler.postDelayed(this, UPDATE_MOMENT_TIME_INTERVAL);
            }
        }
    }
}
