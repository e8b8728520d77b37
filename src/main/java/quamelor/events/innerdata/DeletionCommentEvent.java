/*
 * Carries the post id and comment id of a comment to delete, along with the activity passed to
 * BaseEvent. Both ids are stored exactly as given, with no checks.
 */
package quamelor.events.innerdata;

import android.support.v4.app.FragmentActivity;

import quamelor.events.BaseEvent;

/**
 * The user confirmed deleting a comment of a post.
 */
public class DeletionCommentEvent extends BaseEvent {

    private String postId;
    private String commentId;

    public DeletionCommentEvent(String postId, String commentId, FragmentActivity baseActivity) {
        super(baseActivity);
        this.postId = postId;
        this.commentId = commentId;
    }

    public String getPostId() {
        return postId;
    }

    public String getCommentId() {
        return commentId;
    }
}
