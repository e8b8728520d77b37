/*
 * Single callback that passes the first and last visible and fully visible positions, plus whether
 * scrolling has stopped.
 */
package quamelor.interfaces;

public interface MomentInterface {
	void checkForMoment(int firstVisible, int lastVisible, int firstFullyvisible, int lastFullyVisible, boolean onScrollStopped);
}
