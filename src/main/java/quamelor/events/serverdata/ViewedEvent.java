package quamelor.events.serverdata;

import android.support.v4.app.Fragment;

import quamelor.events.BaseEvent;

/**
 * Asks the fragment that posts it to tell the server that the post was viewed.
 */
public class ViewedEvent extends BaseEvent {

    private String postId;

    public ViewedEvent(Fragment baseFragment, String postId) {
        super(baseFragment);
        this.postId = postId;
    }

    public String getPostId() {
        return postId;
    }
}
