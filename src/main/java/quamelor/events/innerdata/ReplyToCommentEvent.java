package quamelor.events.innerdata;

import android.support.v4.app.Fragment;

import quamelor.events.BaseEvent;

/**
 * The user chose to answer a comment; carries the nick of its author to the fragment.
 */
public class ReplyToCommentEvent extends BaseEvent {

    private String userNick;

    public ReplyToCommentEvent(String userNick, Fragment baseFragment) {
        super(baseFragment);
        this.userNick = userNick;
    }

    public String getUserNick() {
        return userNick;
    }
}
