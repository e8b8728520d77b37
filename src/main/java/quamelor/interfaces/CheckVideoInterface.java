/*
 * Single callback asking the implementer to check for a video at a list position.
 */
package quamelor.interfaces;

public interface CheckVideoInterface {
	void checkForVideo(int position);
}
