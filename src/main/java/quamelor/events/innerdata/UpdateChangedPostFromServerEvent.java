/*
 * Event from a BaseFragment that also carries a list of comment ids. The first constructor leaves
 * the list empty. The second copies the given ids into the event's own list.
 */
package quamelor.events.innerdata;

import java.util.ArrayList;

import quamelor.events.BaseEvent;
import quamelor.fragments.BaseFragment;

public class UpdateChangedPostFromServerEvent extends BaseEvent {

    public final ArrayList<String> commentsToDelete = new ArrayList<>();

    public UpdateChangedPostFromServerEvent(BaseFragment baseFragment) {
        super(baseFragment);
    }

    public UpdateChangedPostFromServerEvent(BaseFragment baseFragment, ArrayList<String> commentsToDelete) {
        super(baseFragment);
        // Copying means later changes to the caller's list don't reach the event; a null list
        // throws NullPointerException from addAll.
        this.commentsToDelete.addAll(commentsToDelete);
    }
}
