/*
 * Adapter contract for item-change notifications with a payload, clearing a moment animation at a
 * position, and exposing the post list.
 */
package quamelor.interfaces;

import java.util.List;

import quamelor.models.apimodels.Post;

public interface MomentAdapterInterface {
	void notifyItemChanged(int position, Object payload);
	void clearMomentAnimation(int position);
	List<Post> getPostList();
}
