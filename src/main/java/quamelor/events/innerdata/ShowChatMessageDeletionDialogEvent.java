/*
 * Event holding the ChatMessageToSend that a subscriber acts on, set at construction and
 * replaceable through setMessage.
 */
package quamelor.events.innerdata;

import quamelor.models.ChatMessageToSend;

public class ShowChatMessageDeletionDialogEvent {

    private ChatMessageToSend message;

    public ShowChatMessageDeletionDialogEvent(ChatMessageToSend message) {
        this.message = message;
    }

    public ChatMessageToSend getMessage() {
        return message;
    }

    public void setMessage(ChatMessageToSend message) {
        this.message = message;
    }
}
