package quamelor.events.innerdata;

import quamelor.models.apimodels.Post;

/**
 * Posts should be updated when new post was added
 */
public class UpdateAddedPostEvent {

    /**
     * Holds the same Post reference it was given; the object is not copied.
     */
    private Post addedPost;

    public UpdateAddedPostEvent(Post addedPost) {
        this.addedPost = addedPost;
    }

    public Post getAddedPost() {
        return addedPost;
    }

    public void setAddedPost(Post addedPost) {
        this.addedPost = addedPost;
    }
}
