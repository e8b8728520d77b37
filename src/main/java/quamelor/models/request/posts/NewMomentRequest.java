/*
 * Builds a POST request that creates a moment from an already uploaded image id, sending it to the
 * band endpoint with a band_id property when a band id is given.
 */
package quamelor.models.request.posts;

import android.text.TextUtils;

import quamelor.models.request.Backend;
import quamelor.utils.server.Method;
import quamelor.utils.server.Request;

public class NewMomentRequest extends Request {
    public NewMomentRequest(String bandId, String imageId) {
        super(Method.POST);
        // Both null and empty band ids count as a personal moment, because TextUtils.isEmpty is
        // true for either.
        boolean isCreateBand = !TextUtils.isEmpty(bandId);
        if (isCreateBand) {
            setUrl(Backend.HOST + "/api/bands/posts/create_moment");
        } else {
            setUrl(Backend.HOST + "api/posts/create_moment");
        }

        if (isCreateBand) {
            addProperty("band_id", bandId);
        }
        addProperty("image_id", imageId);
    }
}
