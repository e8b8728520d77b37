/*
 * Sends a POST that marks the moment with the given post id as viewed, sending post_id with the
 * URL_PARAMETER content type.
 */
package quamelor.models.request.feed;

import quamelor.models.request.Backend;
import quamelor.utils.server.Method;
import quamelor.utils.server.Request;

public class MarkMomentRequest extends Request<Object> {

    public MarkMomentRequest(String momentId) {
        super(Method.POST, Backend.HOST + "/api/posts/viewed_moment");
        addProperty("post_id", momentId);
        setContentType(ContentType.URL_PARAMETER);
    }
}
