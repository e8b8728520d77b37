/*
 * One page of post comments plus the next_comments_page cursor, mapped by Gson. Unlike the other
 * page types, it exposes the cursor only as the raw string.
 */
package quamelor.models.apimodels;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CommentsTuple implements Serializable {

    @SerializedName("next_comments_page")
    private String nextCommentsPage;
    private List<PostComment> comments;

    public CommentsTuple() {
    }

    /**
     * true gives an empty comment list; false, like the no-argument constructor, leaves comments
     * null, so callers must handle both cases.
     */
    public CommentsTuple(boolean isInit) {
        if (isInit) {
            this.comments = new ArrayList<>();
        }
    }

    public List<PostComment> getComments() {
        return comments;
    }

    public void setComments(List<PostComment> comments) {
        this.comments = comments;
    }

    public String getNextCommentsPage() {
        return nextCommentsPage;
    }

    public void setNextCommentsPage(String nextCommentsPage) {
        this.nextCommentsPage = nextCommentsPage;
    }
}
