/*
 * Event holding one ChatMessageToSend, given at construction and replaceable through setMessage;
 * it carries nothing else.
 */
package quamelor.events.innerdata;

import quamelor.models.ChatMessageToSend;

public class DeleteChatMessageEvent {

    private ChatMessageToSend message;

    public DeleteChatMessageEvent(ChatMessageToSend message) {
        this.message = message;
    }

    public ChatMessageToSend getMessage() {
        return message;
    }

    public void setMessage(ChatMessageToSend message) {
        this.message = message;
    }
}
