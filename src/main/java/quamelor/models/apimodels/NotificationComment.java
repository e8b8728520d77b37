package quamelor.models.apimodels;

import java.io.Serializable;

/**
 * One comment in a notification action group, with the post it was left on.
 */
public class NotificationComment implements Serializable {

    private Post post;
    private PostComment comment;

    public Post getPost() {
        return post;
    }

    public PostComment getComment() {
        return comment;
    }
}
