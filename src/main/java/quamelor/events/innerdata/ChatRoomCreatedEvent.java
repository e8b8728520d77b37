package quamelor.events.innerdata;

/**
 * Posted by ChatService when it has created a chat room for a user that had none; carries the
 * user id and the new room id.
 */
public class ChatRoomCreatedEvent {

    private String userId;
    private String roomId;

    public ChatRoomCreatedEvent(String userId, String roomId) {
        this.userId = userId;
        this.roomId = roomId;
    }

    public String getUserId() {
        return userId;
    }

    public String getRoomId() {
        return roomId;
    }
}
