package quamelor.events.innerdata;

import android.support.v4.app.FragmentActivity;

import quamelor.events.BaseEvent;

/**
 * Asks the activity to save a photo to the gallery: the image URL and the size to decode it at.
 */
public class SavePhotoEvent extends BaseEvent {

    private String bitmap;
    private int w;
    private int h;

    public SavePhotoEvent(String bitmap, FragmentActivity baseActivity, int w, int h) {
        super(baseActivity);
        this.bitmap = bitmap;
        this.w = w;
        this.h = h;
    }

    /**
     * The URL of the image, not a decoded bitmap.
     */
    public String getBitmap() {
        return bitmap;
    }

    public int getW() {
        return w;
    }

    public int getH() {
        return h;
    }
}
