/*
 * Event whose only content is a Fragment reference, handed to its receivers.
 */
package quamelor.events.serverdata;

import android.support.v4.app.Fragment;

public class SendPostImageEvent {

    private final Fragment fragment;

    public SendPostImageEvent(final Fragment fragment) {
        this.fragment = fragment;
    }

    public Fragment getFragment() {
        return fragment;
    }
}
