/*
 * Event built from a DialogActivity, which BaseEvent stores as its activity.
 */
package quamelor.events.innerdata;

import quamelor.activities.DialogActivity;
import quamelor.events.BaseEvent;

public class ExitEvent extends BaseEvent {
    public ExitEvent(DialogActivity baseActivity) {
        super(baseActivity);
    }
}
