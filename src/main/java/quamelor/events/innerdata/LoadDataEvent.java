/*
 * Event built from a BaseFragment, which BaseEvent stores as its fragment.
 */
package quamelor.events.innerdata;

import quamelor.events.BaseEvent;
import quamelor.fragments.BaseFragment;

public class LoadDataEvent extends BaseEvent {
    public LoadDataEvent(BaseFragment baseFragment) {
        super(baseFragment);
    }
}
