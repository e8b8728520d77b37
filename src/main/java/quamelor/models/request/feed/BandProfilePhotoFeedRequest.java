/*
 * Builds the GET request for a band together with its posts. The band is addressed by band_id, or
 * by nick carrying the display name when the id is empty, and the default response value is an
 * empty Tuple.
 */
package quamelor.models.request.feed;

import android.text.TextUtils;

import quamelor.models.apimodels.Tuple;
import quamelor.models.apimodels.Tuples;
import quamelor.models.request.Backend;
import quamelor.utils.server.Method;
import quamelor.utils.server.Request;

public class BandProfilePhotoFeedRequest extends Request<Tuple> {


    public BandProfilePhotoFeedRequest(String offset, int pageSize, String bandId, String bandDisplayName) {
        super(Method.GET);
        if (!TextUtils.isEmpty(bandId)) {
            setUrl(Backend.HOST + "/api/bands/with_posts");
            addProperty("band_id", bandId);
        } else {
            setUrl(Backend.HOST + "/api/bands/with_posts_by_nick");
            addProperty("nick", bandDisplayName);
        }
        // The first page sends no created_after; later pages pass the server's pointer through
        // unchanged.
        if (!Tuples.isZeroOffset(offset)) {
            addProperty("created_after", offset);
        }
        addProperty("limit", pageSize);
        setDefaultResponseValue(new Tuple(true));
    }

}
