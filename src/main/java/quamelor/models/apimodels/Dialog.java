package quamelor.models.apimodels;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import quamelor.models.ChatMessage;

/**
 * One chat room in the dialogs list: the other user, the latest message and whether it was read.
 */
public class Dialog implements Serializable {

    /**
     * The chat room id.
     */
    private String id;
    private BaseServerUser user;
    @SerializedName("latest_message")
    private ChatMessage latestMessage;
    private boolean read;

    public String getId() {
        return id;
    }

    public BaseServerUser getUser() {
        return user;
    }

    public ChatMessage getLatestMessage() {
        return latestMessage;
    }

    public boolean isRead() {
        return read;
    }

    /**
     * Stores the room id on the user, so opening a chat with the user reaches this room. Does
     * nothing without a user.
     */
    public void updateUser() {
        if (user != null) {
            user.setChatRoomId(id);
        }
    }
}
