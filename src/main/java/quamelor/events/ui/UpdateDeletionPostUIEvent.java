package quamelor.events.ui;

/**
 * The server deleted a post; screens showing it update.
 */
public class UpdateDeletionPostUIEvent {

    private String postId;

    public UpdateDeletionPostUIEvent(String postId) {
        this.postId = postId;
    }

    public String getPostId() {
        return postId;
    }
}
