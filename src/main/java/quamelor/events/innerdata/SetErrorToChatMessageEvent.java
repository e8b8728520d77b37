/*
 * Event holding one ChatMessageToSend, given at construction and replaceable through setMessage;
 * it carries no other data.
 */
package quamelor.events.innerdata;

import quamelor.models.ChatMessageToSend;

public class SetErrorToChatMessageEvent {

    private ChatMessageToSend message;

    public SetErrorToChatMessageEvent(ChatMessageToSend message) {
        this.message = message;
    }

    public ChatMessageToSend getMessage() {
        return message;
    }

    public void setMessage(ChatMessageToSend message) {
        this.message = message;
    }
}
