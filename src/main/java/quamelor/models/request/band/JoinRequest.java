/*
 * POST that asks to join the band given by band_id, sent as a URL parameter, with a CommonResult
 * reply.
 */
package quamelor.models.request.band;

import quamelor.models.CommonResult;
import quamelor.models.request.Backend;
import quamelor.utils.server.Method;
import quamelor.utils.server.Request;

public class JoinRequest extends Request<CommonResult> {
    public JoinRequest(String bandId) {
        super(Method.POST, Backend.HOST + "/api/bands/requests/create");

        addProperty("band_id", bandId);

        setContentType(ContentType.URL_PARAMETER);
    }
}
