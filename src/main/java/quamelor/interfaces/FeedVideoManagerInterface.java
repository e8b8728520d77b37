/*
 * Callback that updates a post together with its buffering percentage.
 */
package quamelor.interfaces;

import quamelor.models.apimodels.Post;

public interface FeedVideoManagerInterface {
	void updatePost(Post post, int buferPercentage);
}
