/*
 * Builds the GET request for a band's pending join requests, paged by created_after and limit,
 * with an empty UsersTuple as the default response.
 */
package quamelor.models.request.feed;

import quamelor.models.apimodels.Tuples;
import quamelor.models.apimodels.UsersTuple;
import quamelor.models.request.Backend;
import quamelor.utils.server.Method;
import quamelor.utils.server.Request;

public class MemberRequestFeedRequest extends Request<UsersTuple> {
    public MemberRequestFeedRequest(final String offsetMembers, final int pageSize, final String idBand) {
        super(Method.GET, Backend.HOST + "/api/bands/requests/list");
        if (!Tuples.isZeroOffset(offsetMembers)) {
            addProperty("created_after", offsetMembers);
        }

        addProperty("band_id", idBand);
        // Unlike the members request, a page size of zero or less leaves the limit parameter out
        // entirely.
        if (pageSize > 0) {
            addProperty("limit", pageSize);
        }

        setDefaultResponseValue(new UsersTuple(true));
    }
}
