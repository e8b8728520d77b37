/*
 * Per-event notification preferences for comments, follows, chat messages, mentions and likes.
 * Each preference is held as the string value sent by the server and mapped by both @Key and Gson,
 * with snake_case names where needed.
 */
package quamelor.models.apimodels;

import com.google.api.client.util.Key;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class NotificationsSettings implements Serializable {


    /**
     * Copies all five fields. Strings are immutable and the setters replace references, so
     * changing a setting on one copy leaves the other unchanged.
     */
    public NotificationsSettings(NotificationsSettings copy) {
        this.postComment = copy.postComment;
        this.follow = copy.follow;
        this.chatMessage = copy.chatMessage;
        this.mention = copy.mention;
        this.postLike = copy.postLike;
    }

    public NotificationsSettings() {
    }

    @Key("post_comment")
    @SerializedName("post_comment")
    private String postComment;
    @Key
    private String follow;
    @Key("chat_message")
    @SerializedName("chat_message")
    private String chatMessage;
    @Key
    private String mention;
    @Key("post_like")
    @SerializedName("post_like")
    private String postLike;


    public String getMention() {
        return mention;
    }

    public void setMention(String mention) {
        this.mention = mention;
    }

    public String getFollow() {
        return follow;
    }

    public void setFollow(String follow) {
        this.follow = follow;
    }

    public String getPostLike() {
        return postLike;
    }

    public void setPostLike(String postLike) {
        this.postLike = postLike;
    }


    public String getPostComment() {
        return postComment;
    }

    public void setPostComment(String postComment) {
        this.postComment = postComment;
    }


    public String getChatMessage() {
        return chatMessage;
    }

    public void setChatMessage(String chatMessage) {
        this.chatMessage = chatMessage;
    }


}
