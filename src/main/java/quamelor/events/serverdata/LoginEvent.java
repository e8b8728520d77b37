/*
 * Event type whose only content is the fragment passed on to BaseEvent.
 */
package quamelor.events.serverdata;

import quamelor.events.BaseEvent;
import quamelor.fragments.BaseFragment;

public class LoginEvent extends BaseEvent {

    public LoginEvent(BaseFragment baseFragment) {
        super(baseFragment);
    }

}
