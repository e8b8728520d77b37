package quamelor.events.innerdata;

import android.support.v4.app.FragmentActivity;

import quamelor.events.BaseEvent;

/**
 * A text for the named activity to show as a toast.
 */
public class ShowMessageEvent extends BaseEvent {

    private String text;

    public ShowMessageEvent(FragmentActivity baseActivity, String text) {
        super(baseActivity);
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
