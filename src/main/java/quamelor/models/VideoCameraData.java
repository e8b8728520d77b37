/*
 * Holds the done view, the delete view and the video timer layout together with that layout's
 * maximum width, so they can be passed around as one value. Every field is set in the constructor
 * and can be replaced through its setter without checks.
 */
package quamelor.models;

import android.view.View;
import android.widget.RelativeLayout;

public class VideoCameraData {

    private View doneIV;
    private View deleteIV;
    private RelativeLayout videoTimerRL;
    /**
     * Width limit for videoTimerRL, stored exactly as given with no validation.
     */
    private int videoTimerRLMaxWidth;

    public VideoCameraData(View doneIV, View deleteIV, RelativeLayout videoTimerRL, int videoTimerRLMaxWidth) {
        this.doneIV = doneIV;
        this.deleteIV = deleteIV;
        this.videoTimerRL = videoTimerRL;
        this.videoTimerRLMaxWidth = videoTimerRLMaxWidth;
    }

    public View getDoneIV() {
        return doneIV;
    }

    public void setDoneIV(View doneIV) {
        this.doneIV = doneIV;
    }

    public View getDeleteIV() {

        return deleteIV;
    }

    public void setDeleteIV(View deleteIV) {
        this.deleteIV = deleteIV;
    }

    public RelativeLayout getVideoTimerRL() {
        return videoTimerRL;
    }

    public void setVideoTimerRL(RelativeLayout videoTimerRL) {
        this.videoTimerRL = videoTimerRL;
    }

    public int getVideoTimerRLMaxWidth() {
        return videoTimerRLMaxWidth;
    }

    public void setVideoTimerRLMaxWidth(int videoTimerRLMaxWidth) {
        this.videoTimerRLMaxWidth = videoTimerRLMaxWidth;
    }
}
