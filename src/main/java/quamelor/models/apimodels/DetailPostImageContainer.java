/*
 * Server record for a post image, with its owner, its ids and its creation and update dates,
 * mapped by @Key and Gson. The dates are stored as java.util.Date but exposed as epoch
 * milliseconds. The getters return 0 when a date is unset, and the setters wrap the milliseconds
 * in a new Date.
 */
package quamelor.models.apimodels;

import com.google.api.client.util.Key;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class DetailPostImageContainer implements Serializable {

    @Key
    private PostImageContainer image;
    @Key
    @SerializedName("created_at")
    private Date createdAt;
    @Key
    @SerializedName("updated_at")
    private Date updatedAt;
    @Key
    private String id;
    @Key
    private BaseServerUser user;
    @Key
    @SerializedName("user_id")
    private String userId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public PostImageContainer getImage() {
        return image;
    }

    public void setImage(PostImageContainer image) {
        this.image = image;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * A null updatedAt throws inside the try, and the exception is swallowed, so the method
     * returns 0L instead of failing. For example, a record without updated_at reports 0.
     */
    public long getUpdatedAt() {
        long timeInMilliSeconds = 0L;
        try{
            timeInMilliSeconds = updatedAt.getTime();
        }catch (Exception ignore){

        }
        return timeInMilliSeconds;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = new Date(updatedAt);
    }

    /**
     * Same null-to-0L behaviour as getUpdatedAt.
     */
    public long getCreatedAt() {
        long timeInMilliSeconds = 0L;
        try{
            timeInMilliSeconds = createdAt.getTime();
        }catch (Exception ignore){

        }
        return timeInMilliSeconds;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = new Date(createdAt);
    }

    public BaseServerUser getUser() {
        return user;
    }

    public void setUser(BaseServerUser user) {
        this.user = user;
    }
}
