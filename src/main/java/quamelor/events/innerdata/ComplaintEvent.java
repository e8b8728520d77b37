package quamelor.events.innerdata;

import android.support.v4.app.FragmentActivity;

import quamelor.events.BaseEvent;

/**
 * A complaint about a comment: the reason alias to send and the comment id. Only the activity it
 * names sends it.
 */
public class ComplaintEvent extends BaseEvent {

    private String text;
    private String commentId;

    public ComplaintEvent(String text, String commentId, FragmentActivity baseActivity) {
        super(baseActivity);
        this.text = text;
        this.commentId = commentId;
    }

    public String getText() {
        return text;
    }

    public String getCommentId() {
        return commentId;
    }
}
