/*
 * Feed callbacks for finding a started moment by post id, handling a started moment, and handling
 * a post opened at an adapter position.
 */
package quamelor.interfaces;

import quamelor.adapters.FeedItemAdapter;
import quamelor.models.apimodels.Post;

public interface FeedInterface {
	Post hasMomentStarted(String postId);
	void handleMomentStarted(Post post);
	void handlePostOpened(FeedItemAdapter adapter, int positionInAdapter);
}
