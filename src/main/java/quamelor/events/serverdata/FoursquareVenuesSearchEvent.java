/*
 * Event type with no state of its own; the given fragment goes straight to the BaseEvent
 * constructor.
 */
package quamelor.events.serverdata;

import quamelor.events.BaseEvent;
import quamelor.fragments.BaseFragment;

public class FoursquareVenuesSearchEvent extends BaseEvent {

    public FoursquareVenuesSearchEvent (BaseFragment baseFragment) {
        super(baseFragment);
    }

}
