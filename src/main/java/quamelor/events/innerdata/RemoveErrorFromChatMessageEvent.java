/*
 * Event naming a chat message by a unique hash string, set at construction and replaceable through
 * setUniqueHash.
 */
package quamelor.events.innerdata;

public class RemoveErrorFromChatMessageEvent {

    private String uniqueHash;

    public RemoveErrorFromChatMessageEvent(String uniqueHash) {
        this.uniqueHash = uniqueHash;
    }

    public String getUniqueHash() {
        return uniqueHash;
    }

    public void setUniqueHash(String uniqueHash) {
        this.uniqueHash = uniqueHash;
    }
}
