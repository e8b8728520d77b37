package quamelor.events.innerdata;

import android.support.v4.app.Fragment;

import quamelor.events.BaseEvent;
import quamelor.models.apimodels.Post;

/**
 * A feed post (a moment) came into view in the fragment that posts this event.
 */
public class PostSeenEvent extends BaseEvent {

    private Post post;

    public PostSeenEvent(Fragment baseFragment, Post post) {
        super(baseFragment);
        this.post = post;
    }

    public Post getPost() {
        return post;
    }
}
