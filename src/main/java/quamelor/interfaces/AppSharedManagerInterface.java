/*
 * Exposes a shared bitmap, video file, comment string and screen-resumed flag.
 */
package quamelor.interfaces;

import android.graphics.Bitmap;

import java.io.File;

public interface AppSharedManagerInterface {
	Bitmap getBitmap();
	File getVideo();
	String getComment();
	boolean isScreenResumed();
}
