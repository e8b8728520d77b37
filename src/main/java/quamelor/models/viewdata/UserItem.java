/*
 * Wraps a required user with an int view type that subclasses assign after calling super. A plain
 * UserItem keeps the default value 0, which equals TYPE_LINE_RECOMMENDATION.
 */
package quamelor.models.viewdata;

import quamelor.models.apimodels.BaseServerUser;
import quamelor.models.apimodels.Peer;

/** List item wrapping a user together with its view type. */
public class UserItem {
    public static final int TYPE_LINE_RECOMMENDATION = 0;
    public static final int TYPE_CARD_RECOMMENDATION = 1;
    BaseServerUser user;
    int viewType;

    public UserItem(BaseServerUser user) {
        this.user = user;
        // Throws before the constructor finishes, so no instance with a null user is ever
        // returned.
        if (user == null) throw new IllegalStateException();
    }

    public int getViewType() {
        return viewType;
    }

    public BaseServerUser getUser() {
        return user;
    }

    /**
     * Creates a new Peer from the user on every call rather than keeping one.
     */
    public Peer getPeer() {
        return Peer.newInstance(user);
    }
}
