/*
 * Exposes a post, a starting comment id and a peer.
 */
package quamelor.interfaces;

import quamelor.models.apimodels.Peer;
import quamelor.models.apimodels.Post;

public interface PostInterface {
	Post getPost();
	String getStartCommentId();
	Peer getPeer();
}
