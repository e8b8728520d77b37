/*
 * Displays one guide page: an image and two texts whose resource ids are stored by setData and
 * applied when setViews binds the layout. setData therefore has to run before the view is built.
 * An id of 0 leaves the matching view as the layout defines it.
 */
package quamelor.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import quamelor.R;
import quamelor.managers.AnalyticHelper;
import quamelor.utils.helpers.ViewHelper;

public class GuideSwipeFragment extends BaseFragment{

    private int imageId;
    private int topTextId;
    private int bottomTextId;

    public void setData(int imageId, int topTextId, int bottomTextId) {
        this.imageId = imageId;
        this.topTextId = topTextId;
        this.bottomTextId = bottomTextId;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each page records its own screen view when it resumes, separately from the host guide
        // screen.
        AnalyticHelper.trackScreen("Экран гайда(вкладка)");
    }

    @Override
    protected int getViewId() {
        return R.layout.fragment_guide_swipe;
    }

    @Override
    protected void setViews(View main) {

        ImageView guideIV = (ImageView) main.findViewById(R.id.guideIV);
        TextView topGuideTV = (TextView) main.findViewById(R.id.topGuideTV);
        TextView bottomGuideTV = (TextView) main.findViewById(R.id.bottomGuideTV);

        if (imageId != 0) {
            guideIV.setImageDrawable(ViewHelper.getDrawable(imageId));

        }
        if(topTextId != 0) {
            topGuideTV.setText(topTextId);
        }
        if(bottomTextId != 0) {
            bottomGuideTV.setText(bottomTextId);
        }

    }

    @Override
    protected void setActions() {

    }
}
