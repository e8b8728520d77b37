/*
 * One page of chat messages plus the server's cursor to the next page. getNextTuplePagePointer
 * hands that cursor to Tuples, which turns it into a long.
 */
package quamelor.models.apimodels;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import quamelor.models.ChatMessage;

public class ChatMessagesTuple implements Serializable {

    @SerializedName("next_messages_page")
    private String nextMessagesPage;
    private List<ChatMessage> messages;

    public ChatMessagesTuple() {
    }

    /**
     * Passing true starts with an empty message list; false, like the no-argument constructor,
     * leaves messages null.
     */
    public ChatMessagesTuple(boolean isSetEmpty){
        if (isSetEmpty){
            messages = new ArrayList<>();
        }
    }

    public String getNextMessagesPage() {
        return nextMessagesPage;
    }

    public void setNextMessagesPage(String nextMessagesPage) {
        this.nextMessagesPage = nextMessagesPage;
    }

    public List<ChatMessage> getMessages() {
        return messages;
    }

    public void setMessages(List<ChatMessage> messages) {
        this.messages = messages;
    }

    public long getNextTuplePagePointer(){
        return Tuples.getNextPagePointer(nextMessagesPage);
    }
}
