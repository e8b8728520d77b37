/*
 * POST that removes a member from a band; the memberId argument travels as user_id, next to
 * band_id, in URL parameters.
 */
package quamelor.models.request.band;

import quamelor.models.CommonResult;
import quamelor.models.request.Backend;
import quamelor.utils.server.Method;
import quamelor.utils.server.Request;

public class DeleteMemberRequest extends Request<CommonResult> {
    public DeleteMemberRequest(String bandId, String memberId) {
        super(Method.POST, Backend.HOST + "/api/bands/remove_member");

        addProperty("band_id", bandId);
        addProperty("user_id", memberId);

        setContentType(ContentType.URL_PARAMETER);
    }
}
