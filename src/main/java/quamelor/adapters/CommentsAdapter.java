/*
 * Backs a post's comment list in which row 0 is always treated as the post's own description and
 * the remaining rows are comments stored in reversed order. The constructor, addAll and
 * addAllToTop each keep the first element pinned and reverse what comes after it. getView draws
 * row 0 differently and shows a "more comments" label on it. That label and the optional jump to a
 * chosen comment both rely on commentsCount and on the LoadMoreCommentsInterface, which the
 * adapter calls to fetch older pages. Long presses on a comment lead either to a deletion dialog
 * or to a reply/complaint dialog, depending on who wrote the comment.
 */
package quamelor.adapters;

import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import quamelor.R;
import quamelor.activities.BaseActivity;
import quamelor.fragments.BaseMainScreenFragment;
import quamelor.interfaces.LoadMoreCommentsInterface;
import quamelor.interfaces.LoadableListViewInterface;
import quamelor.models.apimodels.Peer;
import quamelor.models.apimodels.PostComment;
import quamelor.utils.AppTextUtils;
import quamelor.utils.GraphicsUtils;
import quamelor.utils.helpers.ViewHelper;

public class CommentsAdapter extends BaseListAdapter<PostComment> implements LoadableListViewInterface {

    private BaseActivity context;
    private BaseMainScreenFragment fragment;
    /**
     * Total number of comments on the post, not counting the description row; it is compared with
     * getCount() to work out how many comments are still unloaded.
     */
    private int commentsCount;
    private LoadMoreCommentsInterface loadMoreCommentsInterface;
    private ImageSize targetSize;
    private String postUserId;
    private ListView listView;
    /**
     * Set while a pending scroll to startCommentId is armed; cleared once that comment is found in
     * the list.
     */
    private boolean isSetStartCommentPosition;
    private String startCommentId;

    public CommentsAdapter(BaseMainScreenFragment fragment,
                           List<PostComment> commentsList,
                           int commentsCount,
                           LoadMoreCommentsInterface loadMoreCommentsInterface,
                           String postUserId) {
        // The passed list is reordered in place and then used as the adapter's backing list.
        super(reverseList(commentsList));
        this.fragment = fragment;
        this.context = fragment.getBaseActivity();
        this.commentsCount = commentsCount;
        this.loadMoreCommentsInterface = loadMoreCommentsInterface;
        this.postUserId = postUserId;
        int sizeThumb = context.getResources().getDimensionPixelSize(R.dimen.small_profile_photo_height);
        isSetStartCommentPosition = false;
        targetSize = new ImageSize(sizeThumb, sizeThumb);
    }

    /**
     * Only a real change invalidates the views and retries the pending scroll, so repeated calls
     * with the same count cost nothing.
     */
    public void setCommentsCount(int commentsCount) {
        if (this.commentsCount != commentsCount) {
            this.commentsCount = commentsCount;
            notifyDataSetInvalidated();
            setStartCommentPosition();
        }
    }

    /**
     * Arms a one-time scroll to the given comment; if either argument is null the call is ignored
     * and any earlier request stays as it was.
     */
    public void setStartCommentPosition(ListView listView, String commentId) {
        if (listView != null && commentId != null) {
            this.listView = listView;
            this.startCommentId = commentId;
            isSetStartCommentPosition = true;
        }
    }

    /**
     * Keeps element 0 at the head and reverses everything after it. For example, [D, a, b, c]
     * becomes [D, c, b, a]. An empty list is returned unchanged.
     */
    private static List<PostComment> reverseList(List<PostComment> commentsList) {
        PostComment postDescriptionComment = null;
        if (commentsList.size() > 0) {
            postDescriptionComment = commentsList.remove(0);
        }
        Collections.reverse(commentsList);
        if (postDescriptionComment != null) {
            commentsList.add(0, postDescriptionComment);
        }
        return commentsList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.item_post_comment, parent, false);
            holder = new ViewHolder();
            holder.profilePhotoIV = (ImageView) convertView.findViewById(R.id.profilePhotoIV);
            holder.commentAuthorTV = (TextView) convertView.findViewById(R.id.commentAuthorTV);
            holder.commentTimeTV = (TextView) convertView.findViewById(R.id.commentTimeTV);
            holder.commentTV = (TextView) convertView.findViewById(R.id.commentTV);
            holder.postMoreCommentsTV = (TextView) convertView.findViewById(R.id.postMoreCommentsTV);
            holder.divider1LL = (LinearLayout) convertView.findViewById(R.id.divider1LL);
            holder.commentLL = (LinearLayout) convertView.findViewById(R.id.commentLL);
            holder.shadowLL = (LinearLayout) convertView.findViewById(R.id.shadowLL);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String commentTime = "";
        String commentAuthor = "";
        String commentContent = "";
        String avatar = null;
        Peer peer = null;
        String moreComments = "";

        String postId = null;
        String userId = null;
        String commentId = null;

        PostComment comment = getItem(position);
        if (comment != null) {
            commentTime = comment.getFormattedTime(context);
            commentContent = comment.getContent();

            peer = Peer.newInstance(comment.getUser(), null);
            if(peer != null) {
                commentAuthor = peer.getNick();
                peer.isVip();
                avatar = peer.getAvatarThumbOrImageUrl();
                userId = peer.getId();
            }

            // Row 0 carries the load-more label. The +1 accounts for the description row, which
            // getCount includes but commentsCount does not. With commentsCount 30 and getCount 11,
            // 20 comments are left.
            if (position == 0 && loadMoreCommentsInterface != null) {
                int commentsLeft = commentsCount - getCount() + 1;
                boolean isOldestMessageLoaded = loadMoreCommentsInterface.isOldestMessageLoaded();
                if (commentsLeft > 0 && !isOldestMessageLoaded) {
                    moreComments = context.getString(R.string.more_comments) + " (" + commentsLeft + ")";
                }
            }

            postId = comment.getPostId();
            commentId = comment.getId();
        }

        // The left padding is never changed below, so it serves as the base unit for the vertical
        // padding of both row styles.
        int padding = holder.commentLL.getPaddingLeft();

        holder.commentTV.setVisibility(View.VISIBLE);

        // The description row has no avatar or divider, shows a shadow, and uses half the vertical
        // padding. Its text is hidden when the post has no description.
        if (position == 0) {
            holder.profilePhotoIV.setVisibility(View.GONE);
            holder.divider1LL.setVisibility(View.GONE);

            if (TextUtils.isEmpty(commentContent)) {
                holder.commentTV.setVisibility(View.GONE);
            }

            holder.shadowLL.setVisibility(View.VISIBLE);
            holder.commentLL.setPadding(padding, padding / 2, padding, padding / 2);

        } else {
            // The first real comment sits directly under the description's shadow, so it gets no
            // divider line.
            if (position == 1) {
                holder.divider1LL.setVisibility(View.GONE);
            } else {
                holder.divider1LL.setVisibility(View.VISIBLE);
            }

            holder.shadowLL.setVisibility(View.GONE);

            holder.profilePhotoIV.setVisibility(View.VISIBLE);
            holder.commentLL.setPadding(padding, padding, padding, padding);

            ImageAware imageAware = new NonViewAware(targetSize, ViewScaleType.CROP);

            // Clears any bitmap left on a recycled view so that an old avatar is not shown while
            // the new one loads.
            holder.profilePhotoIV.setImageBitmap(null);
            GraphicsUtils.displayRoundedImage(context, avatar, holder.profilePhotoIV, imageAware);

            context.setUserProfileClickListener(peer, holder.profilePhotoIV);
        }

        holder.commentTimeTV.setText(commentTime);
        // The position == 0 flag tells the link formatter whether it is rendering the description
        // row or a comment.
        AppTextUtils.checkLinksAndSetText(context, holder.commentTV, commentContent, position == 0, -1, 0, null);
        AppTextUtils.setProfileLink(context, holder.commentAuthorTV, commentAuthor, peer);
        ViewHelper.showVip(holder.commentAuthorTV, peer);

        if (TextUtils.isEmpty(moreComments)) {
            holder.postMoreCommentsTV.setVisibility(View.GONE);
        } else {
            holder.postMoreCommentsTV.setText(moreComments);
            holder.postMoreCommentsTV.setVisibility(View.VISIBLE);
        }

        holder.postMoreCommentsTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label view is recycled across rows. Checking its text makes a tap on an
                // empty label do nothing.
                if (!TextUtils.isEmpty(holder.postMoreCommentsTV.getText())) {
                    loadMoreCommentsInterface.loadMoreComments();
                }
            }
        });

        // Final copies let each long-click listener capture this row's values, as anonymous
        // classes require.
        final String postIdFinal = postId;
        final String userIdFinal = userId;
        final String commentIdFinal = commentId;
        final String commentAuthorFinal = commentAuthor;

        holder.commentLL.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return handleLongClick(postIdFinal, userIdFinal, commentIdFinal, commentAuthorFinal);
            }
        });

        holder.profilePhotoIV.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return handleLongClick(postIdFinal, userIdFinal, commentIdFinal, commentAuthorFinal);
            }
        });

        holder.commentTV.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return handleLongClick(postIdFinal, userIdFinal, commentIdFinal, commentAuthorFinal);
            }
        });

        holder.commentAuthorTV.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return handleLongClick(postIdFinal, userIdFinal, commentIdFinal, commentAuthorFinal);
            }
        });

        return convertView;
    }

    private boolean handleLongClick(String postIdFinal, String userIdFinal, String commentIdFinal, String
            commentAuthorFinal) {
        if (userIdFinal != null && postIdFinal != null && commentIdFinal != null && commentAuthorFinal != null) {
            String currentUserIdFinal = context.getApp().getCurrentUser().getId();

            if (TextUtils.equals(currentUserIdFinal, userIdFinal)) {
                context.showDeletionSelectionDialog(postIdFinal, commentIdFinal);
                return true;
            }

            boolean isMyPost = TextUtils.equals(currentUserIdFinal, this.postUserId);
            context.showAnswerToCommentOrComplaintDialog(commentIdFinal,
                    "@" + commentAuthorFinal,
                    fragment,
                    isMyPost,
                    postIdFinal);

            return true;
        }
        return false;
    }

    /**
     * Linear scan by id; null entries are skipped.
     */
    public boolean isHasComment(String commentId) {
        List<PostComment> list = getList();
        for (PostComment comment : list) {
            if (comment != null && TextUtils.equals(comment.getId(), commentId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes only the first comment with a matching id and lowers commentsCount to match.
     * Returning straight after the removal means the for-each iterator is never advanced over the
     * changed list.
     */
    public boolean deleteComment(String commentId) {
        List<PostComment> list = getList();

        for (PostComment comment : list) {
            if (comment != null && TextUtils.equals(comment.getId(), commentId)) {
                list.remove(comment);
                commentsCount--;
                notifyDataSetChanged();
                return true;
            }
        }

        return false;
    }

    public static class ViewHolder {
        public ImageView profilePhotoIV;
        public TextView commentAuthorTV;
        public TextView commentTimeTV;
        public TextView commentTV;
        public TextView postMoreCommentsTV;
        public LinearLayout divider1LL;
        public LinearLayout commentLL;
        public LinearLayout shadowLL;
    }


    /**
     * Reverses the batch and inserts it just after the description row, or at index 0 if the list
     * is empty. For example, [D, x] plus [b, a] gives [D, a, b, x]. An empty or null batch changes
     * nothing. A pending scroll is then retried against the larger list.
     */
    @Override
    public void addAll(Collection collection) {
        if (collection != null && collection.size() != 0) {
            List list = new ArrayList<>(collection);
            Collections.reverse(list);
            int index = getList().size() > 0 ? 1 : 0;
            getList().addAll(index, list);
            notifyDataSetChanged();

            setStartCommentPosition();
        }
    }

    /**
     * If the target comment is found, the scroll is disarmed and the list is moved to the row one
     * past its index. If it is not found, older comments are requested after 250 ms on a Handler
     * bound to the calling thread's looper. When they arrive through addAll, this search runs
     * again, so it keeps paging until the comment appears.
     */
    private void setStartCommentPosition() {
        if (isSetStartCommentPosition) {
            List<PostComment> list = getList();

            for (int i = 0; i < list.size(); i++) {
                PostComment comment = list.get(i);
                if (comment != null && TextUtils.equals(comment.getId(), startCommentId)) {
                    isSetStartCommentPosition = false;
                    listView.setSelection(i + 1);
                    break;
                }
            }

            if (isSetStartCommentPosition && loadMoreCommentsInterface != null) {
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        loadMoreCommentsInterface.loadMoreComments();
                    }
                };

                handler.postDelayed(runnable, 250);
            }
        }
    }

    @Override
    public void addAllToTop(Collection collection) {
        if (collection != null) {
            List<PostComment> oldList = getList();
            List<PostComment> newList = new ArrayList<>();
            newList.addAll(collection);
            int oldListSize = oldList.size();

            // Treats a fresh page as unchanged when it matches the current comments (all rows
            // except the description) in reverse order. With old [D, a, b, c], new[2], new[1] and
            // new[0] must have the ids a, b and c. In that case the method returns without
            // refreshing.
            if (oldListSize == newList.size() + 1) {
                boolean isNoChanges = true;
                for (int i = 0; i < oldListSize - 1; i++) {
                    PostComment oldComment = oldList.get(i + 1);
                    PostComment newComment = newList.get(oldListSize - 2 - i);
                    if (oldComment == null || newComment == null) {
                        isNoChanges = false;
                        break;
                    } else if (!TextUtils.equals(oldComment.getId(), newComment.getId())) {
                        isNoChanges = false;
                        break;
                    }
                }

                if (isNoChanges) {
                    return;
                }
            }

            // Drops every comment but keeps index 0, the description, so that addAll puts the new
            // page back after it. An empty collection therefore leaves only the description row.
            while (oldList.size() > 1) {
                oldList.remove(oldList.size() - 1);
            }

            addAll(collection);
        }
    }

    @Override
    public void removeAll() {
        getList().clear();
        notifyDataSetChanged();
    }

    /**
     * Appends at the bottom, outside the reversed-batch logic, and counts the new comment in
     * commentsCount.
     */
    public void addCommentToEnd(PostComment comment) {
        if (comment != null) {
            getList().add(comment);
            commentsCount++;
            notifyDataSetChanged();
        }
    }
}
