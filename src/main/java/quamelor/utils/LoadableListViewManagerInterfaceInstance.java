/*
 * Adapts a Tuple-based post feed to LoadableListViewManagerInterface for paging toward older posts
 * only. loadDataForLoadableListFromServer chooses where a page comes from. getList reads the next
 * page pointer out of each response and stores it, and getOffsetToLoad hands that pointer back for
 * the following request. The tuple field and the two paging fields are the state these methods
 * share. Fresh, newer-side loading is switched off.
 */
package quamelor.utils;

import java.util.ArrayList;
import java.util.List;

import quamelor.activities.BaseActivity;
import quamelor.interfaces.LoadableListViewManagerInterface;
import quamelor.models.apimodels.BaseResponse;
import quamelor.models.apimodels.Post;
import quamelor.models.apimodels.Tuple;
import quamelor.models.request.feed.FilterMode;
import quamelor.models.request.feed.ProfilePhotoFeedRequest;
import quamelor.utils.helpers.ServerHelper;

public class LoadableListViewManagerInterfaceInstance implements LoadableListViewManagerInterface<Post> {

    private Tuple tuple;

    private BaseActivity context;

    private boolean isMoments;
    /**
     * Page pointer taken from the last response in getList; 0 means none has been recorded yet or
     * there is no further page.
     */
    private long nextTuplesPagePointer;
    /**
     * Set once a response reports pointer 0; nothing in this class clears it.
     */
    private boolean isOldestMessageLoaded;

    public LoadableListViewManagerInterfaceInstance(Tuple tuple, BaseActivity context, boolean isMoments) {
        this.tuple = tuple;
        this.context = context;
        this.isMoments = isMoments;
        nextTuplesPagePointer = 0;
        isOldestMessageLoaded = false;
    }

    public void resetNextTuplesPagePointer() {
        // Re-seeds paging from the current tuple, which the offset-0 branch may have replaced.
        nextTuplesPagePointer = tuple.getNextTuplePagePointer();
    }

    @Override
    public BaseResponse loadDataForLoadableListFromServer(long offsetToLoad, int count, boolean isGotErrorFromServer) {
        BaseResponse response;
        // Offset 0 makes no request: it answers with a new Tuple(true) and also replaces the
        // stored tuple, so later calls read the user and the next user id from that new tuple.
        if (offsetToLoad == 0) {
            response = new BaseResponse<>();
            tuple = new Tuple(true);
            response.setData(tuple);
            response.setSuccess(true);
        } else if (isMoments) {
            String userId = null;
            if (tuple.getUser() != null) {
                userId = tuple.getUser().getId();
            }
            response = ServerHelper.obtainResponse(new ProfilePhotoFeedRequest(offsetToLoad + "", count, userId, null, FilterMode.MOMENTS)).getBaseResponse();
            // Exceptions from updateUser, including a null or non-Tuple payload, are swallowed so
            // the response is still returned.
            try {
                ((Tuple)response.getData()).updateUser();
            } catch (Exception e) {

            }
        } else {
            String userId = tuple.getNextTupleUserId();
            // The error flag is passed on inverted.
            response = BaseActivity.getAppNetworkManager().getPostList(offsetToLoad, count, !isGotErrorFromServer, userId);
        }
        return response;
    }

    @Override
    public long getOffsetToLoad() {
        // A recorded pointer wins; otherwise -1 once the oldest page has been seen; otherwise the
        // stored tuple's own pointer, which is the case right after construction.
        return nextTuplesPagePointer != 0 ? nextTuplesPagePointer : isOldestMessageLoaded ? -1 : tuple.getNextTuplePagePointer();
    }

    @Override
    public BaseResponse loadFreshDataForLoadableListFromServer(long freshOffsetToLoad, int count, boolean isGotErrorFromServer) {
        // Fresh loading makes no request and returns null, and its offset is always 0.
        return null;
    }

    @Override
    public long getFreshOffsetToLoad() {
        return 0;
    }

    @Override
    public List<Post> getList(final BaseResponse result, boolean isFreshList) {
        ArrayList<Post> list = null;
        try {
            Tuple tupleNew = (Tuple) result.getData();
            // Storing the pointer here is what moves getOffsetToLoad on to the next page; a
            // pointer of 0 marks the end.
            nextTuplesPagePointer = tupleNew.getNextTuplePagePointer();
            if (nextTuplesPagePointer == 0) {
                isOldestMessageLoaded = true;
            }
            list = tupleNew.getPosts();
        } catch (Exception e) {

        }
        // Null when the payload is missing or not a Tuple, because the exception is swallowed.
        return list;
    }
}
