/*
 * Sends an HTTP DELETE to the band delete endpoint on HOST2 with band_id as a URL parameter,
 * reading a CommonResult.
 */
package quamelor.models.request.band;

import quamelor.models.CommonResult;
import quamelor.models.request.Backend;
import quamelor.utils.server.Method;
import quamelor.utils.server.Request;

public class DeleteBandRequest extends Request<CommonResult> {
    public DeleteBandRequest(String bandId) {
        super(Method.DELETE, Backend.HOST2 + "/api/bands/delete");

        addProperty("band_id", bandId);

        setContentType(ContentType.URL_PARAMETER);
    }
}
