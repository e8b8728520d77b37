/*
 * Feeds a vertical RecyclerView in which each row is a Tuple (a peer and its posts), shown as a
 * nested horizontal list, with an optional header row at adapter position 0 when header data is
 * given. Four lists run parallel to items and are indexed by tuple position: list-manager
 * callbacks, saved horizontal scroll states, scroll-position listeners and moment listeners. Every
 * insert, delete or clear updates them together with items so that index i keeps meaning the same
 * tuple. On bind, a pooled LoadableListViewManager is attached to the row and wired to that
 * tuple's helpers. A map of active moment listeners tracks the rows on screen, and checkForMoment
 * prunes and refills it as the list scrolls. Post-level changes reach the bound row as
 * notifyItemChanged payloads, which the row's FeedItemAdapter applies.
 */
package quamelor.adapters;

import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quamelor.Constants;
import quamelor.R;
import quamelor.activities.BaseActivity;
import quamelor.fragments.BaseMainScreenFragment;
import quamelor.interfaces.AppListViewCurrentPositionListenerInterface;
import quamelor.interfaces.FeedInterface;
import quamelor.interfaces.FeedItemMomentInterface;
import quamelor.interfaces.ItemLoadableInterface;
import quamelor.interfaces.LoadableListViewInterface;
import quamelor.interfaces.LoadableListViewManagerInterface;
import quamelor.interfaces.MomentInterface;
import quamelor.interfaces.VideoInterface;
import quamelor.managers.HorizLoadableListViewManagerPoll;
import quamelor.managers.LoadableListViewManager;
import quamelor.models.PostWithTuplePosition;
import quamelor.models.RecycleViewHeaderData;
import quamelor.models.apimodels.BaseServerUser;
import quamelor.models.apimodels.Peer;
import quamelor.models.apimodels.Post;
import quamelor.models.apimodels.Tuple;
import quamelor.utils.AppTextUtils;
import quamelor.utils.FeedItemMomentListener;
import quamelor.utils.GraphicsUtils;
import quamelor.utils.LoadableListViewManagerInterfaceInstance;
import quamelor.utils.helpers.Tracer;
import quamelor.utils.helpers.ViewHelper;
import quamelor.views.AppListView;

public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements LoadableListViewInterface,
        MomentInterface, ItemLoadableInterface {

    /**
     * View types returned by getItemViewType; only adapter position 0 can be the header, and only
     * when header data exists.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    /**
     * Listeners of the rows treated as on screen, keyed by tuple index (header not counted);
     * scrolling, inserts and deletes rewrite the keys so they match current tuple indices.
     */
    private HashMap<Integer, FeedItemMomentListener> activeMomentInterfaces = new HashMap<>();
    /**
     * Tuple index whose moments are checked once at its next full bind; -1 means none, and
     * onBindViewHolder resets it to -1 after use.
     */
    private int positionToCheckStartMoment = -1;
    private HorizLoadableListViewManagerPoll mHorizLoadableListViewManagerPoll;
    /**
     * createdAt of a first post removed from tuple 0 by deletePost; 0 means unset.
     * addAllToTop(int, …) and removeAll(int) reset it.
     */
    private long deletedStartPostCreatedAt = 0;
    private BaseMainScreenFragment fragment;
    private BaseActivity context;
    private RecycleViewHeaderData recycleViewHeaderData;
    private ArrayList<Tuple> items;
    /**
     * Holds one callback per tuple, created with the tuple. Like the three lists below it, it must
     * stay the same length and order as items, because binding reads all four by the same tuple
     * index.
     */
    private List<LoadableListViewManagerInterfaceInstance> loadableListViewManagerInterfaces;
    /**
     * Saved horizontal layout state per tuple, written by AppListViewCurrentPositionListener; null
     * makes the next bind scroll that row back to its first post.
     */
    private List<Parcelable> currentPostPositionInTuple;
    /**
     * Each listener stores its own tuple index, so inserting at the front or deleting a tuple must
     * also adjust tuplePosition, not only the list order.
     */
    private List<AppListViewCurrentPositionListener> appListViewCurrentPositionListenerInterfaces;
    private List<FeedItemMomentListener> mFeedItemMomentInterfaces;
    private VideoInterface videoInterface;
    private LinearLayoutManager layoutManager;
    private FeedInterface feedInterface;
    private boolean isMoments;
    /**
     * When true, addAllToTop replaces the whole content instead of inserting above the current
     * rows and keeping the scroll position.
     */
    private boolean isClearBeforeAddToTop;
    /**
     * Fixed height given to every item row in onCreateViewHolder.
     */
    private int itemH;
    private int listW;
    /**
     * Square target size for loading avatars, taken from the small profile photo dimension.
     */
    private ImageSize targetSize;

    /**
     * Takes the initial tuples and builds one entry in each parallel helper list per tuple, so
     * positions 0..n-1 are ready before the first bind.
     */
    public FeedAdapter(BaseMainScreenFragment fragment, List<Tuple> items, int listH, int listW,
                       HorizLoadableListViewManagerPoll mHorizLoadableListViewManagerPoll,
                       FeedInterface feedInterface, RecycleViewHeaderData recycleViewHeaderData,
                       boolean isMoments, final VideoInterface videoInterface) {

        this.recycleViewHeaderData = recycleViewHeaderData;
        this.items = new ArrayList<>();
        this.feedInterface = feedInterface;
        this.isMoments = isMoments;
        this.videoInterface = videoInterface;
        isClearBeforeAddToTop = false;
        loadableListViewManagerInterfaces = new ArrayList<>();
        currentPostPositionInTuple = new ArrayList<>();
        appListViewCurrentPositionListenerInterfaces = new ArrayList<>();
        mFeedItemMomentInterfaces = new ArrayList<>();
        this.fragment = fragment;
        context = fragment.getBaseActivity();
        // Only the references are copied into the adapter's own list, so later changes to the
        // caller's list do not affect rows, while the Tuple objects stay shared.
        this.items.addAll(items);
        int size = this.items.size();
        for (int i = 0; i < size; i++) {
            loadableListViewManagerInterfaces.add(createLoadableListViewManagerInterface(this.items.get(i)));
            currentPostPositionInTuple.add(null);
            appListViewCurrentPositionListenerInterfaces.add(createAppListViewCurrentPositionListener(i));
            mFeedItemMomentInterfaces.add(createMomentInterface());
        }

        // The row height is the list height plus a dimension resource minus the action bar height.
        // For example, listH 1000, a resource of 120 and an action bar of 56 give itemH 1064.
        int additionalHeightToFeedPostPhoto = context.getResources().getDimensionPixelSize(R.dimen.additional_height_to_feed_post_photo) - context.getActionBarHeight();
        itemH = listH + additionalHeightToFeedPostPhoto;
        this.listW = listW;
        this.mHorizLoadableListViewManagerPoll = mHorizLoadableListViewManagerPoll;

        int profilePhotoSize = context.getResources().getDimensionPixelSize(R.dimen.small_profile_photo_height);
        targetSize = new ImageSize(profilePhotoSize, profilePhotoSize);
    }

    /**
     * Reports whether addAllToTop currently replaces the whole content instead of inserting above
     * the existing rows.
     */
    public boolean isClearBeforeAddToTop() {
        return isClearBeforeAddToTop;
    }

    public void setClearBeforeAddToTop(boolean isClearBeforeAddToTop) {
        this.isClearBeforeAddToTop = isClearBeforeAddToTop;
    }

    public List<Tuple> getItems() {
        return items;
    }

    /**
     * Gets the createdAt used to request newer posts. A value kept by deletePost wins. Otherwise
     * it returns the first post of the first tuple, or -2 when there is no tuple, no posts or a
     * null entry. For example, after deletePost removes the first of several posts in tuple 0,
     * this returns that removed post's createdAt instead of the new first post's.
     */
    public long getMaxPostCreatedAt() {
        long createdAt = -2;

        if (deletedStartPostCreatedAt != 0) {
            return deletedStartPostCreatedAt;
        } else if (items.size() <= 0) {
            return createdAt;
        }

        Tuple tuple = items.get(0);
        if(tuple == null){
            return createdAt;
        }

        List<Post> posts = tuple.getPosts();
        if(posts == null || posts.size() <= 0){
            return createdAt;
        }

        Post post = posts.get(0);
        if(post == null){
            return createdAt;
        }

        return post.getCreatedAt();
    }

    /**
     * Tells the row holding tuplePosition to refresh every post in the tuple whose id matches. The
     * payload carries the adapter's stored Post, not the argument, and no data is changed here.
     * Null posts and out-of-range indexes are ignored.
     */
    public void updatePost(Post post, int tuplePosition){
        if(post == null){
            return;
        }

        if (tuplePosition < 0 || tuplePosition >= items.size()) {
            return;
        }

        Tuple tuple = items.get(tuplePosition);
        if(tuple == null || tuple.getPosts() == null){
            return;
        }

        List<Post> posts = tuple.getPosts();
        for(Post p: posts){
            if(p == null || !TextUtils.equals(p.getId(), post.getId())){
                continue;
            }

            // Adapter positions are tuple indexes shifted by one when a header occupies position
            // 0; every notify call in this class applies the same shift.
            notifyItemChanged(isHeader() ? tuplePosition + 1 : tuplePosition, new Constants.UI.PostUpdateType.VideoPostUpdate(p));
        }

    }

    /**
     * Copies the like state of the given post into every stored post with the same id across all
     * tuples, and sends one LikePostUpdate per changed copy. Copies already matching are skipped,
     * so repeated calls cause no redundant rebinds.
     */
    public void updatePostLiked(Post post){
        if(post == null){
            return;
        }

        for(int i = 0; i < items.size(); ++i){
            Tuple tuple = items.get(i);
            if(tuple == null || tuple.getPosts() == null){
                continue;
            }

            List<Post> posts = tuple.getPosts();
            for(Post p: posts){
                if(p == null || !TextUtils.equals(p.getId(), post.getId())){
                    continue;
                }

                if(post.isLiked() == p.isLiked() && post.getLikesCount() == p.getLikesCount()){
                    continue;
                }

                p.setLikesCount(post.getLikesCount());
                p.setLiked(post.isLiked());
                notifyItemChanged(isHeader() ? i + 1 : i, new Constants.UI.PostUpdateType.LikePostUpdate(p));
            }
        }
    }

    /**
     * Each tuple gets its own moment listener carrying the feed interface. It has no list manager
     * until initLoadableListViewManager binds one through setData.
     */
    private FeedItemMomentListener createMomentInterface() {
        FeedItemMomentListener listener = new FeedItemMomentListener();
        listener.setFeedInterface(feedInterface);
        return listener;
    }

    private AppListViewCurrentPositionListener createAppListViewCurrentPositionListener(int tuplePosition) {
        return new AppListViewCurrentPositionListener(tuplePosition);
    }

    public LinearLayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /**
     * Receives adapter positions from the scroll callback and converts them to tuple indexes. With
     * a header, visible adapter positions 0..2 become -1..1. Rows outside the visible range lose
     * their animations and leave the active map. Newly visible rows are added and their moments
     * checked, followed by a video start/stop check. While the header is visible the first index
     * is -1, so that step is skipped entirely.
     */
    @Override
    public void checkForMoment(int firstVisibleItem, int lastVisibleItemPosition, int firstCompletelyVisibleItemPosition, int lastCompletelyVisibleItemPosition, boolean isForwardScroll) {
        if (isHeader()) {
            firstVisibleItem--;
            lastVisibleItemPosition--;
            firstCompletelyVisibleItemPosition--;
            lastCompletelyVisibleItemPosition--;
        }

        // Removals are collected first because removing from the map while iterating its entry set
        // would throw ConcurrentModificationException.
        ArrayList<Integer> listToRemove = new ArrayList<>();
        for (Map.Entry<Integer, FeedItemMomentListener> entry : activeMomentInterfaces.entrySet()) {
            int position = entry.getKey();
            if (!(position >= firstVisibleItem && position <= lastVisibleItemPosition)) {
                FeedItemMomentInterface momentInterface = entry.getValue();
                momentInterface.clearAllAnimations();

                listToRemove.add(position);
            }
        }

        for (int position : listToRemove) {
            activeMomentInterfaces.remove(position);
        }

        if (firstVisibleItem >= 0) {
            for (int i = firstVisibleItem; i <= lastVisibleItemPosition; i++) {
                if (!activeMomentInterfaces.containsKey(i)) {
                    FeedItemMomentListener momentInterface = mFeedItemMomentInterfaces.get(i);
                    activeMomentInterfaces.put(i, momentInterface);
                    LoadableListViewManager loadableListViewManager = momentInterface.getLoadableListViewManager();
                    if (loadableListViewManager != null) {
                        loadableListViewManager.checkMoments(true);
                    }
                }
            }

            if(videoInterface != null) {
                videoInterface.checkVideosForStartOrStop();
            }
        }
    }

    /**
     * Re-runs moment checks for every active row that still has a list manager. Animations are
     * cleared before each check so the moments restart from a clean state.
     */
    public void startMomentsAfterRecovery() {
        HashMap<Integer, FeedItemMomentListener> listToRemove = new HashMap<>();
        listToRemove.putAll(activeMomentInterfaces);

        for (Map.Entry<Integer, FeedItemMomentListener> entry : activeMomentInterfaces.entrySet()) {
            FeedItemMomentInterface momentInterface = entry.getValue();
            LoadableListViewManager loadableListViewManager = momentInterface.getLoadableListViewManager();
            if (loadableListViewManager != null) {
                momentInterface.clearAllAnimations();
                loadableListViewManager.checkMoments(true);
            }
        }
    }

    /**
     * Finds the topmost active row that is mostly on screen and has a video post visible in its
     * horizontal list. HashMap iteration order is arbitrary, so pos keeps the smallest tuple index
     * found so far, and any index not below it is skipped. Rows without a bound manager are
     * ignored. The method returns null when there are no items or no row qualifies.
     */
    public PostWithTuplePosition getFirstVisibleVideoPost(LinearLayoutManager layoutManager) {
        int pos = Integer.MAX_VALUE;
        PostWithTuplePosition postWithTuplePosition = null;

        if (items.size() > 0) {
            for (Map.Entry<Integer, FeedItemMomentListener> entry : activeMomentInterfaces.entrySet()) {
                FeedItemMomentInterface momentInterface = entry.getValue();
                int i = entry.getKey();

                if (layoutManager != null) {
                    View firstVisibleItemView = layoutManager.findViewByPosition(isHeader() ? i + 1 : i);
                    if (firstVisibleItemView != null) {
                        int top = firstVisibleItemView.getTop();
                        int h = firstVisibleItemView.getHeight();
                        // Skips rows mostly scrolled off. For a row of height 1000, a top of -600
                        // leaves 400 < 500 (more than half is above the list), and a top of 850
                        // gives 150 < 200 (the row begins more than four fifths of its height
                        // down).
                        if ((top < 0 && top + h < h / 2) || (top > 0 && h - top < h / 5))
                            continue;
                    }
                }

                LoadableListViewManager loadableListViewManager = momentInterface.getLoadableListViewManager();
                if (loadableListViewManager == null || pos <= i) {
                    continue;
                }

                Post firstVisiblePost = loadableListViewManager.getFirstVisibleVideoPost(items.get(i).getPosts());
                if (firstVisiblePost != null) {
                    pos = i;

                    postWithTuplePosition = new PostWithTuplePosition(firstVisiblePost, i);
                }
            }
        }

        return postWithTuplePosition;
    }

    /**
     * Expects a tuple index, not an adapter position, and asks that row's bound manager, if any,
     * to check its partly visible moments.
     */
    public void startMomentIfNeed(int position) {
        FeedItemMomentInterface momentInterface = mFeedItemMomentInterfaces.get(position);
        LoadableListViewManager loadableListViewManager = momentInterface.getLoadableListViewManager();
        if (loadableListViewManager != null) {
            loadableListViewManager.checkIncompletelyMoments();
        }
    }

    /**
     * Appends posts to one tuple's list without any notify call. The caller's list manager is
     * expected to refresh the nested list. Null or empty collections and out-of-range positions
     * are ignored.
     */
    @Override
    public void addAll(int position, Collection collection) {
        if (collection == null || collection.size() == 0 || position < 0 || position >= items.size()) {
            return;
        }

        Tuple tuple = items.get(position);
        tuple.getPosts().addAll(collection);
    }

    /**
     * Prepends posts to one tuple. It also clears the value kept by deletePost, so
     * getMaxPostCreatedAt reads the tuple's new first post again.
     */
    @Override
    public void addAllToTop(int position, Collection collection) {
        if (collection == null || collection.size() == 0 || position < 0 || position >= items.size()) {
            return;
        }

        deletedStartPostCreatedAt = 0;
        Tuple tuple = items.get(position);
        tuple.getPosts().addAll(0, collection);
    }

    /**
     * Empties one tuple's posts but keeps the tuple and its helper entries, so tuple indexes do
     * not shift.
     */
    @Override
    public void removeAll(int position) {
        if (position < 0 || position >= items.size()) {
            return;
        }

        deletedStartPostCreatedAt = 0;
        Tuple tuple = items.get(position);
        tuple.getPosts().clear();
    }

    /**
     * Replaces all content. An empty list leaves the feed empty, because removeAll already
     * notified and addAll returns early.
     */
    public void setItems(ArrayList<Tuple> items) {
        removeAll();
        addAll(items);
    }

    private LoadableListViewManagerInterfaceInstance createLoadableListViewManagerInterface(Tuple tuple) {
        return new LoadableListViewManagerInterfaceInstance(tuple, context, isMoments);
    }

    /**
     * Applies the current user's profile to the rows. A tuple whose peer id matches gets the user
     * set and an UPDATE_PROFILE payload. Each post whose comments changed adds an
     * UPDATE_PROFILE_COMMENTS payload for its row, so one row can receive several. Tuples with no
     * peer are skipped, including their comments.
     */
    public void updateCurrentUserData() {
        BaseServerUser currentUser = context.getApp().getCurrentUser();
        for (int i = 0; i < items.size(); i++) {
            Tuple tuple = items.get(i);
            if (tuple == null || tuple.getPeer() == null) {
                continue;
            }

            if(TextUtils.equals(currentUser.getId(), tuple.getPeer().getId())){
                tuple.setUser(currentUser);
                notifyItemChanged(isHeader() ? i + 1:i, Constants.UI.PostUpdateType.UPDATE_PROFILE);
            }

            if (tuple.getPosts() == null) {
                continue;
            }

            for(int j = 0; j < tuple.getPosts().size(); ++j){
                Post post = tuple.getPosts().get(j);
                if(post == null){
                    continue;
                }

                if(post.updateCurrentUserProfileInComments(currentUser)){
                    notifyItemChanged(isHeader() ? i + 1:i, Constants.UI.PostUpdateType.UPDATE_PROFILE_COMMENTS);
                }
            }
        }
    }

    /**
     * Marks the first post found with the given id as seen, then stops scanning. Through
     * refreshPosts, every other stored post with that id is updated from the marked one, and each
     * affected row is notified.
     */
    public void setSeenPost(String seenPostId) {
        for (int i = 0; i < items.size(); ++i) {
            Tuple tuple = items.get(i);
            if (tuple == null || tuple.getPeer() == null) {
                continue;
            }

            List<Post> posts = tuple.getPosts();
            if (posts != null) {
                for (int j = 0; j < posts.size(); j++) {
                    Post post = posts.get(j);
                    if(post == null || !TextUtils.equals(seenPostId, post.getId())){
                        continue;
                    }

                    post.setMomentSeen(true);
                    List<Post> postToRefresh = new ArrayList<>();
                    postToRefresh.add(post);
                    refreshPosts(postToRefresh, null);
                    return;
                }
            }
        }
    }

    /**
     * For every tuple with a peer, updates each stored post from the matching post in
     * postToRefresh and removes the listed comments. One PostsUpdate payload carrying both whole
     * lists is sent per changed row. postToRefresh must not be null whenever any tuple holds a
     * post.
     */
    public void refreshPosts(List<Post> postToRefresh, List<String> commentsToDeleteIds) {
        for (int i = 0; i < items.size(); ++i) {
            Tuple tuple = items.get(i);
            if (tuple == null || tuple.getPeer() == null) {
                continue;
            }

            List<Post> posts = tuple.getPosts();
            if (posts != null) {
                boolean isNeedToRefresh = false;
                for (int j = 0; j < posts.size(); j++) {
                    Post post = posts.get(j);

                    if(post == null){
                        continue;
                    }

                    for(Post p: postToRefresh){
                        if(p == null || !TextUtils.equals(p.getId(), post.getId())){
                            continue;
                        }

                        post.update(p);
                        isNeedToRefresh = true;
                        post.deleteComments(commentsToDeleteIds);
                    }
                }

                if (isNeedToRefresh) {
                    notifyItemChanged(isHeader() ? i + 1:i, new Constants.UI.PostUpdateType.PostsUpdate(postToRefresh, commentsToDeleteIds));
                }
            }
        }
    }

    /**
     * Removes the post with the given id from every tuple with a peer that holds it, at most once
     * per tuple. A tuple whose only post matches is removed entirely; otherwise the row gets a
     * PostDeletion payload. A null id is ignored.
     */
    public void deletePost(String postId) {
        if(postId == null){
            return;
        }

        for (int i = 0; i < items.size(); ++i) {
            Tuple tuple = items.get(i);
            if (tuple == null || tuple.getPeer() == null) {
                continue;
            }

            List<Post> posts = tuple.getPosts();
            if (posts != null) {
                boolean isNeedToRefresh = false;
                for (int j = 0; j < posts.size(); j++) {
                    Post post = posts.get(j);
                    if(post == null || !TextUtils.equals(postId, post.getId())){
                        continue;
                    }

                    // Removing the tuple's only post removes the whole tuple. Any other post is
                    // removed from the tuple alone, and that row's moments are restarted.
                    if (j == 0 && posts.size() == 1) {
                        deleteTuple(i);
                    } else {
                        posts.remove(j);
                        // Losing the first post of tuple 0 would move getMaxPostCreatedAt to an
                        // older post, so the removed post's createdAt is kept and returned until
                        // posts are prepended to a tuple or a tuple is cleared.
                        if (i == 0 && j == 0) {
                            deletedStartPostCreatedAt = post.getCreatedAt();
                        }
                        FeedItemMomentListener listener = mFeedItemMomentInterfaces.get(i);
                        if (listener != null) {
                            LoadableListViewManager loadableListViewManager = listener.getLoadableListViewManager();
                            if (loadableListViewManager != null) {
                                listener.clearAllAnimations();
                                loadableListViewManager.checkMoments(true);
                            }
                        }
                        isNeedToRefresh = true;
                        break;
                    }

                    break;
                }

                if (isNeedToRefresh) {
                    notifyItemChanged(isHeader() ? i + 1:i, new Constants.UI.PostUpdateType.PostDeletion(postId));
                }
            }
        }
    }

    /**
     * Removes a tuple and its entry in each parallel list. It stops animations on all active rows,
     * shifts the active map keys and listener indexes down, notifies a full change, then
     * reactivates and rechecks the rows now at position-1 and position. Out-of-range positions do
     * nothing.
     */
    public void deleteTuple(int position) {
        if (position < 0 || position >= items.size()) {
            return;
        }

        for (Map.Entry<Integer, FeedItemMomentListener> entry : activeMomentInterfaces.entrySet()) {
            FeedItemMomentInterface momentInterface = entry.getValue();
            LoadableListViewManager loadableListViewManager = momentInterface.getLoadableListViewManager();
            if (loadableListViewManager != null) {
                momentInterface.clearAllAnimations();
            }
        }

        items.remove(position);

        mFeedItemMomentInterfaces.remove(position);

        loadableListViewManagerInterfaces.remove(position);

        appListViewCurrentPositionListenerInterfaces.remove(position);

        currentPostPositionInTuple.remove(position);

        // shift the keys of active moments that follow the deleted tuple one position down
        Set<Map.Entry<Integer, FeedItemMomentListener>> set = new HashMap<>(activeMomentInterfaces).entrySet();
        HashMap<Integer, FeedItemMomentListener> activeMomentInterfacesTemp = new HashMap<>();
        for (Map.Entry<Integer, FeedItemMomentListener> entry : set) {
            int i = entry.getKey();
            if (i > position) {
                FeedItemMomentListener listener = activeMomentInterfaces.remove(i);
                activeMomentInterfacesTemp.put(i - 1, listener);
            }
        }

        activeMomentInterfaces.putAll(activeMomentInterfacesTemp);

        // The moment list has already shrunk, so this renumbers exactly the listeners that moved
        // down one index.
        for (int i = position; i < mFeedItemMomentInterfaces.size(); i++) {
            AppListViewCurrentPositionListener list = appListViewCurrentPositionListenerInterfaces.get(i);
            list.tuplePosition--;
        }

        notifyDataSetChanged();

        // The rows around the gap may now be on screen without a scroll event, so they are
        // activated directly.
        if (position - 1 >= 0) {
            FeedItemMomentListener momentInterface = mFeedItemMomentInterfaces.get(position - 1);
            activeMomentInterfaces.put(position - 1, momentInterface);
            LoadableListViewManager loadableListViewManager = momentInterface.getLoadableListViewManager();
            if (loadableListViewManager != null) {
                loadableListViewManager.checkMoments(true);
            }
        }

        if (position < items.size()) {
            FeedItemMomentListener momentInterface = mFeedItemMomentInterfaces.get(position);
            activeMomentInterfaces.put(position, momentInterface);
            LoadableListViewManager loadableListViewManager = momentInterface.getLoadableListViewManager();
            if (loadableListViewManager != null) {
                loadableListViewManager.checkMoments(true);
            }
        }
    }

    /**
     * Collects the ids of all stored non-null posts in tuples that have a peer and a post list. An
     * id appears once per occurrence, so it can repeat.
     */
    public List<String> getPostsToRefresh() {
        ArrayList<String> postToRefresh = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            Tuple tuple = items.get(i);
            if (tuple == null || tuple.getPeer() == null || tuple.getPosts() == null) {
                continue;
            }

            for (int j = 0; j < tuple.getPosts().size(); j++) {
                Post post = tuple.getPosts().get(j);
                if (post == null) {
                    continue;
                }

                postToRefresh.add(post.getId());
            }
        }

        return postToRefresh;
    }

    /**
     * An empty payload list means a full rebind. Otherwise each payload is applied only to the
     * nested FeedItemAdapter of an item row: profile strings are matched by equals, and update
     * objects by type. Header rows ignore payloads.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder recyclerViewHolder, int position, List<Object> payload) {
        if (payload.size() == 0) {
            onBindViewHolder(recyclerViewHolder, position);
        }

        if (recyclerViewHolder instanceof FeedAdapter.ViewHolder) {
            if (isHeader()) {
                position--;
            }

            for (Object obj : payload) {
                ViewHolder holder = (ViewHolder) recyclerViewHolder;
                if(Constants.UI.PostUpdateType.UPDATE_PROFILE.equals(obj)) {
                    setUserData(holder, position);
                }else if(Constants.UI.PostUpdateType.UPDATE_PROFILE_COMMENTS.equals(obj)) {
                    holder.adapter.updateCurrentUserData();
                } else if (obj instanceof Constants.UI.PostUpdateType.LikePostUpdate) {
                    holder.adapter.updatePostLiked(((Constants.UI.PostUpdateType.LikePostUpdate) obj).post);
                } else if (obj instanceof Constants.UI.PostUpdateType.VideoPostUpdate) {
                    holder.adapter.updateVideo(((Constants.UI.PostUpdateType.VideoPostUpdate) obj).post);
                } else if (obj instanceof Constants.UI.PostUpdateType.PostsUpdate) {
                    holder.adapter.refreshPosts(((Constants.UI.PostUpdateType.PostsUpdate) obj).posts, ((Constants.UI.PostUpdateType.PostsUpdate) obj).commentsToDeleteIds);
                } else if (obj instanceof Constants.UI.PostUpdateType.PostDeletion) {
                    holder.adapter.deletePost(((Constants.UI.PostUpdateType.PostDeletion) obj).postId);
                }
            }
        }
    }

    /**
     * Item rows are inflated with the fixed height itemH. Header rows come from the header data.
     * Any other view type throws.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ITEM) {
            View rootView = LayoutInflater.from(context).inflate(R.layout.item_feed, parent, false);
            // Inflating with the parent and attachToRoot false gives the root the RecyclerView's
            // layout params, so the cast holds and the height can be set.
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) rootView.getLayoutParams();
            params.height = itemH;
            rootView.setLayoutParams(params);

            return new ViewHolder(rootView, fragment, listW, feedInterface, videoInterface);
        } else if (viewType == TYPE_HEADER) {
            return recycleViewHeaderData.createViewHolder(parent, fragment);
        }
        throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
    }

    /**
     * A recycled holder may still carry a manager from another tuple. That manager is first
     * detached, cleared and unlinked from any listener that references it, so the previous tuple's
     * listener stops driving this row. A free manager is then taken from the pool and wired to
     * this tuple's callback, position listener and moment listener.
     */
    private void initLoadableListViewManager(ViewHolder holder, int position) {
        if (holder.loadableListViewManager != null) {
            holder.loadableListViewManager.setItemLoadableInterface(null, 0);
            holder.loadableListViewManager.clear();
            for (FeedItemMomentListener listener : mFeedItemMomentInterfaces) {
                if (listener != null && listener.getLoadableListViewManager() == holder.loadableListViewManager) {
                    listener.setData(null, null);
                }
            }
        }

        holder.loadableListViewManager = mHorizLoadableListViewManagerPoll.getFreeLoadableListViewManager();
        LoadableListViewManagerInterface<Post> interf = loadableListViewManagerInterfaces.get(position);
        holder.loadableListViewManager.init(holder.postsRV, interf, holder.adapter);
        holder.loadableListViewManager.setAppListViewCurrentPositionListenerInterface(appListViewCurrentPositionListenerInterfaces.get(position));
        holder.loadableListViewManager.setMomentInterface(mFeedItemMomentInterfaces.get(position));
        mFeedItemMomentInterfaces.get(position).setData(holder.loadableListViewManager, holder.adapter);
        holder.loadableListViewManager.setItemLoadableInterface(this, position);
    }

    /**
     * Fills the avatar and name from the tuple's peer, using an empty name and a null avatar when
     * the tuple or peer is missing. Band users get the name aligned to the top; everyone else is
     * centered vertically.
     */
    private void setUserData(final ViewHolder holder, final int position){
        Tuple tuple = items.get(position);

        String name = "";
        String avatar = null;
        Peer user = null;
        if (tuple != null) {
            user = tuple.getPeer();
        }

        if (user != null) {
            name = user.getNick();
            user.isVip();
            avatar = user.getAvatarThumbOrImageUrl();
        }
        // Clearing the bitmap first stops a recycled row from keeping the previous row's avatar.
        holder.profilePhotoIV.setImageBitmap(null);
        ImageAware imageAware = new NonViewAware(targetSize, ViewScaleType.CROP);
        GraphicsUtils.displayRoundedImage(context, avatar, holder.profilePhotoIV, imageAware);
        context.setUserProfileClickListener(user, holder.profilePhotoIV);

        AppTextUtils.setProfileLink(context, holder.postProfileNameTV, name, user);

        ViewHelper.showVip(holder.postProfileNameTV, user);
        boolean isBand = user != null && user.isBand();
        ViewHelper.setLayoutGravity(holder.postProfileNameTV, isBand?Gravity.TOP:Gravity.CENTER_VERTICAL);
    }

    /**
     * Full bind of a tuple row. The manager is attached before the posts are set, so the nested
     * adapter is wired when data arrives. Restoring the saved horizontal state, or scrolling to 0
     * when none is saved, keeps a recycled row from showing another tuple's scroll offset.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder recyclerViewHolder, int position) {
        if (recyclerViewHolder instanceof FeedAdapter.ViewHolder) {
            if (isHeader()) {
                position--;
            }

            final ViewHolder holder = (ViewHolder) recyclerViewHolder;
            final Tuple tuple = items.get(position);

            Peer user = null;
            List<Post> posts = null;
            if (tuple != null) {
                posts = tuple.getPosts();
                user = tuple.getPeer();
            }

            initLoadableListViewManager(holder, position);

            if (user != null) {
                holder.adapter.setData(posts, user);
            } else {
                holder.adapter.setData(posts, null);
            }

            holder.adapter.setVerticalPosition(position);

            Parcelable state = currentPostPositionInTuple.get(position);
            if (state != null) {
                holder.postsRV.getLayoutManager().onRestoreInstanceState(state);
            } else {
                holder.postsRV.scrollToPosition(0);
            }

            holder.adapter.notifyDataSetChanged();

            // Consumed once, so only the first bind after scrollUp or addAllToTop starts that
            // row's moments.
            if (positionToCheckStartMoment == position) {
                positionToCheckStartMoment = -1;
                holder.loadableListViewManager.checkMoments(true);
            }

            setUserData(holder, position);

            // The top divider is hidden only above the first tuple.
            if (position == 0) {
                holder.topPostDividerLL.setVisibility(View.GONE);
            } else {
                holder.topPostDividerLL.setVisibility(View.VISIBLE);
            }
        } else if (isHeader(position)) {
            // The position is not decremented on this branch, so position 0 here is the header's
            // own adapter position.
            recycleViewHeaderData.fillData(recyclerViewHolder);
        }
    }

    /**
     * Reports whether a header row exists at all; callers use it to convert between adapter
     * positions and tuple indexes.
     */
    private boolean isHeader() {
        return recycleViewHeaderData != null;
    }

    private boolean isHeader(int position) {
        return recycleViewHeaderData != null && position == 0;
    }

    /**
     * The header, when present, adds one row in front of the tuples.
     */
    @Override
    public int getItemCount() {
        return recycleViewHeaderData != null ? items.size() + 1 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    /**
     * Appends tuples and builds their helper entries, using each new tuple's own index. When the
     * feed was empty before, tuple 0 is activated and its moments checked right away, without
     * waiting for a scroll callback. Null or empty input is ignored.
     */
    @Override
    public void addAll(Collection collection) {
        if (collection == null || collection.size() == 0) {
            return;
        }

        int start = items.size();
        items.addAll(collection);

        int size = items.size();
        for (int i = start; i < size; i++) {
            loadableListViewManagerInterfaces.add(createLoadableListViewManagerInterface(items.get(i)));
            currentPostPositionInTuple.add(null);
            appListViewCurrentPositionListenerInterfaces.add(createAppListViewCurrentPositionListener(i));
            mFeedItemMomentInterfaces.add(createMomentInterface());
        }

        notifyDataSetChanged();

        if (start == 0) {
            FeedItemMomentListener momentInterface = mFeedItemMomentInterfaces.get(start);
            activeMomentInterfaces.put(start, momentInterface);
            LoadableListViewManager loadableListViewManager = momentInterface.getLoadableListViewManager();
            if (loadableListViewManager != null) {
                loadableListViewManager.checkMoments(true);
            }
        }
    }

    /**
     * Empties items and notifies, then restores the same tuples and notifies again. The parallel
     * lists and the active map are left untouched, so indexes stay consistent.
     */
    public void recreateViews() {
        Tracer.print();
        ArrayList<Tuple> savedItems = new ArrayList<>();
        savedItems.addAll(items);
        items.clear();

        notifyDataSetChanged();

        items.addAll(savedItems);
        notifyDataSetChanged();
    }

    /**
     * Jumps to adapter position 0, which is the header when one exists. It marks tuple 0 as
     * active, checks its moments now if it has a manager, and flags it to be checked again at its
     * next bind.
     */
    public void scrollUp() {
        if (layoutManager != null && items.size() != 0) {
            final int i = 0;
            int position = 0;

            FeedItemMomentListener momentInterface = mFeedItemMomentInterfaces.get(i);
            LoadableListViewManager loadableListViewManager = momentInterface.getLoadableListViewManager();
            if(loadableListViewManager != null) {
                loadableListViewManager.checkMoments(true);
            }
            activeMomentInterfaces.put(i, momentInterface);
            positionToCheckStartMoment = i;

            layoutManager.scrollToPositionWithOffset(position, 0);
        }
    }

    /**
     * Inserts tuples above the current rows. It shifts every index-based structure by the number
     * added, then restores the scroll position. When the clear flag is set, it replaces the whole
     * content instead. Null or empty input is ignored.
     */
    @Override
    public void addAllToTop(Collection collection) {
        if (collection == null || collection.size() == 0) {
            return;
        }

        if(isClearBeforeAddToTop) {
            removeAll();
            addAll(collection);
        } else {
            int scrollOffset = 0;
            int firstVisibleItemPosition = 0;
            boolean isSetNewScrollOffset = false;
            if (layoutManager != null) {
                // The first visible adapter position and its top offset are captured before any
                // change, so the same content can be put back on screen afterwards.
                firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                View firstVisibleItem = layoutManager.findViewByPosition(firstVisibleItemPosition);
                if (firstVisibleItem != null) {
                    scrollOffset = firstVisibleItem.getTop();
                    isSetNewScrollOffset = true;
                }
            }

            int startSize = items.size();
            int addSize = collection.size();

            // Existing listeners move down by addSize. For example, with addSize 2, tuple 0
            // becomes index 2 and active keys {0,1} become {2,3}.
            for (int i = 0; i < startSize; i++) {
                AppListViewCurrentPositionListener listener = appListViewCurrentPositionListenerInterfaces.get(i);
                listener.tuplePosition += addSize;
            }

            items.addAll(0, collection);

            HashMap<Integer, FeedItemMomentListener> shiftedActiveMomentInterfaces = new HashMap<>();
            for (Map.Entry<Integer, FeedItemMomentListener> entry : activeMomentInterfaces.entrySet()) {
                shiftedActiveMomentInterfaces.put(entry.getKey() + addSize, entry.getValue());
            }
            activeMomentInterfaces = shiftedActiveMomentInterfaces;

            // The loop counts down and inserts at 0, so after it finishes the helper at index i
            // belongs to items.get(i), and each new position listener holds its final index.
            for (int i = addSize - 1; i >= 0; i--) {
                loadableListViewManagerInterfaces.add(0, createLoadableListViewManagerInterface(items.get(i)));
                currentPostPositionInTuple.add(0, null);
                appListViewCurrentPositionListenerInterfaces.add(0, createAppListViewCurrentPositionListener(i));
                mFeedItemMomentInterfaces.add(0, createMomentInterface());
            }

            notifyDataSetChanged();

            if (isSetNewScrollOffset) {
                // When the list sat exactly at the top, it scrolls to the last inserted tuple at
                // offset 0. For example, adding 3 tuples without a header shows tuple 2, directly
                // above the old first tuple, and marks it for a moment check on bind. Otherwise
                // the same row stays at its old offset.
                if (scrollOffset == 0 && firstVisibleItemPosition == 0) {
                    int tuplePosition = firstVisibleItemPosition + addSize - 1;
                    int position = tuplePosition;
                    if (isHeader()) {
                        position++;
                    }

                    FeedItemMomentListener momentInterface = mFeedItemMomentInterfaces.get(tuplePosition);
                    activeMomentInterfaces.put(tuplePosition, momentInterface);
                    positionToCheckStartMoment = tuplePosition;

                    layoutManager.scrollToPositionWithOffset(position, scrollOffset);
                } else {
                    layoutManager.scrollToPositionWithOffset(firstVisibleItemPosition + addSize, scrollOffset);
                }
            }
        }
    }

    /**
     * Clears items, all parallel lists and the active map, then notifies and lets the video
     * interface stop or start playback for the now-empty list.
     */
    @Override
    public void removeAll() {
        items.clear();
        loadableListViewManagerInterfaces.clear();
        currentPostPositionInTuple.clear();
        appListViewCurrentPositionListenerInterfaces.clear();
        mFeedItemMomentInterfaces.clear();
        activeMomentInterfaces.clear();
        notifyDataSetChanged();
        if(videoInterface != null) {
            videoInterface.checkVideosForStartOrStop();
        }
    }

    /**
     * A row holds a horizontal AppListView with its own layout manager and FeedItemAdapter. The
     * adapter starts with an empty list and a placeholder user until onBindViewHolder sets the
     * tuple's data. The manager field is filled from the pool on each bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private LoadableListViewManager loadableListViewManager;
        private ImageView profilePhotoIV;
        private TextView postProfileNameTV;
        private LinearLayout topPostDividerLL;
        private final View recommendationsContainer;
        private AppListView postsRV;
        private FeedItemAdapter adapter;

        public ViewHolder(View itemView, BaseMainScreenFragment fragment, int itemW, FeedInterface feedInterface, VideoInterface videoInterface) {
            super(itemView);
            profilePhotoIV = (ImageView) itemView.findViewById(R.id.profilePhotoIV);
            postProfileNameTV = (TextView) itemView.findViewById(R.id.postProfileNameTV);
            topPostDividerLL = (LinearLayout) itemView.findViewById(R.id.topPostDividerLL);
            recommendationsContainer = itemView.findViewById(R.id.recommendationsContainer);

            postsRV = (AppListView) itemView.findViewById(R.id.postsRV);
            LinearLayoutManager layoutManager = new LinearLayoutManager(fragment.getBaseActivity());
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            postsRV.setLinearLayoutManager(layoutManager);
            // With no item animator, payload updates in the nested list apply at once.
            postsRV.setItemAnimator(null);

            List<Post> posts = new ArrayList<>();
            adapter = new FeedItemAdapter(fragment, posts, itemW, new BaseServerUser(), feedInterface, videoInterface);
            postsRV.setAdapter(adapter);
        }
    }

    /**
     * Saves the horizontal layout state of one tuple's nested list so that a later bind can
     * restore it. It writes into the outer adapter's list, so tuplePosition must track the tuple's
     * current index, as addAllToTop and deleteTuple keep it.
     */
    class AppListViewCurrentPositionListener implements AppListViewCurrentPositionListenerInterface {

        private int tuplePosition;

        public AppListViewCurrentPositionListener(int tuplePosition) {
            this.tuplePosition = tuplePosition;
        }

        @Override
        public void currentPositionChanged(LinearLayoutManager layoutManager) {
            if (layoutManager != null) {
                Parcelable p = layoutManager.onSaveInstanceState();
                currentPostPositionInTuple.set(tuplePosition, p);
            }
        }
    }
}
