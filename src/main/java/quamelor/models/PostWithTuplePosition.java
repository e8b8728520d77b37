/*
 * Serializable pair of a Post and an int tuple position. Serializing an instance also writes the
 * Post, so it succeeds only if Post is serializable.
 */
package quamelor.models;

import java.io.Serializable;

import quamelor.models.apimodels.Post;

public class PostWithTuplePosition implements Serializable {
	private Post post;
	private int tuplePosition;

	public PostWithTuplePosition(Post post, int tuplePosition) {
		this.post = post;
		this.tuplePosition = tuplePosition;
	}

	public Post getPost() {
		return post;
	}

	public void setPost(Post post) {
		this.post = post;
	}

	public int getTuplePosition() {
		return tuplePosition;
	}

	public void setTuplePosition(int tuplePosition) {
		this.tuplePosition = tuplePosition;
	}
}
