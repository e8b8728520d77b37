package quamelor.models.apimodels;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import quamelor.utils.Utils;

/**
 * One entry of the notifications list, or one action group of followed users. The type names the
 * event ("follow", "post-like", "post-comment", "mention-in-post-comment",
 * "mention-in-post-description", "band-invite", "band-accept", "band-request"). An action group
 * carries lists (users, posts, comments) and the full count in number.
 */
public class Notification implements Serializable {

    private String id;
    private String type;
    @SerializedName("created_at")
    private long createdAt;
    /**
     * The user who acted.
     */
    private BaseServerUser user;
    private List<BaseServerUser> users;
    private Post post;
    private List<Post> posts;
    private Room band;
    private List<NotificationComment> comments;
    private int number;
    private NotificationData data;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public List<BaseServerUser> getUsers() {
        return users;
    }

    public Post getPost() {
        return post;
    }

    public List<Post> getPosts() {
        return posts;
    }

    public Room getBand() {
        return band;
    }

    public List<NotificationComment> getComments() {
        return comments;
    }

    public int getNumber() {
        return number;
    }

    public NotificationData getData() {
        return data;
    }

    /**
     * The user who acted; without one, the band the notification is about. Null when neither is
     * set.
     */
    public Peer getPeer() {
        return user != null ? Peer.newInstance(user) : Peer.newInstance(band);
    }

    public String getFormattedTime(Context ctx) {
        return Utils.formatTimeAsPeriodAgo(ctx, createdAt);
    }
}
