/*
 * Pages the posts for one hashtag, ten at a time, through the app network manager. pull starts
 * from pointer 0, and load follows the numeric nextTuplesPagePointer that getList saves. getList
 * splits the server's single Tuple into one Tuple per post, so the loader's items are one-post
 * tuples.
 */
package quamelor.models.request.factory;

import java.util.ArrayList;

import quamelor.activities.BaseActivity;
import quamelor.models.apimodels.BaseResponse;
import quamelor.models.apimodels.Post;
import quamelor.models.apimodels.Tuple;
import quamelor.utils.helpers.PaginationLoader;
import quamelor.utils.helpers.Tracer;

public class TagPostsFeedFactory extends PaginationLoader.PaginationRequestFactory<Tuple> {
    private final String tag;
    private long nextTuplesPagePointer;
    private volatile boolean isNetworkError;

    public TagPostsFeedFactory(String tag) {
        this.tag = tag;
    }

    @Override
    public ArrayList<Tuple> pull() {
        BaseResponse response = BaseActivity.getAppNetworkManager().getPostsForHashTag(0L
                , getPageSize(), false, tag);
        return getList(response);
    }

    @Override
    public ArrayList<Tuple> load(int itemsAmount, Tuple lastItem) {
        // pointer 0: the last page is loaded (0 would ask for the first page again)
        if (nextTuplesPagePointer == 0) {
            return new ArrayList<Tuple>();
        }
        BaseResponse response = BaseActivity.getAppNetworkManager().getPostsForHashTag(nextTuplesPagePointer
                , getPageSize(), false, tag);
        return getList(response);
    }

    public ArrayList<Tuple> getList(BaseResponse result) {
        ArrayList<Tuple> list;
        try {
            isNetworkError = result.isNoNetwork();
            Tuple resultTuple = (Tuple) result.getData();
            list = new ArrayList<>();
            ArrayList<Post> posts = resultTuple.getPosts();
            Tuple tuple;
            if (posts != null) {
                for (Post p : posts) {
                    // Each post becomes its own Tuple carrying the post's author as the tuple user
                    // and the page's shared server timestamp; a page of 10 posts yields 10 tuples.
                    tuple = new Tuple(true);
                    tuple.getPosts().add(p);
                    tuple.setUser(p.getUser());
                    tuple.setCurrentTimestamp(resultTuple.getCurrentTimestamp());
                    list.add(tuple);
                }
            }
            // The pointer is saved only after the posts are converted. If conversion throws, the
            // old pointer stays and the next load asks for the same page again.
            nextTuplesPagePointer = (resultTuple.getNextTuplePagePointer());

        } catch (Exception e) {
            // A failure is logged and gives an empty list; isNetworkError keeps whatever value was
            // set before the failure.
            Tracer.e(e);
            list = new ArrayList<>();
        }
        return list;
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
