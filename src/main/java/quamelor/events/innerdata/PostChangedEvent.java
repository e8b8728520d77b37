/*
 * Event pairing a post id with a single comment id. Both are set at construction and can be
 * replaced through setters. Nothing here checks either value, so either may be null.
 */
package quamelor.events.innerdata;

public class PostChangedEvent {

    private String postId;

    private String commentIdToDelete;

    public PostChangedEvent(String postId, String commentIdToDelete) {
        this.postId = postId;
        this.commentIdToDelete = commentIdToDelete;
    }

    public String getPostId() {
        return postId;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public String getCommentIdToDelete() {
        return commentIdToDelete;
    }

    public void setCommentIdToDelete(String commentIdToDelete) {
        this.commentIdToDelete = commentIdToDelete;
    }
}
