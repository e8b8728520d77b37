/*
 * POST that uploads a new avatar for a band: band_id goes as a URL parameter, the bitmap as
 * multipart data.
 */
package quamelor.models.request.band;

import android.graphics.Bitmap;

import quamelor.models.CommonResult;
import quamelor.models.request.Backend;
import quamelor.utils.server.Method;
import quamelor.utils.server.Request;

public class SetBandAvatarRequest extends Request<CommonResult> {
    public SetBandAvatarRequest(String bandId, Bitmap image) {
        super(Method.POST, Backend.HOST + "/api/bands/upload_avatar");

        addProperty("band_id", bandId);
        // The image part is named image with file name pic.jpg, and the next call declares it
        // JPEG.
        setMultipartData(image, "image", "pic.jpg");

        setMultipartContentType("image/jpeg");

        setContentType(ContentType.URL_PARAMETER);
    }
}
