/*
 * Click callback that carries the position of a clicked post photo.
 */
package quamelor.interfaces;

public interface PostPhotoInterface {
	void onPostPhotoClick(final int position);
}
