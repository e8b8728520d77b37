/*
 * Shows a swipeable three-page introductory guide with a row of page-indicator dots under it.
 * setViews builds the page fragments once per fragment instance, builds a new pager adapter for
 * every view, and routes page changes to handlePageSelected. That method redraws the dots and
 * stores the page in pagePosition, so a recreated view opens on the same page. onDestroyView
 * detaches the adapter, and the action bar's next button closes the screen through the activity's
 * back handling.
 */
package quamelor.fragments;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import quamelor.Constants;
import quamelor.R;
import quamelor.adapters.ViewPagerFragmentAdapter;
import quamelor.managers.AnalyticHelper;
import quamelor.utils.helpers.Debuger;

public class GuideFragment extends BaseMainScreenFragment{

    private static final int PHOTO_PAGE_INDEX = 0;
    private static final int VIDEO_PAGE_INDEX = 1;
    private static final int LIBRARY_PAGE_INDEX = 2;
    private ViewPagerFragmentAdapter pagerAdapter = null;


    private ViewPager pager;
    private LinearLayout controlL;
    private GuideSwipeFragment guideSwipeFragment1 = null;
    private GuideSwipeFragment guideSwipeFragment2 = null;
    private GuideSwipeFragment guideSwipeFragment3 = null;
    /**
     * Current page index, kept on the fragment rather than the view, so it survives onDestroyView
     * and is reapplied in setViews.
     */
    private int pagePosition = 0;

    @Override
    public int getActionBarType() {
        return Constants.UI.ActionBarType.TRANSPARENT_ACTION_BAR_WITH_NEXT;
    }

    @Override
    public String getActivityTitle() {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticHelper.trackScreen("Экран гайда");
    }

    @Override
    public boolean isTopTabsNeeded() {
        return false;
    }

    @Override
    protected int getViewId() {
        return R.layout.fragment_guide_main;
    }

    @Override
    protected void setViews(View main) {

        pager = (ViewPager) main.findViewById(R.id.pager);
        controlL = (LinearLayout) main.findViewById(R.id.controlL);

        // The page fragments are created only when null, so a recreated view reuses the same
        // instances with their data already set.
        if(guideSwipeFragment1 == null) {
            guideSwipeFragment1 = new GuideSwipeFragment();
            guideSwipeFragment1.setData(R.drawable.guide_1, R.string.we_fundamentally_do_not_have_heap_of_filters_and_settings, R.string.capture_and_share_real_photos);
        }

        if(guideSwipeFragment2 == null) {
            guideSwipeFragment2 = new GuideSwipeFragment();
            guideSwipeFragment2.setData(R.drawable.guide_2, R.string.share_moments_of_your_life, R.string.photos_are_themselves_deleted);
        }

        if(guideSwipeFragment3 == null) {
            guideSwipeFragment3 = new GuideSwipeFragment();
            // A bottom text id of 0 makes GuideSwipeFragment leave that text view as the layout
            // defines it.
            guideSwipeFragment3.setData(R.drawable.guide_1, R.string.create_and_watch_tape_of_friends_in_past_24_hours_geotagged, 0);
        }
        // A new adapter is built for each view and backed by the child fragment manager, so the
        // pages are owned by this fragment.
        pagerAdapter = new ViewPagerFragmentAdapter(Debuger.wrap(getChildFragmentManager()));
        pagerAdapter.addFragment(guideSwipeFragment1, null);
        pagerAdapter.addFragment(guideSwipeFragment2, null);
        pagerAdapter.addFragment(guideSwipeFragment3, null);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                handlePageSelected(position);

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // The listener is attached before the adapter and start page are set. The indicator is
        // then drawn directly for pagePosition instead of waiting for a selection callback.
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(pagePosition);
        handlePageSelected(pagePosition);
    }

    /**
     * Rebuilds the indicator from scratch: with three pages and position 1 it inflates unselected,
     * selected and unselected dots. Tapping a dot moves the pager, whose onPageSelected calls back
     * here and redraws the row.
     */
    private void handlePageSelected(int position) {
        if(pagerAdapter != null && controlL != null && pager != null) {
            // Some times fragments and controlL be null, here should be handle it
            pagePosition = position;
            controlL.removeAllViews();

            for(int i = 0; i < pagerAdapter.getCount(); i++) {
                LayoutInflater inflater = LayoutInflater.from(getBaseActivity());
                View view = inflater.inflate(((position == i) ? R.layout.selected_tour_control_item : R.layout.tour_control_item), null, false);
                controlL.addView(view);
                final int iFinal = i;
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        pager.setCurrentItem(iFinal);
                    }
                });
            }
        }
    }

    @Override
    protected void setActions() {

    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the adapter and its field makes handlePageSelected do nothing until setViews
        // creates a new one.
        if(pager != null) {
            pager.setAdapter(null);
            pagerAdapter = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(null);
    }



    @Override
    public void onClickNextInActionBar() {
        // "Next" ends the guide by delegating to the activity's back handling.
        getBaseActivity().onBackPressed();
    }
}
