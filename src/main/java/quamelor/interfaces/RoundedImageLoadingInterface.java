/*
 * Callback that receives both a loaded bitmap and its rounded version.
 */
package quamelor.interfaces;

import android.graphics.Bitmap;

public interface RoundedImageLoadingInterface {
	void onLoadingComplete(Bitmap bitmap, Bitmap roundBitmap);
}
