/*
 * Holds one deserialized feed entry: a user or band with its posts, history, chat room id and a
 * query string for loading further posts. The chat room id is kept on the tuple and pushed into
 * the user by updateUser, which both setUser and setChatRoomId call, so the two can be set in
 * either order. Paging values are read from nextPostsPage by the static query-string helpers in
 * Tuples.
 */
package quamelor.models.apimodels;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

import quamelor.models.histories.History;

public class Tuple implements Serializable {

    /**
     * Copied onto user by updateUser. Gson writes fields directly rather than through setters, so
     * after parsing updateUser must be called for the user to receive it.
     */
    @SerializedName("chat_room_id")
    private String chatRoomId;
    private BaseServerUser user;
    private Room band;
    private History history;
    @SerializedName("current_timestamp")
    private long currentTimestamp;

    public BaseServerUser getUser() {
        return user;
    }

    public Room getBand() {
        return band;
    }

    public History getHistory() {
        return history;
    }

    /**
     * Built anew from user and band on every call; nothing is cached.
     */
    public Peer getPeer() {
        return Peer.newInstance(user, band);
    }
    public void setUser(BaseServerUser user) {
        this.user = user;
        updateUser();
    }
    /**
     * Applies only when user is non-null and the id is non-empty, so clearing the id later leaves
     * the user's earlier value in place.
     */
    public void updateUser() {
        if (user != null && !TextUtils.isEmpty(chatRoomId)) user.setChatRoomId(chatRoomId);
    }


    public Tuple() {
    }

    /**
     * Only posts gets an empty list here; every other field stays null or zero.
     */
    public Tuple(boolean isSetEmptyData) {
        if (isSetEmptyData) {
            posts = new ArrayList<>();
        }
    }

    private ArrayList<Post> posts;
    /**
     * A query string such as created_after=1500&user_id=7, for which getNextTuplePagePointer gives
     * 1500 and getNextTupleUserId gives "7".
     */
    @SerializedName("next_posts_page")
    private String nextPostsPage;
    private String id;

    public ArrayList<Post> getPosts() {
        return posts;
    }

    public void setPosts(ArrayList<Post> posts) {
        this.posts = posts;
    }

    public String getNextPostsPage() {
        return nextPostsPage;
    }

    public void setNextPostsPage(String nextPostsPage) {
        this.nextPostsPage = nextPostsPage;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getNextTuplePagePointer() {
        return Tuples.getNextPagePointer(nextPostsPage);
    }

    public String getNextTuplePagePointerString() {
        return Tuples.getNextPagePointerString(nextPostsPage);
    }
    public String getNextTupleUserId() {
        return Tuples.getStringUrlParameterValue(nextPostsPage, "user_id");
    }

    public long getCurrentTimestamp() {
        return currentTimestamp;
    }

    public void setCurrentTimestamp(long currentTimestamp) {
        this.currentTimestamp = currentTimestamp;
    }

    public String getChatRoomId() {
        return chatRoomId;
    }

    public void setChatRoomId(String chatRoomId) {
        this.chatRoomId = chatRoomId;
        updateUser();
    }
}
