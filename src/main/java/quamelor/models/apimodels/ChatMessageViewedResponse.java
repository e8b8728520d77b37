/*
 * Server reply holding a single viewed flag mapped through @Key; the flag defaults to false.
 */
package quamelor.models.apimodels;

import com.google.api.client.util.Key;

public class ChatMessageViewedResponse {

    @Key
    private boolean viewed;

    public boolean isViewed() {
        return viewed;
    }

    public void setViewed(boolean viewed) {
        this.viewed = viewed;
    }
}
