/*
 * Holds one comment on a post as parsed by either Gson, through SerializedName, or the Google API
 * client, through Key. Both map created_at and post_id onto the camel-case fields, and the other
 * fields keep their own names under both parsers.
 */
package quamelor.models.apimodels;

import android.content.Context;

import com.google.api.client.util.Key;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import quamelor.utils.Utils;

/**
 * One comment on a post, with its author.
 */
public class PostComment implements Serializable {

    @Key
    private String id;
    @Key
    private String content;
    /**
     * Both parsers are given the same JSON name, so the field reads the same way whichever parser
     * fills it.
     */
    @Key("created_at")
    @SerializedName("created_at")
    private long createdAt;
    @Key("post_id")
    @SerializedName("post_id")
    private String postId;
    @Key
    private BaseServerUser user;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public String getPostId() {
        return postId;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public BaseServerUser getUser() {
        return user;
    }

    public void setUser(BaseServerUser user) {
        this.user = user;
    }

    /**
     * The author as a Peer, or null when the comment has no author.
     */
    public Peer getPeer() {
        return Peer.newInstance(user);
    }

    /**
     * createdAt goes to Utils.formatTimeAsPeriodAgo unchanged, so the text uses whatever time unit
     * the server sent.
     */
    public String getFormattedTime(Context ctx) {
        return Utils.formatTimeAsPeriodAgo(ctx, createdAt);
    }
}
