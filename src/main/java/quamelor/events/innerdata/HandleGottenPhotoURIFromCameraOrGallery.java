/*
 * Carries the Uri of a photo the user picked from the camera or the gallery, so it can be passed
 * on as an event, and its toString prints that Uri for logging.
 */
package quamelor.events.innerdata;

import android.net.Uri;

public class HandleGottenPhotoURIFromCameraOrGallery {

    private Uri selectedImageUri;

    public HandleGottenPhotoURIFromCameraOrGallery(final Uri selectedImageUri) {
        this.selectedImageUri = selectedImageUri;
    }

    public Uri getSelectedImageUri() {
        return selectedImageUri;
    }

    public void setSelectedImageUri(final Uri selectedImageUri) {
        this.selectedImageUri = selectedImageUri;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("HandleGottenPhotoURIFromCameraOrGallery{");
        sb.append("selectedImageUri=").append(selectedImageUri);
        sb.append('}');
        return sb.toString();
    }
}
