/*
 * Hosts two NotificationsFragment tabs in a ViewPager: friends at index 0 and the current user at
 * index 1. The activity attaches the tabs in setActions. Push data given through setData is used
 * once in setViews: its comment id, post and acting user go to the "you" tab, which opens them on
 * its own resume. onResume then selects the "you" page once after a delay, unless a profile is
 * about to be opened from the push.
 */
package quamelor.fragments;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;

import quamelor.Constants;
import quamelor.R;
import quamelor.adapters.ViewPagerFragmentAdapter;
import quamelor.managers.AnalyticHelper;
import quamelor.models.PushNotificationData;
import quamelor.models.apimodels.Post;
import quamelor.utils.MainHandler;
import quamelor.utils.helpers.Debuger;

public class NotificationsViewPagerFragment extends BaseMainScreenFragment {

    private static final int FRIENDS_PAGE_INDEX = 0;
    private static final int YOU_PAGE_INDEX = 1;
    private ViewPager pager;
    PushNotificationData pushNotificationData;
    /**
     * Both children are kept across view recreation, so their loaded lists survive; only the pager
     * adapter is rebuilt.
     */
    private NotificationsFragment friends, you;
    private ViewPagerFragmentAdapter pagerAdapter = null;
    /**
     * The initial page is the current user's tab.
     */
    private int startPagePosition = YOU_PAGE_INDEX;
    private boolean isSelectInitialPage = true;
    /**
     * Set when the push names an acting user. It makes the next onResume skip the initial page
     * selection once.
     */
    private boolean isUserToOpenNotNull = false;

    public void setData(PushNotificationData pushNotificationData) {
        this.pushNotificationData = pushNotificationData;
    }

    @Override
    protected void setViews(View view) {

        String commentIdToOpen = null;
        Post postToOpen = null;
        String userToOpen = null;

        if (pushNotificationData != null) {
            commentIdToOpen = pushNotificationData.getCommentId();
            postToOpen = pushNotificationData.getPost();
            userToOpen = pushNotificationData.getActingUserNick();
            if (!TextUtils.isEmpty(userToOpen))
                isUserToOpenNotNull = true;

            // Cleared, so a later view rebuild does not forward the same targets again.
            pushNotificationData = null;
        }

        pager = (ViewPager) view.findViewById(R.id.pager);

        // The friends tab never receives push targets.
        if (friends == null) {
            friends = new NotificationsFragment();
            friends.setData(Constants.Data.NotificationFragmentTypes.FRIEND_TYPE, null, null, null);
        }

        if (you == null) {
            you = new NotificationsFragment();
            you.setData(Constants.Data.NotificationFragmentTypes.CURRENT_USER_TYPE, commentIdToOpen, postToOpen, userToOpen);
        } else {
            you.setPostToOpen(commentIdToOpen, postToOpen);
            you.setUserToOpen(userToOpen);
        }

        // A new adapter is built on the child fragment manager each time the view is built,
        // because onDestroyView drops the old one.
        pagerAdapter = new ViewPagerFragmentAdapter(Debuger.wrap(getChildFragmentManager()));
        pagerAdapter.addFragment(friends, getString(R.string.friends));
        pagerAdapter.addFragment(you, getString(R.string.you));
        pager.setAdapter(pagerAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticHelper.trackScreen("Экран уведомлений");

        // Posted to the main handler, so the page choice runs after the current message finishes.
        new MainHandler().post(new Runnable() {
            @Override
            public void run() {

                // When a profile is opening, this resume only clears the flag. isSelectInitialPage
                // stays true, so the next resume selects the page.
                if (isUserToOpenNotNull)
                    isUserToOpenNotNull = false;
                else if (isSelectInitialPage && pager != null) {
                    pager.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pager.setCurrentItem(startPagePosition);
                        }
                    }, Constants.Data.SET_CURRENT_PAGE_VIEWPAGER_DELAY);

                    // Cleared right away, not when the delayed selection runs, so the selection is
                    // scheduled only once.
                    isSelectInitialPage = false;
                }
            }
        });
    }

    @Override
    public void scrollUp() {
        if (pager != null) {
            int item = pager.getCurrentItem();

            // Only the "you" tab scrolls; a scroll request on the friends page does nothing.
            if (item == YOU_PAGE_INDEX && you != null)
                you.scrollUp();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (pager != null) {
            // The pager loses its adapter with the view; setViews makes a new adapter for the next
            // view.
            pager.setAdapter(null);
            pagerAdapter = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(null);
    }

    @Override
    protected void setActions() {

        getBaseActivity().setTabsToViewPager(pager);
    }

    @Override
    protected int getViewId() {
        return R.layout.fragment_view_pager;
    }

    @Override
    public int getActionBarType() {

        return Constants.UI.ActionBarType.ACTION_BAR_WITH_CYAN_TOP_TABS;
    }

    @Override
    public String getActivityTitle() {

        if (!isAdded())             // fragment not attached yet
            return null;

        return getString(R.string.notifications);
    }

    @Override
    public boolean isTopTabsNeeded() {

        return true;
    }
}
