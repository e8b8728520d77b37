/*
 * Event built from a BaseFragment, which BaseEvent stores as the source fragment, leaving the
 * activity null.
 */
package quamelor.events.innerdata;

import quamelor.events.BaseEvent;
import quamelor.fragments.BaseFragment;

/**
 * Post when close PublicationFragment
 */
public class PublicationFragmentExitEvent extends BaseEvent {

    private int newAppState;

    public PublicationFragmentExitEvent(BaseFragment baseFragment) {
        super(baseFragment);
    }
}
