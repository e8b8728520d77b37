package quamelor.events.innerdata;

import quamelor.models.ChatMessage;

/**
 * A chat message that arrived over the chat WebSocket.
 */
public class NewChatMessageEvent {

    private ChatMessage msg;

    public NewChatMessageEvent(ChatMessage msg) {
        this.msg = msg;
    }

    public ChatMessage getMsg() {
        return msg;
    }
}
