/*
 * Turns a peer's moments into a feed of at most one tuple. pull requests one item from the band or
 * user photo feed, chosen by the peer. It then swaps the tuple's posts for the history's moments
 * and drops the next page. load always returns empty, so pull's result is the whole feed.
 */
package quamelor.models.request.factory;

import java.util.ArrayList;

import quamelor.models.apimodels.BaseResponse;
import quamelor.models.apimodels.Peer;
import quamelor.models.apimodels.Post;
import quamelor.models.apimodels.Tuple;
import quamelor.models.request.feed.BandProfilePhotoFeedRequest;
import quamelor.models.request.feed.FilterMode;
import quamelor.models.request.feed.ProfilePhotoFeedRequest;
import quamelor.utils.helpers.PaginationLoader;
import quamelor.utils.helpers.ServerHelper;
import quamelor.utils.helpers.Tracer;
import quamelor.utils.server.Request;

public class ProfileMomentsFeedFactory extends PaginationLoader.PaginationRequestFactory<Tuple> {
    private final Peer peer;
    private volatile boolean isNetworkError;

    public ProfileMomentsFeedFactory(Peer peer) {
        this.peer = peer;
    }

    @Override
    public ArrayList<Tuple> pull() {
        Request<Tuple> request;

        if (peer.isBand()) {
            // Empty offset and a count of 1; the band request also gets the peer's nick.
            request = new BandProfilePhotoFeedRequest("", 1, peer.getId(), peer.getNick());
        } else {
            request = new ProfilePhotoFeedRequest("", 1, peer.getId(), peer.getNick(), FilterMode.MAIN_FEED_POSTS);
        }

        BaseResponse result = ServerHelper.obtainResponse(request).getBaseResponse();

        // Failures here, such as data that isn't a Tuple, are ignored so the replacement step
        // below still runs.
        try {
            ((Tuple) result.getData()).updateUser();
        } catch (Exception e) { }


        // Replace the posts with the peer's moments
        try {
            Tuple tuple = (Tuple) result.getData();

            // The posts are cleared before the history is read, so a missing history leaves no
            // posts and getList returns an empty feed.
            tuple.getPosts().clear();
            // No next page, so the single tuple shows as complete.
            tuple.setNextPostsPage(null);

            ArrayList<Post> historyPost = tuple.getHistory().getMoments();

            if (historyPost != null) {
                tuple.getPosts().addAll(historyPost);
            }
        } catch (Exception e) {}

        return getList(result);
    }

    @Override
    public ArrayList<Tuple> load(int loadingLimit, Tuple lastVisibleItem) {
        return new ArrayList<Tuple>();
    }

    public ArrayList<Tuple> getList(BaseResponse result) {
        ArrayList<Tuple> feedList;

        try {
            isNetworkError = result.isNoNetwork();

            feedList = new ArrayList<Tuple>();
            Tuple feedListTuple = (Tuple) result.getData();

            // A peer with no moments gives an empty list rather than an empty tuple.
            if (feedListTuple.getPosts().size() > 0) {
                feedList.add(feedListTuple);
            }
        } catch (Exception e) {
            Tracer.e(e);

            feedList = new ArrayList<Tuple>();
        }

        return feedList;
    }

    @Override
    public int getPageSize() {
        // pull doesn't use this size; it always asks for 1.
        return 10;
    }

    @Override
    public boolean isNetworkError() {
        return isNetworkError;
    }
}
