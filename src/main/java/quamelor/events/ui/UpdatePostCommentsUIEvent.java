package quamelor.events.ui;

/**
 * The server accepted a new comment: its text, its post and the id the server gave it.
 */
public class UpdatePostCommentsUIEvent {

    private String text;
    private String postId;
    private String commentId;

    public UpdatePostCommentsUIEvent(String text, String postId, String commentId) {
        this.text = text;
        this.postId = postId;
        this.commentId = commentId;
    }

    public String getText() {
        return text;
    }

    public String getPostId() {
        return postId;
    }

    public String getCommentId() {
        return commentId;
    }
}
