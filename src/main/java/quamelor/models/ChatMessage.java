/*
 * A chat message carrying server-side fields (id, timestamp, type, sender, an attached image and
 * post) on top of the fields of ChatMessageToSend. The @Key and @SerializedName annotations map
 * each field to its snake_case JSON name for the Google HTTP client parser and for Gson. The image
 * URL getters fall back to the locally stored image path when the server image is missing or
 * empty.
 */
package quamelor.models;

import android.content.Context;
import android.text.TextUtils;

import com.google.api.client.util.Key;
import com.google.gson.annotations.SerializedName;

import quamelor.models.apimodels.Post;
import quamelor.models.apimodels.PostImageContainer;
import quamelor.utils.Utils;

public class ChatMessage extends ChatMessageToSend {

	/**
	 * Passed to Utils.formatTimeAsPeriodAgo by getFormattedTime.
	 */
	@Key("created_at")
	@SerializedName("created_at")
	private long createdAt;

	@Key
	private String id;

	@Key
	private PostImageContainer image;

	@Key("message_type")
	@SerializedName("message_type")
	private String messageType;

	@Key("user_id")
	@SerializedName("user_id")
	private String userId;

	@Key
	private Post post;

	@Key("notification_available")
	@SerializedName("notification_available")
	private boolean isNotificationAvailable = false;

	private ChatMessageToSend errorMsg = null;

	public long getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}

	/**
	 * This userId hides the private one in ChatMessageToSend; the overrides make both accessors
	 * use this class's field, which is mapped to user_id.
	 */
	@Override
	public String getUserId() {
		return userId;
	}

	@Override
	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Takes the container's getGridOrImageUrl value. A null image or an empty result falls back to
	 * getImageLocalUrl, which may itself be null.
	 */
	public String getGridImageUrl() {
		String str = null;
		if (image != null)
			str = image.getGridOrImageUrl();

		if (TextUtils.isEmpty(str))
			str = getImageLocalUrl();

		return str;
	}

	/**
	 * Uses the same fallback as getGridImageUrl, but reads the container's getImageUrl.
	 */
	public String getLargeImageUrl() {
		String str = null;
		if (image != null)
			str = image.getImageUrl();

		if (TextUtils.isEmpty(str))
			str = getImageLocalUrl();

		return str;
	}

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFormattedTime(Context ctx) {
		return Utils.formatTimeAsPeriodAgo(ctx, createdAt);
	}

	public boolean isNotificationAvailable() {
		return isNotificationAvailable;
	}

	public void setNotificationAvailable(boolean isNotificationAvailable) {
		this.isNotificationAvailable = isNotificationAvailable;
	}

	public PostImageContainer getImage() {
		return image;
	}

	public void setImage(PostImageContainer image) {
		this.image = image;
	}

	public ChatMessageToSend getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(ChatMessageToSend errorMsg) {
		this.errorMsg = errorMsg;
	}

	public Post getPost() {
		return post;
	}

	public void setPost(Post post) {
		this.post = post;
	}
}
