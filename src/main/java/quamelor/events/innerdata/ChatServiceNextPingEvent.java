package quamelor.events.innerdata;

/**
 * Asks ChatService to run its next ping cycle after the given delay in milliseconds.
 */
public class ChatServiceNextPingEvent {

    private int sleep;

    public ChatServiceNextPingEvent(int sleep) {
        this.sleep = sleep;
    }

    public int getSleep() {
        return sleep;
    }
}
