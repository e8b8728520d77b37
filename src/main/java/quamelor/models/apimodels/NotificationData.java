package quamelor.models.apimodels;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Details of a single notification: the comment (for comments and mentions in comments) or the
 * post description (for mentions in a description).
 */
public class NotificationData implements Serializable {

    @SerializedName("comment_content")
    private String commentContent;
    @SerializedName("comment_id")
    private String commentId;
    @SerializedName("post_description")
    private String postDescription;

    public String getCommentContent() {
        return commentContent;
    }

    public String getCommentId() {
        return commentId;
    }

    public String getPostDescription() {
        return postDescription;
    }
}
