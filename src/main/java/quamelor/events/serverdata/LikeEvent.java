/*
 * Mutable holder for a post id and an isDelete flag, set by the constructor or setters; no
 * validation is done, so any id, null included, is kept.
 */
package quamelor.events.serverdata;

public class LikeEvent {

    private String postId;
    private boolean isDelete;

    public LikeEvent (String postId, boolean isDelete) {
        this.postId = postId;
        this.isDelete = isDelete;
    }

    public String getPostId() {
        return postId;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public boolean isDelete() {
        return isDelete;
    }

    public void setDelete(boolean isDelete) {
        this.isDelete = isDelete;
    }

}
