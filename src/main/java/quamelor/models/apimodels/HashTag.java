/*
 * Gson model of one hashtag entry: the tag text from hashtag and the number of posts using it from
 * posts_count.
 */
package quamelor.models.apimodels;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class HashTag implements Serializable {

    @SerializedName("hashtag")
    private String hashTag;
    @SerializedName("posts_count")
    private int postsCount;

    public String getHashTag() {
        return hashTag;
    }

    public void setHashTag(String hashTag) {
        this.hashTag = hashTag;
    }

    public int getPostsCount() {
        return postsCount;
    }

    public void setPostsCount(int postsCount) {
        this.postsCount = postsCount;
    }
}
