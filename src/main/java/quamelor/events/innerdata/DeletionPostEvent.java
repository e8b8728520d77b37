/*
 * Holds the id of one post to delete, together with the activity passed to BaseEvent; the id is
 * stored as given.
 */
package quamelor.events.innerdata;

import android.support.v4.app.FragmentActivity;

import quamelor.events.BaseEvent;

/**
 * The user confirmed deleting a post.
 */
public class DeletionPostEvent extends BaseEvent {

    private String postId;

    public DeletionPostEvent(String postId, FragmentActivity baseActivity) {
        super(baseActivity);
        this.postId = postId;
    }

    public String getPostId() {
        return postId;
    }
}
