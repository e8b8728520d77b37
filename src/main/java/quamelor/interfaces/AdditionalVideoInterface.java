/*
 * Declares access to a stored video Uri plus an item-change notification with an int payload.
 */
package quamelor.interfaces;

import android.net.Uri;

public interface AdditionalVideoInterface {
	Uri getWrongVideoUri();
	void setWrongVideoUri(Uri uri);
	void videoNotifyItemChanged(int position, int payload);
}
