/*
 * Pages a user's profile post grid for the pagination loader. pull asks for offset "0", and load
 * continues from nextPagePointer, which each getList call overwrites from the response. Both go
 * through request, which builds a ProfilePhotoFeedRequest from the current values of the userId
 * and userName sources with the no-moments filter. On the first page, request also puts the first
 * moment from the tuple's history at the head of the post list. getList then records the network
 * flag, next pointer, user and band, and sets that user and band on every returned post; getUser
 * and getBand expose the last values.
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
import quamelor.models.request.feed.FilterMode;
import quamelor.models.request.feed.ProfilePhotoFeedRequest;
import quamelor.utils.common.Source;
import quamelor.utils.helpers.CrashlyticsHelper;
import quamelor.utils.helpers.PaginationLoader;
import quamelor.utils.helpers.ServerHelper;

public class ProfilePhotoFeedFactory extends PaginationLoader.PaginationRequestFactory<Post> {
    private Source<String> mUserId;
    private Source<String> mUserName;
    private String nextPagePointer;
    /**
     * volatile, so a reader on another thread sees the latest value written by getList.
     */
    private volatile BaseServerUser user;
    private volatile Room band;
    private volatile boolean isNetworkError;

    public ProfilePhotoFeedFactory(Source<String> userId, Source<String> userName) {
        this.mUserId = userId;
        this.mUserName = userName;
    }

    public BaseServerUser getUser() {
        return user;
    }

    public Room getBand() {
        return band;
    }

    @Override
    public ArrayList<Post> pull() {
        BaseResponse response = request("0", getPageSize());
        return getList(response);
    }

    @Override
    public ArrayList<Post> load(int itemsAmount, Post lastItem) {
        ArrayList<Post> list;
        // Once the stored pointer counts as a zero offset, no request is sent and an empty list
        // ends the paging.
        if (Tuples.isZeroOffset(nextPagePointer)) {
            list = new ArrayList<>();
        } else {
            BaseResponse response = request(nextPagePointer, getPageSize());
            list = getList(response);
        }
        return list;
    }

    public BaseResponse request(String offset, int pageSize) {
        BaseResponse response = ServerHelper.obtainResponse(
                new ProfilePhotoFeedRequest(offset, pageSize
                        , mUserId.get(), mUserName.get(), FilterMode.MAIN_FEED_POSTS)
        ).getBaseResponse();
        // Only the first page gets the moment: the first element of the history's moments is
        // flagged to show the moments section and inserted at index 0, ahead of the server's
        // posts. Any exception here is swallowed and the response is returned as the server sent
        // it; this includes a non-Tuple payload, a missing history or an empty moments list.
        if (Tuples.isZeroOffset(offset)) {
            try {
                Tuple tuple = (Tuple) response.getData();
                tuple.updateUser();
                Post moment = tuple.getHistory().getMoments().get(0);
                if (moment != null) {
                    moment.setShowMomentsSection(true);
                    tuple.getPosts().add(0, moment);
                }
            } catch (Exception e) {

            }
        }
        return response;
    }

    public ArrayList<Post> getList(BaseResponse result) {
        ArrayList<Post> posts;
        // A null result, a non-Tuple payload or any other exception yields an empty list. Fields
        // assigned before the failure keep their new values, and the rest keep their old ones.
        try {
            isNetworkError = result.isNoNetwork();
            Tuple tupleNew = (Tuple) result.getData();
            nextPagePointer = tupleNew.getNextTuplePagePointerString();
            user = tupleNew.getUser();
            band = tupleNew.getBand();
            // A missing user is reported with the raw server response as the message, but the
            // posts are still returned, each with a null user.
            if (user == null) {
                CrashlyticsHelper.e(new RuntimeException("" + result.getRawResponse()));
            }
            posts = tupleNew.getPosts();
            for (Post post : posts) {
                post.setUser(user);
                post.setBand(band);
            }
        } catch (Exception e) {
            posts = new ArrayList<>();
        }
        return posts;
    }

    @Override
    public int getPageSize() {
        return Constants.Data.CorrectDataLimitValues.LOADABLE_GRID_ITEM_COUNT_TO_LOAD;
    }

    @Override
    public int itemsPerLine() {
        // Three items per line of the grid.
        return 3;
    }

    @Override
    public boolean isNetworkError() {
        return isNetworkError;
    }
}
