/*
 * Pages recommended posts for a three-column grid through the app network manager. getList reads
 * offset and list_id from the next-page URL and stores both, so load asks for the next offset
 * within the same list. An offset of 0 or less ends paging, and after that load returns empty
 * without a request.
 */
package quamelor.models.request.factory;

import java.util.ArrayList;

import quamelor.Constants;
import quamelor.activities.BaseActivity;
import quamelor.models.apimodels.BaseResponse;
import quamelor.models.apimodels.Post;
import quamelor.models.apimodels.Tuple;
import quamelor.models.apimodels.Tuples;
import quamelor.utils.helpers.PaginationLoader;
import quamelor.utils.helpers.Tracer;

public class ExploreFeedFactory extends PaginationLoader.PaginationRequestFactory<Post> {
    private long nextPostsPagePointer;

    /**
     * Starts true, so a load before any response still sends a request, from offset 0.
     */
    private volatile boolean hasNextPostsPage = true;

    private volatile boolean isNetworkError;

    private long listId;

    @Override
    public ArrayList<Post> pull() {
        // Starts at offset 0 but sends the listId kept from the last getList, which is 0 before
        // any response.
        BaseResponse result = BaseActivity.getAppNetworkManager().getRecommendationsPosts(0, getPageSize(), false, listId);

        return getList(result);
    }

    @Override
    public ArrayList<Post> load(int loadingLimit, Post lastVisibleItem) {
        if (!hasNextPostsPage) {
            return new ArrayList<Post>();
        }

        BaseResponse result = BaseActivity.getAppNetworkManager().getRecommendationsPosts(nextPostsPagePointer, getPageSize(), false, listId);

        return getList(result);
    }

    public ArrayList<Post> getList(BaseResponse result) {
        ArrayList<Post> feedList;

        try {
            isNetworkError = result.isNoNetwork();

            Tuple feedListTuple = (Tuple) result.getData();

            nextPostsPagePointer = Tuples.getLongUrlParameterValue(feedListTuple.getNextPostsPage(), "offset");
            listId = Tuples.getLongUrlParameterValue(feedListTuple.getNextPostsPage(), "list_id");
            // A next-page URL with offset=30 and list_id=5 gives pointer 30 and list 5, and paging
            // continues; offset 0 stops it.
            hasNextPostsPage = nextPostsPagePointer > 0;

            feedList = feedListTuple.getPosts();

        } catch (Exception e) {
            // On failure both pointers and hasNextPostsPage keep their earlier values.
            Tracer.e(e);

            feedList = new ArrayList<Post>();
        }

        return feedList;
    }

    @Override
    public int getPageSize() {
        return Constants.Data.CorrectDataLimitValues.LOADABLE_GRID_ITEM_COUNT_TO_LOAD;
    }

    @Override
    public int itemsPerLine() {
        return 3;
    }

    @Override
    public boolean isNetworkError() {
        return isNetworkError;
    }
}
