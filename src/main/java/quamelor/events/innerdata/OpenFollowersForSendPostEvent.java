package quamelor.events.innerdata;

/**
 * Asks the foreground activity to open the current user's followers to send them the post.
 */
public class OpenFollowersForSendPostEvent {

    private String postId;

    public OpenFollowersForSendPostEvent(String postId) {
        this.postId = postId;
    }

    public String getPostId() {
        return postId;
    }
}
