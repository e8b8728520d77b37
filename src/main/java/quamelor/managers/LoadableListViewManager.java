/*
 * Pages a list backed by either an AbsListView or a RecyclerView-based AppListView. Scroll
 * listeners watch how close the user is to the end to request the next page, and also drive moment
 * and video checks and an action bar that slides away while scrolling. init binds a view and the
 * callbacks, clears earlier state and may request data at once. A request only posts an event that
 * carries this manager and the fresh flag. The fetch itself runs in
 * loadDataForLoadableListFromServer, whose result goes back to the main thread, where
 * handleServerData and addData prepend or append items, update the end-of-list flag, reset page
 * sizes and clear isLoading.
 */
package quamelor.managers;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AbsListView;

import java.util.List;

import quamelor.activities.BaseActivity;
import quamelor.events.serverdata.GetDataForLoadableListFromServerEvent;
import quamelor.fragments.BaseFragment;
import quamelor.interfaces.AppListViewCurrentPositionListenerInterface;
import quamelor.interfaces.CheckVideoInterface;
import quamelor.interfaces.FreshLoadableListViewManagerInterface;
import quamelor.interfaces.ItemLoadableInterface;
import quamelor.interfaces.LoadableListViewInterface;
import quamelor.interfaces.LoadableListViewManagerInterface;
import quamelor.interfaces.MomentInterface;
import quamelor.models.apimodels.BaseResponse;
import quamelor.models.apimodels.Post;
import quamelor.utils.MainHandler;
import quamelor.utils.helpers.CrashlyticsHelper;
import quamelor.utils.helpers.Tracer;
import quamelor.utils.helpers.ViewHelper;
import quamelor.views.AppListView;

/**
 * T is the item type that getList turns a response into and that is handed to the list callbacks.
 */
public class LoadableListViewManager<T> {

  /**
   * Loading starts once the unseen items below the window number no more than this. Example: 30
   * items with 6 visible gives 24, so a load starts when the first visible index reaches 20.
   */
  private static final int MIN_SCROLL_CACHED_ITEMS_COUNT = 4;
  /**
   * Pixels of upward finger travel that must add up before a hidden action bar starts sliding
   * back, unless the start of the list is visible.
   */
  private static final int Y_OFFSET_FOR_START_SHOW_ACTION_BAR = 200;
  /**
   * Set at the end of init and cleared by clear; responses that arrive while it is false are
   * dropped.
   */
  private boolean isInitialized;
  /**
   * True from the moment a request is posted until handleServerData or addData finishes, so only
   * one request runs at a time.
   */
  private boolean isLoading;
  /**
   * When true, only fresh (top) requests are sent; older pages stop.
   */
  private boolean isOldestMessageLoaded;
  /**
   * Stays true after a failed response; the next RecyclerView drag then re-runs the load check.
   */
  private boolean isGotErrorFromServer;
  private boolean isLoadDataAfterInit;//if true, data will be loaded after init
  private boolean isLoadDataEnabled;
  private boolean isLoadDataOnce;//if true, data will be loaded only once
  private boolean isLoadDataOnceForRefresh;//if true, loading of older items stops after a refresh returns items
  private boolean isVertical;//list can be vertical or horizontal

  private BaseActivity ctx;

  private boolean isHideActionBarOnScroll;
  /**
   * Upward travel summed during one drag; reset by any downward move and by every non-touch scroll
   * state.
   */
  private int currentYOffsetForStartShowActionBar;

  private boolean isHideFirstItem;
  private AbsListView lv;
  private RecyclerView recyclerView;
  private LinearLayoutManager layoutManager;

  private LoadableListViewManagerInterface loadableListViewManagerInterface;
  private FreshLoadableListViewManagerInterface freshLoadableListViewManagerInterface;
  private LoadableListViewInterface loadableListViewInterface;
  private ItemLoadableInterface itemLoadableInterface;
  private MomentInterface momentInterface;
  private CheckVideoInterface checkVideoInterface;
  private AppListViewCurrentPositionListenerInterface appListViewCurrentPositionListenerInterface;
  /**
   * Passed with every batch to itemLoadableInterface.
   */
  private int positionForItemLoadableInterface;

  /**
   * Read from the callback in init and again before each older-page fetch; -1 from init marks that
   * nothing older exists.
   */
  private long offsetToLoad;
  private int itemsCountToLoad;
  /**
   * Page size that itemsCountToLoad returns to after each completed batch, so the first page can
   * differ in size.
   */
  private int itemsCountToLoadAfterFirstTimeLoading;

  private BaseFragment fragment;
  /**
   * -1 means no page size is saved; holds the size that loadFreshListFromServer(int) replaced.
   */
  private int itemsCountToLoadTemp = -1;
  private SwipeRefreshLayout swipeRefreshLayout;
  /**
   * Both listeners are kept as fields so they can be detached in setList and clearPartially.
   */
  private LoadableListViewManager<T>.AbsListViewOnScrollListener absListViewOnScrollListener;
  private RecyclerView.OnScrollListener onScrollListener;

  /**
   * Defaults: vertical list, load right after init, loading enabled, pages of 10.
   */
  public LoadableListViewManager(BaseFragment fragment) {
    if (fragment == null) throw new NullPointerException();
    this.fragment = fragment;
    isVertical = true;
    isLoadDataAfterInit = true;
    isLoadDataEnabled = true;
    isLoadDataOnce = false;
    isLoadDataOnceForRefresh = false;
    isHideActionBarOnScroll = false;
    isHideFirstItem = false;
    itemsCountToLoadAfterFirstTimeLoading = 10;
    itemsCountToLoad = 10;

    absListViewOnScrollListener = new AbsListViewOnScrollListener();

    onScrollListener = new RecyclerView.OnScrollListener() {

      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // A failed load leaves the list unchanged, so starting a drag re-runs the load check
        // without waiting for forward movement.
        if (isGotErrorFromServer && newState == RecyclerView.SCROLL_STATE_DRAGGING) {
          checkForStartLoading();
        }

        if (layoutManager != null) {
          int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
          boolean isVisibleStart = (firstVisibleItemPosition == 0);
          // dy is 0 here, so during a drag the bar is not moved; once the scroll settles, a partly
          // shown bar snaps open or shut.
          checkActionBar(0, recyclerView.getScrollState(), firstVisibleItemPosition, isHideFirstItem, isVisibleStart);
        }
      }

      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        checkForCurrentPositionChange();
        if (momentInterface != null) {
          // A zero move counts as forward.
          boolean isForwardScroll = (isVertical && dy >= 0) ||
                  (!isVertical && dx >= 0);
          checkMoments(isForwardScroll);
        }

        if (checkVideoInterface != null) {
          checkVideos();
        }

        // Only strictly forward movement can request older data; scrolling back never does.
        if ((isVertical && dy > 0) ||
                (!isVertical && dx > 0)) {
          checkForStartLoading();
        }

        if (layoutManager != null) {
          int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
          boolean isStartPosition = (firstVisibleItemPosition == 0);
          checkActionBar(dy, recyclerView.getScrollState(), firstVisibleItemPosition, isHideFirstItem, isStartPosition);
        }
      }
    };
  }

  public void setCheckVideoInterface(CheckVideoInterface checkVideoInterface) {
    this.checkVideoInterface = checkVideoInterface;
  }


  public boolean isHideFirstItem() {
    return isHideFirstItem;
  }

  public void setHideFirstItem(boolean hideFirstItem) {
    isHideFirstItem = hideFirstItem;
  }


  public int getItemsCountToLoadAfterFirstTimeLoading() {
    return itemsCountToLoadAfterFirstTimeLoading;
  }

  public boolean isHideActionBarOnScroll() {
    return isHideActionBarOnScroll;
  }

  public void setHideActionBarOnScroll(boolean isHideActionBarOnScroll) {
    this.isHideActionBarOnScroll = isHideActionBarOnScroll;
  }

  public void setFreshLoadableListViewManagerInterface(FreshLoadableListViewManagerInterface freshLoadableListViewManagerInterface) {
    this.freshLoadableListViewManagerInterface = freshLoadableListViewManagerInterface;
  }

  public boolean isLoadDataOnce() {
    return isLoadDataOnce;
  }

  public void setLoadDataOnce(boolean isLoadDataOnce) {
    this.isLoadDataOnce = isLoadDataOnce;
  }

  public void setLoadDataOnceForRefresh(boolean isLoadDataOnceForRefresh) {
    this.isLoadDataOnceForRefresh = isLoadDataOnceForRefresh;
  }

  public void setSwipeRefreshLayout(SwipeRefreshLayout swipeRefreshLayout) {
    this.swipeRefreshLayout = swipeRefreshLayout;
  }

  /**
   * The position is forwarded unchanged with every batch to the item interface.
   */
  public void setItemLoadableInterface(ItemLoadableInterface itemLoadableInterface, int position) {
    this.itemLoadableInterface = itemLoadableInterface;
    positionForItemLoadableInterface = position;
  }

  public boolean isLoadDataEnabled() {
    return isLoadDataEnabled;
  }

  public void setLoadDataEnabled(boolean isLoadDataEnabled) {
    this.isLoadDataEnabled = isLoadDataEnabled;
  }

  public void setMomentInterface(MomentInterface momentInterface) {
    this.momentInterface = momentInterface;
  }

  public void setAppListViewCurrentPositionListenerInterface(AppListViewCurrentPositionListenerInterface appListViewCurrentPositionListenerInterface) {
    this.appListViewCurrentPositionListenerInterface = appListViewCurrentPositionListenerInterface;
  }

  public boolean isLoadDataAfterInit() {
    return isLoadDataAfterInit;
  }

  public void setLoadDataAfterInit(boolean isLoadDataAfterInit) {
    this.isLoadDataAfterInit = isLoadDataAfterInit;
  }

  public boolean isVertical() {
    return isVertical;
  }

  public void setVertical(boolean isVertical) {
    this.isVertical = isVertical;
  }

  public int getItemsCountToLoad() {
    return itemsCountToLoad;
  }

  /**
   * Sets both sizes so every page, first or later, has the same size.
   */
  public void setItemsCountToLoad(int itemsCountToLoad) {
    this.itemsCountToLoadAfterFirstTimeLoading = itemsCountToLoad;
    this.itemsCountToLoad = itemsCountToLoad;
  }

  /**
   * The first page uses itemsCountToLoad; after each completed batch the size becomes the second
   * value.
   */
  public void setItemsCountToLoad(int itemsCountToLoad, int itemsCountToLoadAfterFirstTimeLoading) {
    this.itemsCountToLoad = itemsCountToLoad;
    this.itemsCountToLoadAfterFirstTimeLoading = itemsCountToLoadAfterFirstTimeLoading;
  }


  /**
   * The bar offset runs from 0 (shown) to -actionBarHeight (hidden), plus the status bar when the
   * bar is transparent. While dragging, content moving up (dy > 0) pushes the bar up by dy,
   * clamped; content moving down pulls it back once enough travel has built up. Once the drag
   * ends, a partly shown bar snaps. RecyclerView's dragging state and AbsListView's touch-scroll
   * state are both 1, so both lists reach the drag branch.
   */
  private void checkActionBar(int dy, int scrollState, int firstVisibleItemPosition, boolean isHideFirstItem, boolean isVisibleStartPositionOfActionBar) {
    if (isHideActionBarOnScroll) {
      ActionBar actionBar = ctx.getSupportActionBar();
      if (actionBar != null) {
        int actionBarMargin = ctx.getOffsetInActionBar();
        int actionBarHeight = ctx.getActionBarHeight();
        if (ctx.isTransparentActionBar()) {
          actionBarHeight += ctx.getStatusBarHeight();
        }

        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
          if (dy > 0 && currentYOffsetForStartShowActionBar != 0) {
            currentYOffsetForStartShowActionBar = 0;
          }
          // Example: height 56, offset -20, dy 30 gives -50; another dy 30 gives -80, clamped to
          // -56.
          if (dy > 0 && actionBarMargin > (-actionBarHeight)) {
            actionBarMargin -= dy;
            if (actionBarMargin < -actionBarHeight) {
              actionBarMargin = -actionBarHeight;
            }
            ctx.setOffsetInActionBar(actionBarMargin);
          } else if (dy < 0 && actionBarMargin < 0) {
            boolean isCheckActionBarMargin = true;
            // Example: four drags with dy -50 sum to 50, 100, 150, then 200; only the fourth, no
            // longer under the limit, moves the bar down by 50. A visible list start lets the bar
            // move at once.
            if (currentYOffsetForStartShowActionBar < Y_OFFSET_FOR_START_SHOW_ACTION_BAR) {
              currentYOffsetForStartShowActionBar -= dy;
              if (currentYOffsetForStartShowActionBar < Y_OFFSET_FOR_START_SHOW_ACTION_BAR) {
                isCheckActionBarMargin = false;
                if (isVisibleStartPositionOfActionBar) {
                  isCheckActionBarMargin = true;
                }
              }
            }
            if (isCheckActionBarMargin) {
              actionBarMargin -= dy;
              if (actionBarMargin > 0) {
                actionBarMargin = 0;
              }
              ctx.setOffsetInActionBar(actionBarMargin);
            }
          }
        } else {
          if (currentYOffsetForStartShowActionBar != 0) {
            currentYOffsetForStartShowActionBar = 0;
          }
          // Snaps only a partly shown bar, or a fully hidden bar when the list start is visible.
          if ((actionBarMargin != 0 && actionBarMargin != -actionBarHeight) ||
                  (actionBarMargin == -actionBarHeight && isVisibleStartPositionOfActionBar)) {
            int addScroll;
            // Example: height 56, offset -40 is more than half hidden, so the bar hides and
            // addScroll is 16; offset -20 shows it and addScroll is -20.
            if (!isVisibleStartPositionOfActionBar && (-actionBarMargin > (actionBarHeight / 2))) {
              addScroll = (actionBarHeight + actionBarMargin);
              actionBarMargin = -actionBarHeight;
            } else {
              addScroll = actionBarMargin;
              actionBarMargin = 0;
            }
            boolean isScrolled = false;

            // Moves the first visible item by -addScroll, so the content shifts the same distance
            // the bar snaps.
            if (isHideFirstItem && (layoutManager != null)) {
              final View firstVisibleItem = layoutManager.findViewByPosition(firstVisibleItemPosition);
              if (firstVisibleItem != null) {
                int scrollOffset = firstVisibleItem.getTop();
                layoutManager.scrollToPositionWithOffset(firstVisibleItemPosition, scrollOffset - addScroll);
                isScrolled = true;
                ctx.setOffsetInActionBar(actionBarMargin);
              }
            } else {
              isScrolled = true;
              ctx.setOffsetInActionBar(actionBarMargin);
            }
            // If the first item's view is not found, the bar is shown fully instead.
            if (!isScrolled) {
              ctx.setOffsetInActionBar(0);
            }
          }
        }
      }
    }
  }

  /**
   * Resets the drag sum and the AbsListView position tracking so deltas from an earlier list do
   * not carry over, then shows the bar. Errors are logged, not thrown.
   */
  private void showActionBar() {
    try {
      currentYOffsetForStartShowActionBar = 0;
      absListViewOnScrollListener.clear();
      if (isHideActionBarOnScroll) {
        ctx.setOffsetInActionBar(0);
      }
    } catch (Exception e) {
      Tracer.e(e);
      CrashlyticsHelper.e(e);
    }
  }

  /**
   * For an AbsListView this is the last index its listener reported, -1 before any scroll or after
   * a reset.
   */
  public int getFirstVisibleItemPosition() {
    if (layoutManager != null) {
      return layoutManager.findFirstVisibleItemPosition();
    } else if (absListViewOnScrollListener != null) {
      return absListViewOnScrollListener.firstVisibleItem;
    }
    return 0;
  }

  public void checkVideos() {
    if (checkVideoInterface != null) {
      if (layoutManager != null) {
        int firstItem = layoutManager.findFirstVisibleItemPosition();
        checkVideoInterface.checkForVideo(firstItem);
      } else if (absListViewOnScrollListener != null) {
        checkVideoInterface.checkForVideo(absListViewOnScrollListener.firstVisibleItem);
      }
    }
  }

  public void checkMoments(boolean isForwardScroll) {
    if (momentInterface != null) {
      if (layoutManager != null) {
        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
        int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        int lastCompletelyVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
        momentInterface.checkForMoment(firstVisibleItem, lastVisibleItemPosition,
                firstCompletelyVisibleItemPosition, lastCompletelyVisibleItemPosition, isForwardScroll);
      }
    }
  }

  /**
   * Scans the visible range, capped by the list size, and returns the first video post. Returns
   * null if none is found, nothing is visible, or the list is not a RecyclerView.
   */
  public Post getFirstVisibleVideoPost(List<Post> posts) {
    if (layoutManager != null && posts != null) {
      int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
      if (firstVisibleItemPosition != RecyclerView.NO_POSITION) {
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

        for (int i = firstVisibleItemPosition; i <= lastVisibleItemPosition && i < posts.size(); i++) {
          if (posts.get(i).isVideo()) {
            return posts.get(i);
          }
        }
      }
    }
    return null;
  }

  /**
   * Passes the visible bounds as the fully visible bounds too, with a forward scroll, so partly
   * shown items count as complete.
   */
  public void checkIncompletelyMoments() {
    if (momentInterface != null) {
      if (layoutManager != null) {
        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

        momentInterface.checkForMoment(firstVisibleItem, lastVisibleItemPosition,
                firstVisibleItem, lastVisibleItemPosition, true);
      }
    }
  }

  private void checkForCurrentPositionChange() {
    if (appListViewCurrentPositionListenerInterface != null && layoutManager != null) {
      appListViewCurrentPositionListenerInterface.currentPositionChanged(layoutManager);
    }
  }

  /**
   * The listener is attached after the shared init, because the clear inside it detaches the
   * listener from lv.
   */
  public void init(AbsListView lv, LoadableListViewManagerInterface loadableListViewManagerInterface,
                   LoadableListViewInterface loadableListViewInterface) {
    if (lv == null) throw new NullPointerException();
    this.lv = lv;
    init(loadableListViewManagerInterface, loadableListViewInterface);

    lv.setOnScrollListener(absListViewOnScrollListener);
  }

  public void init(AppListView lv, LoadableListViewManagerInterface loadableListViewManagerInterface,
                   LoadableListViewInterface loadableListViewInterface) {
    if (lv == null) throw new NullPointerException();

    recyclerView = lv;
    // The view must expose a linear layout manager; a missing one throws.
    layoutManager = lv.getLinearLayoutManager();
    if (layoutManager == null) throw new NullPointerException();
    init(loadableListViewManagerInterface, loadableListViewInterface);

    lv.addOnScrollListener(onScrollListener);
  }

  /**
   * Swaps in a new view without reloading or clearing data; the old view loses the listener before
   * the new one gets it.
   */
  public void setList(AbsListView lv) {
    ViewHelper.assertUiThread();
    if (lv == null) throw new NullPointerException();

    if (this.lv != null) {
      this.lv.setOnScrollListener(null);
    }
    this.lv = lv;

    lv.setOnScrollListener(absListViewOnScrollListener);
    showActionBar();
  }

  public void setList(AppListView lv) {
    ViewHelper.assertUiThread();
    if (lv == null) throw new NullPointerException();

    if (this.onScrollListener != null && this.recyclerView != null) {
      this.recyclerView.removeOnScrollListener(onScrollListener);
    }

    this.recyclerView = lv;
    this.layoutManager = lv.getLinearLayoutManager();
    if (layoutManager == null) throw new NullPointerException();

    lv.addOnScrollListener(onScrollListener);
    showActionBar();
  }

  /**
   * Requires an added fragment and a free manager, which means not loading and not initialized, so
   * a second init needs clear() first and no request still in flight. clear() empties the list
   * through the view callback. The start offset comes from the callback, and -1 closes older
   * loading until setOldestMessageLoaded reopens it.
   */
  private void init(LoadableListViewManagerInterface loadableListViewManagerInterface,
                    LoadableListViewInterface loadableListViewInterface) {
    if (!fragment.isAdded() || !isFree()) throw new IllegalStateException();
    if ((loadableListViewManagerInterface == null ||
            loadableListViewInterface == null)) throw new NullPointerException();

    ctx = fragment.getBaseActivity();
    clear();

    isLoading = false;

    this.loadableListViewManagerInterface = loadableListViewManagerInterface;
    this.loadableListViewInterface = loadableListViewInterface;

    offsetToLoad = loadableListViewManagerInterface.getOffsetToLoad();
    if (offsetToLoad == -1) {
      isOldestMessageLoaded = true;
    }
    isInitialized = true;

    if (isLoadDataEnabled && isLoadDataAfterInit) {
      loadListFromServer();
    }
  }

  /**
   * RecyclerView path only: it reads counts from the layout manager, which must be set.
   */
  private void checkForStartLoading() {
    ViewHelper.assertUiThread();

    int visibleItemCount = layoutManager.getChildCount();
    int totalItemCount = layoutManager.getItemCount();
    int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

    checkForStartLoading(visibleItemCount, totalItemCount, firstVisibleItem);
  }

  private void checkForStartLoading(int visibleItemCount, int totalItemCount, int firstVisibleItem) {
    ViewHelper.assertUiThread();

    // With loading disabled, scrolling never starts a request.
    if (isLoadDataEnabled && totalItemCount - visibleItemCount <= (firstVisibleItem + MIN_SCROLL_CACHED_ITEMS_COUNT)) {
      loadListFromServer();
    }
  }

  /**
   * False from init until clear, and during any load.
   */
  public boolean isFree() {
    return !isLoading && !isInitialized;
  }

  public void loadListFromServer() {
    loadListFromServer(false);
  }

  public void loadFreshListFromServer(int count) {
    // The previous count is restored once the fresh request ends, or right away if none starts.
    if (!isLoading) {
      // Only saved when idle, so a running request keeps its page size.
      itemsCountToLoadTemp = itemsCountToLoad;
      itemsCountToLoad = count;
    }
    loadFreshListFromServer();
    if (!isLoading) {
      restoreItemsCountToLoad();
    }
  }

  private void restoreItemsCountToLoad() {
    // Only a positive saved value is restored; -1 means nothing was saved.
    if (itemsCountToLoadTemp > 0) {
      itemsCountToLoad = itemsCountToLoadTemp;
      itemsCountToLoadTemp = -1;
    }
  }

  /**
   * A fresh request goes out only when the callback's fresh offset is not -1. The refresh spinner
   * stops whenever no request ends up running.
   */
  public void loadFreshListFromServer() {
    if (!isLoading && isInitialized) {
      if (loadableListViewManagerInterface.getFreshOffsetToLoad() != -1) {
        loadListFromServer(true);
      }
      if (!isLoading) {
        stopRefreshLayout();
      }
    } else {
      stopRefreshLayout();
    }
  }

  /**
   * Lets callbacks reopen or close older-page loading and set the next offset.
   */
  public void setOldestMessageLoaded(boolean isOldestMessageLoaded, long offsetToLoad) {
    this.isOldestMessageLoaded = isOldestMessageLoaded;
    this.offsetToLoad = offsetToLoad;
  }

  public boolean isOldestMessageLoaded() {
    return isOldestMessageLoaded;
  }

  /**
   * Skipped while a request is running or before init; fresh requests ignore the end-of-list flag.
   */
  private void loadListFromServer(boolean isLoadFreshItems) {
    if (!isLoading && isInitialized) {
      if (!isOldestMessageLoaded || isLoadFreshItems) {
        isLoading = true;

        // Only posts the event; the fetch happens in loadDataForLoadableListFromServer.
        BaseActivity.getEventBus().post(new GetDataForLoadableListFromServerEvent(fragment, this, isLoadFreshItems));
      }
    }
  }

  /**
   * Runs on the calling thread and hands its result to the main thread through MainHandler. A
   * fresh load resets the error flag and prefers the fresh interface with a string offset. A null
   * string offset, or -2 from the long version, turns the call into an older-page load. The error
   * flag is passed to each fetch callback.
   */
  public void loadDataForLoadableListFromServer(boolean isLoadFreshItems) {
    BaseResponse<T> response = null;
    if (isLoadFreshItems) {
      isGotErrorFromServer = false;
      if (freshLoadableListViewManagerInterface != null) {
        String freshOffsetToLoad = freshLoadableListViewManagerInterface.getFreshStringOffsetToLoad();
        if (freshOffsetToLoad != null) {
          response = freshLoadableListViewManagerInterface.loadFreshDataForLoadableListFromServer(freshOffsetToLoad, itemsCountToLoad, isGotErrorFromServer);
        } else {
          isLoadFreshItems = false;
        }
      } else {
        long freshOffsetToLoad = loadableListViewManagerInterface.getFreshOffsetToLoad();
        if (freshOffsetToLoad != -2) {
          response = loadableListViewManagerInterface.loadFreshDataForLoadableListFromServer(freshOffsetToLoad, itemsCountToLoad, isGotErrorFromServer);
        } else {
          isLoadFreshItems = false;
        }
      }
    }

    if (!isLoadFreshItems) {
      offsetToLoad = loadableListViewManagerInterface.getOffsetToLoad();

      response = loadableListViewManagerInterface.loadDataForLoadableListFromServer(offsetToLoad, itemsCountToLoad, isGotErrorFromServer);
    }

    final BaseResponse<T> finalResponse = response;
    final boolean finalIsLoadFreshItems = isLoadFreshItems;
    (new MainHandler()).post(new Runnable() {
      @Override
      public void run() {
        handleServerData(finalResponse, finalIsLoadFreshItems);
      }
    });
  }

  /**
   * A response that arrives after clear() is dropped and the state is reset. Otherwise the
   * response counts as an error unless it succeeds and getList returns a non-null list.
   */
  private void handleServerData(BaseResponse<T> response, final boolean isLoadFreshItems) {
    ViewHelper.assertUiThread();

    if (!isInitialized) {
      restoreItemsCountToLoad();
      isLoading = false;
      stopRefreshLayout();
    } else {
      isGotErrorFromServer = true;
      List<T> list = null;
      if (response != null && response.isSuccess()) {
        list = loadableListViewManagerInterface.getList(response, isLoadFreshItems);
        if (list != null) {
          isGotErrorFromServer = response.isSuccess() ? false : true;
        }
      }

      if (!isGotErrorFromServer) {
        final List<T> listFinal = list;
        // On the UI thread, runOnUiThread runs the action at once, so addData completes inside
        // this call.
        ctx.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            addData(listFinal, isLoadFreshItems);
          }
        });
      } else {
        // On failure the list is left as is; the error flag stays set so a drag retries.
        restoreItemsCountToLoad();
        isLoading = false;
        stopRefreshLayout();
      }
    }
  }

  /**
   * Spinner updates always go through runOnUiThread, so this can be called from any thread.
   */
  private void stopRefreshLayout() {
    if (swipeRefreshLayout != null) {
      ctx.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          swipeRefreshLayout.setRefreshing(false);
        }
      });
    }
  }

  /**
   * Checks isInitialized again and drops the batch if clear() ran in between. Fresh items go to
   * the top and older items to the bottom.
   */
  private void addData(List<T> list, boolean isLoadFreshItems) {
    ViewHelper.assertUiThread();

    if (!isInitialized) {
      restoreItemsCountToLoad();
      isLoading = false;
      stopRefreshLayout();
    } else {
      if (list != null && list.size() > 0) {
        if (isLoadFreshItems) {
          loadableListViewInterface.addAllToTop(list);
          if (itemLoadableInterface != null) {
            itemLoadableInterface.addAllToTop(positionForItemLoadableInterface, list);
          }

          // A non-empty refresh ends older loading when the once-for-refresh mode is set.
          if (isLoadDataOnceForRefresh && list.size() > 0) {
            isOldestMessageLoaded = true;
          }
        } else {
          loadableListViewInterface.addAll(list);
          if (itemLoadableInterface != null) {
            itemLoadableInterface.addAll(positionForItemLoadableInterface, list);
          }

          // A short page marks the end. Example: page size 10 and 7 items returned sets the flag.
          isOldestMessageLoaded = list.size() < itemsCountToLoad ? true : false;
          if (isLoadDataOnce) {
            isOldestMessageLoaded = true;
          }
        }
      } else {
        // An empty older page marks the end; an empty refresh changes nothing.
        if (!isLoadFreshItems) {
          isOldestMessageLoaded = true;
        }
      }
      // Resets the page size first and restores any saved size last, so the saved one wins.
      // Example: sizes 10 and 20, loadFresh(50): 50 is used, then 20, then the saved 10 stays.
      if (itemsCountToLoad != itemsCountToLoadAfterFirstTimeLoading) {
        itemsCountToLoad = itemsCountToLoadAfterFirstTimeLoading;
      }

      if (itemsCountToLoadTemp > 0) {
        itemsCountToLoad = itemsCountToLoadTemp;
        itemsCountToLoadTemp = -1;
      }

      isLoading = false;
      stopRefreshLayout();
    }
  }

  /**
   * Detaches both listeners and shows the bar, but keeps data and init state.
   */
  public void clearPartially() {
    ViewHelper.assertUiThread();
    if (onScrollListener != null && recyclerView != null) {
      recyclerView.removeOnScrollListener(onScrollListener);
    }
    if (lv != null) {
      lv.setOnScrollListener(null);
    }
    showActionBar();
  }

  /**
   * Clearing isInitialized first makes any pending response get dropped; isLoading is left as is
   * until that response arrives.
   */
  public void clear() {
    ViewHelper.assertUiThread();

    isInitialized = false;
    if (loadableListViewInterface != null) {
      loadableListViewInterface.removeAll();
    }
    clearPartially();
    offsetToLoad = 0;
    isOldestMessageLoaded = false;
    isGotErrorFromServer = false;
  }

  /**
   * AbsListView reports only item indices, so this listener derives pixel movement from the first
   * child's top and height.
   */
  private class AbsListViewOnScrollListener implements AbsListView.OnScrollListener {
    private int scrollState;
    /**
     * -1 means no scroll has been reported yet.
     */
    private int firstVisibleItem = -1;
    private int oldFirstVisibleItemH = 0;
    private int oldFirstVisibleItem = 0;
    private int oldTopY = 0;

    void clear() {
      firstVisibleItem = -1;
      oldFirstVisibleItemH = 0;
      oldFirstVisibleItem = 0;
      oldTopY = 0;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
      this.scrollState = scrollState;

      checkActionBar(0, scrollState, firstVisibleItem, isHideFirstItem,
              isVisibleStartPositionOfActionBar(view, firstVisibleItem));
    }

    /**
     * The start is visible when the first item is index 0 and scrolled by no more than the bar
     * height; before any scroll it counts as visible.
     */
    private boolean isVisibleStartPositionOfActionBar(AbsListView view, int firstVisibleItem) {
      boolean isVisibleStart = true;
      if (firstVisibleItem >= 0) {
        final View topView = view.getChildAt(0);
        int top = topView == null ? 0 : topView.getTop();

        int actionBarHeight = ctx.getActionBarHeight();
        if (ctx.isTransparentActionBar()) {
          actionBarHeight += ctx.getStatusBarHeight();
        }
        isVisibleStart = (firstVisibleItem == 0 && (-top) <= actionBarHeight);
      }

      return isVisibleStart;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
      if (momentInterface != null) {
        // The visible range is passed as the fully visible range too.
        int lastVisibleItemPosition = (firstVisibleItem + visibleItemCount - 1);
        momentInterface.checkForMoment(firstVisibleItem, lastVisibleItemPosition,
                firstVisibleItem, lastVisibleItemPosition, true);
      }

      checkForStartLoading(visibleItemCount, totalItemCount, firstVisibleItem);

      if (firstVisibleItem >= 0) {
        final View topView = view.getChildAt(0);
        int top = topView == null ? 0 : topView.getTop();
        int topViewHeight = topView == null ? 0 : topView.getHeight();
        int dy;
        // Example, forward: old top -80, old height 100, new top -10 gives dy 30. Backward: new
        // item height 100, top -90, old top 0 gives dy -10. Each case assumes the first item
        // changed by at most one.
        if (oldFirstVisibleItem == firstVisibleItem) {
          dy = oldTopY - top;
        } else if (oldFirstVisibleItem < firstVisibleItem) {
          dy = oldFirstVisibleItemH + oldTopY - top;
        } else {
          dy = (-topViewHeight) - top + oldTopY;
        }

        try {
          checkActionBar(dy, scrollState, firstVisibleItem, isHideFirstItem,
                  isVisibleStartPositionOfActionBar(view, firstVisibleItem));
        } catch (Exception e) {
          Tracer.e(e);
          CrashlyticsHelper.e(e);
        }

        // Stored for the next delta.
        oldTopY = top;
        oldFirstVisibleItemH = topViewHeight;
        oldFirstVisibleItem = firstVisibleItem;
        this.firstVisibleItem = firstVisibleItem;
        if (checkVideoInterface != null) {
          checkVideos();
        }
      }
    }
  }
}
