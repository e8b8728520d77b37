package quamelor.views;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The app's RecyclerView. It keeps its LinearLayoutManager at hand, shows an empty view while the
 * adapter holds no more than a given number of items (0 by default; a list with a header row uses
 * 1), and, as a parent of horizontal lists, leaves mostly horizontal drags to them.
 */
public class AppListView extends RecyclerView {

    private LinearLayoutManager linearLayoutManager;
    private View emptyView;
    private int maxAdapterItemCountForShowEmptyView = 0;
    private boolean isParent;
    private float downX;
    private float downY;

    private final AdapterDataObserver emptyViewObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    public AppListView(Context context) {
        super(context);
    }

    public AppListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setLayoutManager(LayoutManager layout) {
        linearLayoutManager = layout instanceof LinearLayoutManager ? (LinearLayoutManager) layout : null;
        super.setLayoutManager(layout);
    }

    public void setLinearLayoutManager(LinearLayoutManager layoutManager) {
        setLayoutManager(layoutManager);
    }

    public LinearLayoutManager getLinearLayoutManager() {
        return linearLayoutManager;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(emptyViewObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(emptyViewObserver);
        }
        updateEmptyView();
    }

    /**
     * The view to show instead of items while the adapter holds no more than
     * setMaxAdapterItemCountForShowEmptyView items. Its visibility follows the adapter from now on.
     */
    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyView();
    }

    public void setMaxAdapterItemCountForShowEmptyView(int maxAdapterItemCountForShowEmptyView) {
        this.maxAdapterItemCountForShowEmptyView = maxAdapterItemCountForShowEmptyView;
        updateEmptyView();
    }

    /**
     * A parent list holds horizontal lists in its rows: it does not take a drag that moves more
     * sideways than up or down, so the row's own list scrolls instead.
     */
    public void setParent(boolean isParent) {
        this.isParent = isParent;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (isParent) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = e.getX();
                    downY = e.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (Math.abs(e.getX() - downX) > Math.abs(e.getY() - downY)) {
                        return false;
                    }
                    break;
            }
        }
        return super.onInterceptTouchEvent(e);
    }

    /**
     * With no adapter nothing is decided yet, so the empty view keeps its visibility.
     */
    private void updateEmptyView() {
        Adapter adapter = getAdapter();
        if (emptyView != null && adapter != null) {
            boolean isEmpty = adapter.getItemCount() <= maxAdapterItemCountForShowEmptyView;
            emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        }
    }
}
