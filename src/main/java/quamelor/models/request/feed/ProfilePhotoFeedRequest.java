/*
 * Builds the GET request for a user's profile with posts, used by ProfilePhotoFeedFactory. The
 * user is addressed by id, or by nick when the id is empty.
 */
package quamelor.models.request.feed;

import android.text.TextUtils;

import quamelor.models.apimodels.Tuple;
import quamelor.models.apimodels.Tuples;
import quamelor.models.request.Backend;
import quamelor.utils.server.Method;
import quamelor.utils.server.Request;

public class ProfilePhotoFeedRequest extends Request<Tuple> {
    public ProfilePhotoFeedRequest(String offset, int pageSize, String userId, String userNick, FilterMode postsType) {
        super(Method.GET);
        if (!TextUtils.isEmpty(userId)) {
            setUrl(Backend.HOST + "api/users/with_posts/");
            addProperty("id", userId);
        } else {
            setUrl(Backend.HOST + "api/users/with_posts_by_nick");
            addProperty("nick", userNick);
        }
        if (!Tuples.isZeroOffset(offset)) {
            addProperty("created_after", offset);
        }
        addProperty("limit", pageSize);
        // The filter mode decides whether moments come back; ProfilePhotoFeedFactory asks only for
        // MAIN_FEED_POSTS, which sends no-moments.
        addProperty("moments_filter", postsType.getFilterParameter());
        setDefaultResponseValue(new Tuple(true));
    }
}
