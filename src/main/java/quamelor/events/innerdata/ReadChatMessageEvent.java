package quamelor.events.innerdata;

import android.support.v4.app.Fragment;

import quamelor.events.BaseEvent;
import quamelor.models.ChatMessage;

/**
 * Asks the chat fragment that posts it to mark messages read up to the given one (null for the
 * newest loaded message).
 */
public class ReadChatMessageEvent extends BaseEvent {

    private ChatMessage msg;

    public ReadChatMessageEvent(Fragment baseFragment, ChatMessage msg) {
        super(baseFragment);
        this.msg = msg;
    }

    public ChatMessage getMsg() {
        return msg;
    }
}
