package quamelor.events.serverdata;

/**
 * A new comment to send to the server for a post.
 */
public class AddPostCommentEvent {

    private String text;
    private String postId;

    public AddPostCommentEvent(String text, String postId) {
        this.text = text;
        this.postId = postId;
    }

    public String getText() {
        return text;
    }

    public String getPostId() {
        return postId;
    }
}
