/*
 * Loads a list in pages on the networkLoader thread and hands each page to a callback through
 * MainHandler. refresh() discards queued work, pulls the first page and resets the cursor
 * (mListSize, mLastItem). next() asks the factory for the following page while the visible
 * position is within mLoadOffset rows of the end. After each non-empty page it queues another
 * next(), so pages keep coming until the list is far enough ahead or a page comes back empty. The
 * scroll listeners set by setList record the last visible position and call next() whenever the
 * scroll state changes.
 */
package quamelor.utils.helpers;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;

import quamelor.R;
import quamelor.utils.Callback;
import quamelor.utils.MainHandler;

public class PaginationLoader <T> {
    /**
     * Both callbacks are called through MainHandler with the page just loaded, and both must be
     * set before refresh() or next() loads a page, since they are called without a null check.
     */
    private volatile Callback<ArrayList<T>> mPullCallback;
    private volatile Callback<ArrayList<T>> mNextCallback;

    private volatile PaginationRequestFactory mRequestFactory;
    /**
     * Cursor handed to load(): the count of items loaded so far and the last item of the newest
     * non-empty page.
     */
    private volatile T mLastItem;
    private volatile int mListSize;
    /**
     * Distance in rows, not items, from the end of the list at which the next page is fetched.
     */
    private volatile int mLoadOffset = 40;
    private volatile boolean mIsLoading;


    private volatile int lastVisibleItem;

    private volatile RecyclerView.OnScrollListener onRecyclerScrollListener = new RecyclerView.OnScrollListener() {
        int oldScrollState = 0;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            // The cast requires the RecyclerView to use a LinearLayoutManager or a subclass of it.
            lastVisibleItem = layoutManager.findLastVisibleItemPosition();
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Fires on every change of scroll state, for example from dragging to settling, not on
            // each scrolled pixel; isNeedItems decides whether a page is actually loaded.
            if (oldScrollState != newState)
                next();
            oldScrollState = newState;
        }
    };

    private volatile AbsListView.OnScrollListener onListViewScrollListener = new AbsListView.OnScrollListener() {
        int oldScrollState = 0;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // This is one past the index of the last visible row, so the ListView path asks for
            // pages one row later than the RecyclerView path.
            lastVisibleItem = firstVisibleItem + visibleItemCount;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int newState) {
            if (oldScrollState != newState)
                next();
            oldScrollState = newState;
        }
    };


    /**
     * Its methods are called from networkLoader tasks, so pull() and load() may block;
     * itemsPerLine lets a grid count rows instead of items.
     */
    public static abstract class PaginationRequestFactory <T> {
        public int itemsPerLine() {
            return 1;
        }
        public abstract ArrayList<T> pull();
        public abstract int getPageSize();
        public abstract ArrayList<T> load(int loadedItemsCount, T lastItem);
        public boolean isNetworkError() {
            return false;
        }
    }

    private volatile HandlerThreadHelper networkLoader = new HandlerThreadHelper();


    public PaginationLoader() {}

    private boolean isNeedItems() {
        int itemsPerLine = mRequestFactory.itemsPerLine();
        // Example: mListSize 100 with 2 items per line gives last row 49; with lastVisibleItem 20
        // the gap is 29, below the default 40, so a page is needed.
        int lastItemPosition = mListSize / itemsPerLine - 1;

        return (lastItemPosition - lastVisibleItem) < mLoadOffset;
    }

    public void setList(RecyclerView recyclerView, int loadOffset) {
        mLoadOffset = loadOffset;
        setList(recyclerView);
    }

    public void setList(ListView listView, int loadOffset) {
        mLoadOffset = loadOffset;
        setList(listView);
    }

    public void setList(RecyclerView recyclerView) {
        Tracer.print();

        // The tag holds whatever listener was last set on this RecyclerView, so calling setList
        // again replaces it instead of stacking listeners.
        Object scrollListener = recyclerView.getTag(R.id.scrollListener);
        if (scrollListener instanceof RecyclerView.OnScrollListener) {
            recyclerView.removeOnScrollListener((RecyclerView.OnScrollListener) scrollListener);
        }

        recyclerView.setTag(R.id.scrollListener, onRecyclerScrollListener);
        recyclerView.addOnScrollListener(onRecyclerScrollListener);
    }

    public void setList(ListView listView) {
        listView.setOnScrollListener(onListViewScrollListener);
    }

    public void setNetworkLoader(HandlerThreadHelper networkLoader) {
        this.networkLoader = networkLoader;
    }

    public void clearAllTasks() {
        this.networkLoader.clearAllTasks();
    }

    public void destroy() {
        this.networkLoader.interrupt();
        this.networkLoader.quit();
    }

    public void refresh() {
        Tracer.config().depth(2).print();
        if (mRequestFactory == null)    return;

        // Drops queued next() tasks so they cannot load pages after the old cursor once the list
        // restarts.
        networkLoader.clearAllTasks();
        networkLoader.post(new Runnable() {
            @Override
            public void run() {
                mIsLoading = true;
                final ArrayList<T> items = mRequestFactory.pull();

                // Reset first so a null or empty pull leaves the cursor at zero; the try then
                // throws at size() or at get(-1) and is swallowed.
                mListSize = 0;
                mLastItem = null;

                try {
                    mListSize = items.size();
                    mLastItem = items.get(items.size() - 1);
                } catch (Exception e) {}


                new MainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        mPullCallback.call(items);
                    }
                });

                int packItemCount = mListSize;
                Tracer.print("packItemCount = " + packItemCount);
                if (packItemCount > 0) {
                    // Starts the chain of next() loads right after the first page if more rows are
                    // needed.
                    next();
                }

                mIsLoading = false;
            }
        });
    }

    public void next() {
        if (mRequestFactory == null)    return;

        networkLoader.post(new Runnable() {
            @Override
            public void run() {
                boolean needItems = isNeedItems();
                if (needItems) {
                    mIsLoading = true;

                    // The factory gets the running item count and the last item, so it can page by
                    // offset or by key.
                    final ArrayList<T> items = mRequestFactory.load(mListSize, mLastItem);

                    int packItemCount = 0;

                    try {
                        packItemCount = items.size();
                        mListSize += packItemCount;
                        // For an empty page packItemCount is already 0 when get(-1) throws, so
                        // mListSize is unchanged and mLastItem keeps the previous page's last
                        // item.
                        mLastItem = items.get(items.size() - 1);
                    } catch (Exception e) {
                    }

                    new MainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            mNextCallback.call(items);
                        }
                    });

                    Tracer.print("packItemCount = " + packItemCount);
                    if (packItemCount > 0) {
                        // Queues another check rather than looping here, so a refresh() that
                        // clears tasks can cut the chain between pages.
                        next();
                    }

                    mIsLoading = false;
                }
            }
        });
    }

    public void setRefreshCallback(Callback<ArrayList<T>> cb) {
        mPullCallback = cb;
    }

    public void setNextCallback(Callback<ArrayList<T>> cb) {
        mNextCallback = cb;
    }

    public void setRequestFactory(PaginationRequestFactory<T> factory) {
        mRequestFactory = factory;
    }

    public boolean isNetworkError() {
        return mRequestFactory != null
                && mRequestFactory.isNetworkError();
    }
}
