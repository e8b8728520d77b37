/*
 * Header row for a feed RecyclerView. createViewHolder inflates the feed_header layout, gives its
 * title the app's main title font and, when the constructor flag is set, fills the recommendations
 * container using the stored feed-recommendations setting. fillData does nothing, so the header
 * content is fixed once the holder exists.
 */
package quamelor.models;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import quamelor.App;
import quamelor.R;
import quamelor.activities.BaseActivity;
import quamelor.storage.CommonStorage;
import quamelor.views.RecommendationsViewHelper;

public class FeedHeaderData extends RecycleViewHeaderData {
    private BaseActivity ctx;
    /**
     * Fixed at construction; ProfileMomentFeedHeaderData builds the same header as if this were
     * always true.
     */
    private final boolean showRecommendations;

    public FeedHeaderData(BaseActivity ctx, boolean showRecommendations) {
        this.ctx = ctx;
        this.showRecommendations = showRecommendations;
    }


    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, Fragment fragment) {
        // Inflated with attachToRoot set to false, so that the RecyclerView adds the view itself.
        View container = LayoutInflater.from(ctx).inflate(R.layout.feed_header, parent, false);

        View root = container;
        TextView t = (TextView) root.findViewById(R.id.titleTV);
        t.setTypeface(App.get().getMainActivityTitleFont());

        // When the flag is false, the recommendations container is left as the layout defines it.
        if (showRecommendations) {
            View recommendationsContainer = root.findViewById(R.id.recommendationsContainer);
            RecommendationsViewHelper.showRecommendations(recommendationsContainer, CommonStorage.isShowFeedRecommendations(), fragment, true, false, true);
        }

        return new ViewHolder(container);
    }

    @Override
    public void fillData(RecyclerView.ViewHolder holder) {

    }

    /**
     * A plain holder; as a non-static inner class, each instance keeps a reference to its
     * FeedHeaderData.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View view) {
            super(view);
        }
    }
}
