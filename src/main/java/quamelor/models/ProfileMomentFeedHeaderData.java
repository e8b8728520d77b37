/*
 * Header row built from the same feed_header layout as FeedHeaderData, but it always fills the
 * recommendations container. createViewHolder applies the title font and passes the stored
 * feed-recommendations setting; fillData does nothing.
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

public class ProfileMomentFeedHeaderData extends RecycleViewHeaderData {
    private BaseActivity ctx;

    public ProfileMomentFeedHeaderData(BaseActivity ctx) {
        this.ctx = ctx;
    }


    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, Fragment fragment) {
        View container = LayoutInflater.from(ctx).inflate(R.layout.feed_header, parent, false);

        TextView t = (TextView) container.findViewById(R.id.titleTV);
        t.setTypeface(App.get().getMainActivityTitleFont());
        View recommendationsContainer = container.findViewById(R.id.recommendationsContainer);
        // Always runs here; only the stored setting varies, and the remaining flags are fixed.
        RecommendationsViewHelper.showRecommendations(recommendationsContainer, CommonStorage.isShowFeedRecommendations(), fragment, true, false, true);

        return new ViewHolder(container);
    }

    @Override
    public void fillData(RecyclerView.ViewHolder holder) {

    }

    /**
     * A plain holder; as a non-static inner class, it keeps a reference to the enclosing header
     * object.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View view) {
            super(view);
        }
    }
}
