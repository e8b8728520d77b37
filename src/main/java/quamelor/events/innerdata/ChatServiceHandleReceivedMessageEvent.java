package quamelor.events.innerdata;

/**
 * Carries one raw text frame received from the chat WebSocket, for ChatService to parse off the
 * socket thread.
 */
public class ChatServiceHandleReceivedMessageEvent {

    private String msg;

    public ChatServiceHandleReceivedMessageEvent(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
