/*
 * Builds a request body from a list of post ids and a lower bound on update time. Gson and the
 * Google API client both write the fields under their snake_case names.
 */
package quamelor.models.apimodels;

import com.google.api.client.util.Key;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Request body asking which of the given posts changed after minUpdatedAt (epoch milliseconds).
 */
public class RequestForChangedPostsById implements Serializable {

    @Key("post_ids")
    @SerializedName("post_ids")
    private List<String> postIds;
    @Key("min_updated_at")
    @SerializedName("min_updated_at")
    private long minUpdatedAt;

    public List<String> getPostIds() {
        return postIds;
    }

    public void setPostIds(List<String> postIds) {
        this.postIds = postIds;
    }

    /**
     * The bound has no getter; it leaves the object only through serialization, under
     * min_updated_at.
     */
    public void setMinUpdatedAt(long minUpdatedAt) {
        this.minUpdatedAt = minUpdatedAt;
    }
}
