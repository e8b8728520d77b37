/*
 * Wraps the server's histories and tells whether any of them has an unseen moment.
 */
package quamelor.models.histories;

import java.util.ArrayList;

import quamelor.utils.server.Response;

public class HistoryFeedResponse extends Response {

    ArrayList<History> histories;

    public ArrayList<History> getHistories() {
        // Without a list a new empty one comes back on each call, so adding to it stores nothing.
        return histories == null ? new ArrayList<History>() : histories;
    }

    public HistoryFeedResponse setHistories(ArrayList<History> histories) {
        this.histories = histories;

        return this;
    }

    /**
     * Stops at the first history with an unseen moment.
     */
    public boolean hasUnseen() {
        for (History history : getHistories()) {
            if (history.hasUnseen()) {
                return true;
            }
        }

        return false;
    }
}
