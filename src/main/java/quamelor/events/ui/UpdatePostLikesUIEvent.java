package quamelor.events.ui;

import quamelor.models.apimodels.Post;

/**
 * A post whose likes changed on the server; feeds update their copy.
 */
public class UpdatePostLikesUIEvent {

    private Post post;

    public UpdatePostLikesUIEvent(Post post) {
        this.post = post;
    }

    public Post getPost() {
        return post;
    }
}
