/*
 * Server payload listing refreshed posts, the ids of deleted posts and the server's current
 * timestamp, each mapped under the same snake_case name by both @Key and Gson.
 */
package quamelor.models.apimodels;

import com.google.api.client.util.Key;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ChangedPostsById implements Serializable {

    @Key("post_refresh")
    @SerializedName("post_refresh")
    private List<Post> postRefresh = new ArrayList<>();
    @Key("current_timestamp")
    @SerializedName("current_timestamp")
    private long currentTimestamp;
    @Key("deleted_ids")
    @SerializedName("deleted_ids")
    private List<String> deletedIds;

    public List<Post> getPostRefresh() {
        return postRefresh;
    }

    public void setPostRefresh(List<Post> postRefresh) {
        this.postRefresh = postRefresh;
    }

    public long getCurrentTimestamp() {
        return currentTimestamp;
    }

    public void setCurrentTimestamp(long currentTimestamp) {
        this.currentTimestamp = currentTimestamp;
    }

    public List<String> getDeletedIds() {
        return deletedIds;
    }

    public void setDeletedIds(List<String> deletedIds) {
        this.deletedIds = deletedIds;
    }
}
