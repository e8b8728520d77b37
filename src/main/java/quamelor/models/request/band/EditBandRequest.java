/*
 * POST to the band update endpoint on HOST2 that sets a band's nick, full name and status,
 * URL-encoded rather than as URL parameters.
 */
package quamelor.models.request.band;

import quamelor.models.CommonResult;
import quamelor.models.request.Backend;
import quamelor.utils.server.Method;
import quamelor.utils.server.Request;

public class EditBandRequest extends Request<CommonResult> {
    public EditBandRequest(String bandId, String bandNick, String bandName, String aboutBand) {
        super(Method.POST, Backend.HOST2 + "/api/bands/update");

        addProperty("band_id", bandId);
        addProperty("nick", bandNick);
        addProperty("full_name", bandName);
        // The aboutBand text is stored on the server as status.
        addProperty("status", aboutBand);

        setContentType(ContentType.URL_ENCODED);
    }
}
