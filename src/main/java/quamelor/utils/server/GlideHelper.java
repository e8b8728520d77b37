package quamelor.utils.server;

import android.widget.AbsListView;

import com.bumptech.glide.Glide;

/**
 * Glide helpers for lists.
 */
public class GlideHelper {

    /**
     * A scroll listener for list and grid views that pauses Glide's image requests of the view's
     * context while the user drags or flings, and resumes them when scrolling stops.
     */
    public static AbsListView.OnScrollListener getPauseOnScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    Glide.with(view.getContext()).resumeRequests();
                } else {
                    Glide.with(view.getContext()).pauseRequests();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }
}
