/*
 * Pages lists of people, 20 at a time, with an optional search query read from querySource.
 * likedFragmentType selects the list: band members, band join requests, likes, or follow relations
 * for any other type. request sends the band id for band-based types and the user id otherwise,
 * and repeats the call until the query is unchanged across it. getList picks the pointer and item
 * list that match the type and turns each user into a Peer. On failure it restores the previous
 * pointer and flags a network error.
 */
package quamelor.models.request.factory;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import quamelor.Constants;
import quamelor.activities.BaseActivity;
import quamelor.models.apimodels.BaseResponse;
import quamelor.models.apimodels.Peer;
import quamelor.models.apimodels.Tuples;
import quamelor.models.apimodels.UsersTuple;
import quamelor.models.apimodels.UsersTupleItem;
import quamelor.utils.common.Source;
import quamelor.utils.helpers.PaginationLoader;
import quamelor.utils.helpers.Tracer;

public class UserListFeedFactory extends PaginationLoader.PaginationRequestFactory<Peer> {
    private final Constants.Data.LikedFragmentTypes likedFragmentType;
    private final String bandId;
    private final String userId;
    private String nextPagePointer;
    private final Source<String> querySource;
    private volatile boolean isNetworkError;

    public UserListFeedFactory(Constants.Data.LikedFragmentTypes likedFragmentType, String bandId, String userId, Source<String> querySource) {
        this.likedFragmentType = likedFragmentType;
        this.bandId = bandId;
        this.userId = userId;
        this.querySource = querySource;
    }

    @Override
    public ArrayList<Peer> pull() {
        return getList(request("0", getPageSize()));
    }

    @Override
    public ArrayList<Peer> load(int itemsAmount, Peer lastItem) {
        return Tuples.isZeroOffset(nextPagePointer)
                ? new ArrayList<Peer>()
                : getList(request(nextPagePointer, getPageSize()));
    }

    private BaseResponse request(String offsetToLoad, int pageSize) {
        long offset;
        try {
            // A pointer that is not a plain number, including null, falls back to offset 0, the
            // first page.
            offset = Long.parseLong(offsetToLoad);
        } catch (NumberFormatException e) {
            offset = 0;
        }
        BaseResponse result = null;
        String query = querySource.get();
        // repeat the request until the query stops changing during the call
        for (int i = 0; ; i++) {
            Tracer.print(i);
            result = BaseActivity.getAppNetworkManager()
                    .getFollowersOrFollowingOrLikesList(offset,
                            pageSize,
                            false,
                            likedFragmentType.isBandBasedList() ? bandId : userId,
                            likedFragmentType,
                            query);

            // Example: the call goes out with "ab" and the user types "abc" meanwhile, so the loop
            // sends again with "abc". It stops only when one call starts and ends with the same
            // text.
            String query1 = querySource.get();
            // TextUtils.equals treats two nulls as equal, so a source that keeps returning null
            // stops after one call.
            if (TextUtils.equals(query, query1)) {
                break;
            } else {
                query = query1;
            }
        }
        return result;
    }

    public ArrayList<Peer> getList(BaseResponse result) {
        ArrayList<Peer> list;
        // Kept so a failed parse can put the pointer back.
        String previousPagePointer = nextPagePointer;
        try {
            isNetworkError = result.isNoNetwork();
            UsersTuple tupleNew = (UsersTuple) result.getData();
            List<UsersTupleItem> listTmp;
            // UsersTuple holds a separate pointer and list for each kind: members, join requests
            // and likes have their own, and every other type reads the follow relations.
            if (likedFragmentType == Constants.Data.LikedFragmentTypes.BAND_MEMBERS) {
                nextPagePointer = tupleNew.getNextMembersPagePointer();
                listTmp = tupleNew.getMembers();
            } else if (likedFragmentType == Constants.Data.LikedFragmentTypes.BAND_REQUESTS) {
                nextPagePointer = tupleNew.getNextRequestsPagePointer();
                listTmp = tupleNew.getRequests();
            } else if (likedFragmentType == Constants.Data.LikedFragmentTypes.LIKED_TYPE) {
                nextPagePointer = tupleNew.getNextLikeTuplePagePointer();
                listTmp = tupleNew.getLikes();
            } else {
                nextPagePointer = tupleNew.getNextTuplePagePointer();
                listTmp = tupleNew.getFollowingRelations();
            }
            list = new ArrayList<>();
            for (UsersTupleItem item : listTmp) {
                if (item != null && item.getUser() != null) {
                    list.add(Peer.newInstance(item.getUser()));
                }
            }
        } catch (Exception e) {
            Tracer.e(e);
            // Restoring the pointer and setting the network flag means a failed page is not
            // skipped; the next load asks for the same offset again.
            nextPagePointer = previousPagePointer;
            isNetworkError = true;
            list = new ArrayList<>();
        }
        return list;
    }

    @Override
    public int getPageSize() {
        return 20;
    }

    @Override
    public boolean isNetworkError() {
        return isNetworkError;
    }
}
