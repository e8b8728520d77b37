package quamelor.models;

import com.google.api.client.util.Key;

import java.io.Serializable;

import quamelor.models.apimodels.Peer;
import quamelor.models.apimodels.Post;

/**
 * What a tapped push notification opens. The ids are parsed (Jackson) from the push's "data" JSON
 * string; the rest is filled in when the notification is opened and the whole object travels to
 * NotificationsActivity as an intent extra.
 */
public class PushNotificationData implements Serializable {

    @Key("post_id") private String postId;
    @Key("comment_id") private String commentId;
    @Key("band_id") private String bandId;
    private String type;
    private String actingUserNick;
    private Post post;
    private Peer peer;
    private Peer band;

    public String getPostId() {
        return postId;
    }

    public String getCommentId() {
        return commentId;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    public String getBandId() {
        return bandId;
    }

    public String getNotificationType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getActingUserNick() {
        return actingUserNick;
    }

    public void setActingUserNick(String actingUserNick) {
        this.actingUserNick = actingUserNick;
    }

    public Post getPost() {
        return post;
    }

    public void setPost(Post post) {
        this.post = post;
    }

    public void setPeer(Peer peer) {
        this.peer = peer;
    }

    public Peer getBand() {
        return band;
    }

    public void setBand(Peer band) {
        this.band = band;
    }
}
