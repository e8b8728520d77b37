/*
 * Builds the GET request for the rooms listed for the user, with created_after and limit paging;
 * RoomFeedFactory uses the two-argument form.
 */
package quamelor.models.request.feed;

import quamelor.models.apimodels.RoomTuple;
import quamelor.models.apimodels.Tuples;
import quamelor.models.request.Backend;
import quamelor.utils.server.Method;
import quamelor.utils.server.Request;

public class RoomsFeedRequest extends Request<RoomTuple> {
    public RoomsFeedRequest(int pageSize) {
        this("", pageSize);
    }

    public RoomsFeedRequest(String offset, int pageSize) {
        super(Method.GET, Backend.HOST + "/api/bands/list_for_user");
        if (!Tuples.isZeroOffset(offset)) {
            addProperty("created_after", offset);
        }
        addProperty("limit", pageSize);
    }
}
