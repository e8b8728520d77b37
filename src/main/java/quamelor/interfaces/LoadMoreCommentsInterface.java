/*
 * Lets a caller request older comments and check whether the oldest one is already loaded.
 */
package quamelor.interfaces;

public interface LoadMoreCommentsInterface {
	void loadMoreComments();
	boolean isOldestMessageLoaded();
}
