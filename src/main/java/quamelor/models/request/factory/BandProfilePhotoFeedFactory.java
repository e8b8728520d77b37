/*
 * Pages a band profile's posts for a three-column grid. pull asks from offset "0", and load goes
 * on from the page pointer that the last getList saved. getList also records the network-error
 * flag and the response's user and band, and stamps them onto every post. On the first page
 * request puts the history's newest moment in front of the posts, flagged to show the moments
 * section.
 */
package quamelor.models.request.factory;

import java.util.ArrayList;

import quamelor.Constants;
import quamelor.models.apimodels.BaseResponse;
import quamelor.models.apimodels.BaseServerUser;
import quamelor.models.apimodels.Post;
import quamelor.models.apimodels.Room;
import quamelor.models.apimodels.Tuple;
import quamelor.models.apimodels.Tuples;
import quamelor.models.request.feed.BandProfilePhotoFeedRequest;
import quamelor.utils.common.Source;
import quamelor.utils.helpers.PaginationLoader;
import quamelor.utils.helpers.ServerHelper;

public class BandProfilePhotoFeedFactory extends PaginationLoader.PaginationRequestFactory<Post> {
    private String nextPagePointer;

    private Source<String> mUserId;
    private Source<String> mUserName;

    /**
     * Volatile so getUser, getBand and isNetworkError see the values written by the latest
     * getList, whatever thread reads them.
     */
    private volatile BaseServerUser user;
    private volatile Room band;

    private volatile boolean isNetworkError;

    public BandProfilePhotoFeedFactory(Source<String> userId, Source<String> userName) {
        mUserId = userId;
        mUserName = userName;
    }

    @Override
    public ArrayList<Post> pull() {
        BaseResponse result = request("0", getPageSize());

        return getList(result);
    }

    @Override
    public ArrayList<Post> load(int loadingLimit, Post lastVisibleItem) {
        ArrayList<Post> moments;

        // A zero-offset pointer means no further page, so load returns an empty list without a
        // request.
        if (Tuples.isZeroOffset(nextPagePointer)) {
            moments = new ArrayList<Post>();
        } else {
            BaseResponse result = request(nextPagePointer, getPageSize());

            moments = getList(result);
        }

        return moments;
    }

    public BaseResponse request(String offset, int count) {
        BandProfilePhotoFeedRequest request = new BandProfilePhotoFeedRequest(offset, count,
                mUserId.get(), null);

        BaseResponse result = ServerHelper.obtainResponse(request).getBaseResponse();

        // Only the first page gets the moment. The empty catch leaves the response as it was when
        // the data isn't a Tuple, the history is missing or it has no moments, since get(0) on an
        // empty list throws.
        if (Tuples.isZeroOffset(offset)) {

            // The first page starts with the latest moment
            try {
                Tuple tuple = (Tuple) result.getData();

                Post historyPost = tuple.getHistory().getMoments().get(0);

                if (historyPost != null) {
                    historyPost.setShowMomentsSection(true);

                    tuple.getPosts().add(0, historyPost);
                }
            } catch (Exception e) {}
        }

        return result;
    }

    public ArrayList<Post> getList(BaseResponse result) {
        ArrayList<Post> moments;

        try {
            // Set before the cast, so the flag reflects the response even when its data can't be
            // read.
            isNetworkError = result.isNoNetwork();

            Tuple tupleNew = (Tuple) result.getData();

            // Saved before the posts are read; a failure before this line keeps the previous
            // pointer, user and band.
            nextPagePointer = tupleNew.getNextTuplePagePointerString();

            user = tupleNew.getUser();
            band = tupleNew.getBand();

            moments = tupleNew.getPosts();

            for (Post moment : moments) {

                // Only non-null values overwrite a post's user or band, so a page without a band
                // leaves each post's own band untouched.
                if (user != null) {
                    moment.setUser(user);
                }

                if (band != null) {
                    moment.setBand(band);
                }
            }

        } catch (Exception e) {
            // Any failure, including a null result or data of another type, gives an empty page.
            moments = new ArrayList<Post>();
        }

        return moments;
    }

    @Override
    public int getPageSize() {
        return Constants.Data.CorrectDataLimitValues.LOADABLE_GRID_ITEM_COUNT_TO_LOAD;
    }

    @Override
    public int itemsPerLine() {
        // Grid of three posts per row.
        return 3;
    }

    public BaseServerUser getUser() {
        return user;
    }

    public Room getBand() {
        return band;
    }

    @Override
    public boolean isNetworkError() {
        return isNetworkError;
    }
}
