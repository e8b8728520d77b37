/*
 * Pages the main feed, ten tuples at a time, through the app network manager. pull asks from
 * offset 0, and getList saves the next pointer that load then uses. A failed read is traced and
 * gives an empty list.
 */
package quamelor.models.request.factory;

import java.util.ArrayList;

import quamelor.activities.BaseActivity;
import quamelor.models.apimodels.BaseResponse;
import quamelor.models.apimodels.Tuple;
import quamelor.models.apimodels.Tuples;
import quamelor.utils.helpers.PaginationLoader;
import quamelor.utils.helpers.Tracer;

public class MainFeedFactory extends PaginationLoader.PaginationRequestFactory<Tuple> {
    /**
     * Starts at 0, so a load before any pull returns empty without a request.
     */
    private long nextTuplesPagePointer;

    private volatile boolean isNetworkError;

    @Override
    public ArrayList<Tuple> pull() {
        BaseResponse result = BaseActivity.getAppNetworkManager().getFeedList(0, getPageSize(), false, false);

        return getList(result);
    }

    @Override
    public ArrayList<Tuple> load(int loadingLimit, Tuple lastVisibleItem) {
        // pointer 0: the last page is loaded (0 would ask for the first page again)
        if (nextTuplesPagePointer == 0) {
            return new ArrayList<Tuple>();
        }
        BaseResponse result = BaseActivity.getAppNetworkManager().getFeedList(nextTuplesPagePointer, getPageSize(), false, false);

        return getList(result);
    }

    public ArrayList<Tuple> getList(BaseResponse result) {
        ArrayList<Tuple> feedList;

        try {
            // Set before the cast, so the flag holds even when the data can't be read.
            isNetworkError = result.isNoNetwork();

            Tuples feedListTuple = (Tuples) result.getData();

            // On failure this keeps the previous pointer.
            nextTuplesPagePointer = feedListTuple.getNextTuplesPagePointer();
            feedList = feedListTuple.getTuples();

        } catch (Exception e) {
            Tracer.e(e);

            feedList = new ArrayList<Tuple>();
        }

        return feedList;
    }

    @Override
    public int getPageSize() {
        return 10;
    }

    @Override
    public boolean isNetworkError() {
        return isNetworkError;
    }
}
