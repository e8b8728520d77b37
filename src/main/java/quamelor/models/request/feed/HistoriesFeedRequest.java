/*
 * Builds a GET request for the histories list with no parameters; the response is read as a
 * HistoryFeedResponse.
 */
package quamelor.models.request.feed;

import quamelor.models.histories.HistoryFeedResponse;
import quamelor.models.request.Backend;
import quamelor.utils.server.Method;
import quamelor.utils.server.Request;

public class HistoriesFeedRequest extends Request<HistoryFeedResponse> {
    public HistoriesFeedRequest() {
        super(Method.GET, Backend.HOST + "/api/histories/list");
    }
}
