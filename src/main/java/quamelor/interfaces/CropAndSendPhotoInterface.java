/*
 * Callback that delivers a cropped photo together with its preview bitmap.
 */
package quamelor.interfaces;

import android.graphics.Bitmap;

public interface CropAndSendPhotoInterface {
	void onPhotoCropped(final Bitmap photo, Bitmap photoPreview);
}
