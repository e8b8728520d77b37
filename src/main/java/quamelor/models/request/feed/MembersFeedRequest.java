/*
 * Builds the GET request for one page of a band's members. created_after is added only for a
 * non-zero offset, band_id and limit are always sent, and an empty UsersTuple is the default
 * response.
 */
package quamelor.models.request.feed;

import quamelor.models.apimodels.Tuples;
import quamelor.models.apimodels.UsersTuple;
import quamelor.models.request.Backend;
import quamelor.utils.server.Method;
import quamelor.utils.server.Request;

public class MembersFeedRequest extends Request<UsersTuple> {
    public MembersFeedRequest(final String offsetMembers, final int pageSize, final String idBand) {
        super(Method.GET, Backend.HOST + "/api/bands/members");
        if (!Tuples.isZeroOffset(offsetMembers)) {
            addProperty("created_after", offsetMembers);
        }

        addProperty("band_id", idBand);
        addProperty("limit", pageSize);

        setDefaultResponseValue(new UsersTuple(true));
    }
}
