package quamelor.events.innerdata;

/**
 * The user picked someone to send a post to: the post id, the recipient's id and the chat room
 * id (null when they have no room yet).
 */
public class PostSentEvent {

    private String postId;
    private String userId;
    private String chatId;

    public PostSentEvent(String postId, String userId, String chatId) {
        this.postId = postId;
        this.userId = userId;
        this.chatId = chatId;
    }

    public String getPostId() {
        return postId;
    }

    public String getUserId() {
        return userId;
    }

    public String getChatId() {
        return chatId;
    }
}
