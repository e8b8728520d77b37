/*
 * Sends the search text as q together with band_id on a GET request and expects a list of
 * UsersTupleItem back. The content type is set to URL_PARAMETER after the properties are added.
 */
package quamelor.models.request.search;

import java.util.ArrayList;

import quamelor.models.apimodels.UsersTupleItem;
import quamelor.models.request.Backend;
import quamelor.utils.server.Method;
import quamelor.utils.server.Request;

/** Search followers to invite to a band */
public class SearchUsersForInviteRequest extends Request<ArrayList<UsersTupleItem>> {
    public SearchUsersForInviteRequest(String query, String bandId) {
        super(Method.GET, Backend.HOST + "/api/search/followers_for_band");
        addProperty("band_id", bandId);
        addProperty("q", query);

        setContentType(ContentType.URL_PARAMETER);
    }
}
