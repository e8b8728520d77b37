package quamelor.events.innerdata;

import android.support.v4.app.FragmentActivity;

import quamelor.events.BaseEvent;

/**
 * Asks the activity to download a video or photo by URL and save it to the gallery.
 */
public class SaveVideoOrPhotoEvent extends BaseEvent {

    private String url;

    public SaveVideoOrPhotoEvent(String url, FragmentActivity baseActivity) {
        super(baseActivity);
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
