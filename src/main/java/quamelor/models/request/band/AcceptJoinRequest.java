/*
 * POST that accepts a user's request to join a band, sending band_id and user_id as URL parameters
 * and reading a CommonResult.
 */
package quamelor.models.request.band;

import quamelor.models.CommonResult;
import quamelor.models.request.Backend;
import quamelor.utils.server.Method;
import quamelor.utils.server.Request;

public class AcceptJoinRequest extends Request<CommonResult> {
    public AcceptJoinRequest(String bandId, String userId) {
        super(Method.POST, Backend.HOST + "/api/bands/requests/accept");

        addProperty("band_id", bandId);
        addProperty("user_id", userId);

        setContentType(ContentType.URL_PARAMETER);
    }
}
