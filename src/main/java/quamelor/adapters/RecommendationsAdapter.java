package quamelor.adapters;

import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import quamelor.R;
import quamelor.activities.BaseActivity;
import quamelor.views.RecommendationsViewHelper;

public class RecommendationsAdapter extends Base3ColumnsGridWithHeaderAdapter {

    /**
     * Static, so the header view and its helper are shared by every instance of this adapter.
     */
    private static RecommendationsViewHelper starsHelper;

    private static ViewGroup sParent;
    private static View rootView;
    private final Fragment fragment;

    public RecommendationsAdapter(final BaseActivity ctx, final Fragment fragment) {
        super(ctx);
        this.fragment = fragment;
    }

    @Override
    protected HeaderViewHolder onCreateHeaderViewHolder(final ViewGroup parent) {
        // The header is inflated on the first call and again for a new activity (the old one holds
        // the destroyed screen). Later calls move the same view to the new parent.
        if (rootView == null || rootView.getContext() != fragment.getContext()) {
            sParent = parent;
            rootView = LayoutInflater.from(fragment.getContext()).inflate(R.layout.feed_header, parent, false);
            rootView.findViewById(R.id.barPanel).setVisibility(View.GONE);

            final View container = rootView.findViewById(R.id.recommendationsContainer);

            starsHelper = RecommendationsViewHelper.showRecommendations(container, true, fragment, false, true, false);
        } else {
            // The header view is shared; detach it from its previous parent before reuse
            sParent.removeView(rootView);
            sParent = parent;
        }

        return new HeaderViewHolder(rootView);
    }

    /**
     * Null until the first header view has been created.
     */
    @Nullable
    public RecommendationsViewHelper getStarsHelper() {
        return starsHelper;
    }
}
