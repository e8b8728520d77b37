/*
 * Chat message payload holding a room, text, an optional image or post id and a unique hash, each
 * mapped to its JSON name. userId, imageLocalUrl and localCreatedAt have no @Key, so the Google
 * client parser never fills them. imageLocalUrl is what ChatMessage's URL getters fall back to.
 */
package quamelor.models;

import com.google.api.client.util.Key;
import com.google.gson.annotations.SerializedName;

public class ChatMessageToSend {
	@Key("room_id")
	@SerializedName("room_id")
	private String roomId;

	@Key("unique_hash")
	@SerializedName("unique_hash")
	private String uniqueHash;

	@Key("image_id")
	@SerializedName("image_id")
	private String imageId;

	@Key("post_id")
	@SerializedName("post_id")
	private String postId;

	@Key
	private String text;

	/**
	 * ChatMessage hides this field with its own, and its overrides read and write the subclass
	 * field instead.
	 */
	private String userId;
	private String imageLocalUrl;
	private long localCreatedAt;

	public ChatMessageToSend() {
	}

	/**
	 * Sets only the room, text and hash; the image and post ids stay null.
	 */
	public ChatMessageToSend(String roomId, String message, String uniqueHash) {
		this.roomId = roomId;
		this.text = message;
		this.uniqueHash = uniqueHash;
	}

	public String getRoomId() {
		return roomId;
	}

	public void setRoomId(String roomId) {
		this.roomId = roomId;
	}

	public String getUniqueHash() {
		return uniqueHash;
	}

	public void setUniqueHash(String uniqueHash) {
		this.uniqueHash = uniqueHash;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getImageId() {
		return imageId;
	}

	public void setImageId(String imageId) {
		this.imageId = imageId;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getImageLocalUrl() {
		return imageLocalUrl;
	}

	public void setImageLocalUrl(String imageLocalUrl) {
		this.imageLocalUrl = imageLocalUrl;
	}

	public long getLocalCreatedAt() {
		return localCreatedAt;
	}

	public void setLocalCreatedAt(long localCreatedAt) {
		this.localCreatedAt = localCreatedAt;
	}

	public String getPostId() {
		return postId;
	}

	public void setPostId(String postId) {
		this.postId = postId;
	}
}
