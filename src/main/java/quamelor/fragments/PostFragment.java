/*
 * Posting screen with a publication tab and a moment tab in a ViewPager, both built from this
 * fragment's arguments. onViewCreated pads the app bar for the status bar, sets the toolbar,
 * creates the tabs, links the TabLayout to the pager and pauses the moment tab when the first tab
 * is clicked. initTabs then selects the tab named by "TAB_FOR_OPEN", which defaults to 1, and sets
 * the tab colors.
 */
package quamelor.fragments;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import quamelor.R;
import quamelor.adapters.SectionsPagerAdapter;
import quamelor.managers.AnalyticHelper;
import quamelor.utils.helpers.Debuger;
import quamelor.utils.helpers.Dumper;
import quamelor.utils.helpers.Tracer;
import quamelor.utils.helpers.ViewHelper;
import quamelor.views.TabLayoutListener;

public class PostFragment extends Fragment {

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager viewPager;
    private TabLayout tabLayout;

    /**
     * The cover path is stored under "IMAGE_PATH" for the tabs, which receive these arguments.
     */
    public static Fragment newInstance(String cover) {
        PostFragment fragment = new PostFragment();

        Bundle bundle = new Bundle();
        bundle.putString("IMAGE_PATH", cover);

        fragment.setArguments(bundle);

        return fragment;
    }

    public static Fragment newInstance(Bundle data) {

        PostFragment fragment = new PostFragment();

        // A null bundle leaves the fragment without arguments; a non-null one is copied.
        if (data != null)
            fragment.setArguments(new Bundle(data));

        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticHelper.trackScreen("Экран постинга");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logs the received arguments on creation.
        Tracer.print(Dumper.dump(getArguments()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_moments, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewHelper.addStatusBarPadding(view.findViewById(R.id.appBarLayout));

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);

        ViewHelper.setToolbar(getActivity(), toolbar);

        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        tabLayout = (TabLayout) view.findViewById(R.id.tabLayout);


        // Both tabs are built from the same arguments bundle.
        Fragment tab1 = PostPublicationTabFragment.newInstance(getArguments());
        // Kept as PostMomentFragment so the tab listener can call pause on it.
        PostMomentFragment tab2 = (PostMomentFragment) PostMomentFragment.newInstance(getArguments());

        mSectionsPagerAdapter = new SectionsPagerAdapter(Debuger.wrap(getChildFragmentManager()));
        mSectionsPagerAdapter.addFragment(tab1, getString(R.string.feed_tab_name));
        mSectionsPagerAdapter.addFragment(tab2, getString(R.string.moments_tab_name));

        viewPager.setAdapter(mSectionsPagerAdapter);
        // A limit of 2 covers both pages, so neither tab is destroyed while the other is shown.
        viewPager.setOffscreenPageLimit(2);

        tabLayout.setupWithViewPager(viewPager);

        tabLayout.addOnTabSelectedListener(new TabLayoutListener() {
            @Override
            public void onTabClicked(TabLayout.Tab tab) {
                int position = tab.getPosition();
                // Only a click on the first tab is handled; it pauses the moment tab. A click on
                // the second tab does nothing.
                switch (position){
                    case 0:
                        tab2.pause();
                        break;
                }

            }
        });

        initTabs(tabLayout);

    }
    private void initTabs(TabLayout tabLayout) {
        // With no "TAB_FOR_OPEN" key, the default of 1 opens the moments tab; passing 0 opens the
        // feed tab.
        int selectedTabNumber = getArguments().getInt("TAB_FOR_OPEN",1);
        // Only 0 and 1 name existing tabs here.
        tabLayout.getTabAt(selectedTabNumber).select();

        Context context = getContext();

        int transparentColor = ContextCompat.getColor(context, R.color.transparent_color);
        int whiteColor = ContextCompat.getColor(context, R.color.white_color);

        int appColor = ContextCompat.getColor(context, R.color.app_cyan_color);
        int textColor = ContextCompat.getColor(context, R.color.white_color);

        int appColorTwo = ContextCompat.getColor(context, R.color.black_color);
        int textColorTwo = ContextCompat.getColor(context, R.color.white_color);

        tabLayout.setBackgroundColor(transparentColor);


        // set tab indicator color
        tabLayout.setSelectedTabIndicatorColor(whiteColor);

        // set tab color

        ColorStateList colorStateList = ContextCompat.getColorStateList(context,R.color.tab_feed);
        // Each tab gets its own color state list: tab_feed for position 0 and tab_moment for
        // position 1.
        updateColor(tabLayout,0,colorStateList);

        ColorStateList colorStateList1 = ContextCompat.getColorStateList(context,R.color.tab_moment);
        updateColor(tabLayout,1,colorStateList1);

    }

    /**
     * The tab views sit inside the LinearLayout that is the TabLayout's first child, and
     * tabPosition indexes into it.
     */
    public static void updateColor(TabLayout tabLayout, int tabPosition, final ColorStateList color) {
        LinearLayout linearLayout = (LinearLayout) tabLayout.getChildAt(0);
        View tabView = linearLayout.getChildAt(tabPosition);
    }

}
