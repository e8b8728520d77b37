/*
 * Builds the shared screen frame for the app's activities. The current BaseMainScreenFragment
 * reports an action bar type, and from it this class sets up the toolbar, top tabs, bottom tabs
 * and the size of the main fragment container, redoing that layout whenever the visible window
 * height changes. Fragments go into R.id.container through openFragment, which must run on the UI
 * thread, and the many open* helpers either build a fragment for it or an intent for
 * startNextActivity. Event bus handlers make server calls for likes, follows, comments, complaints
 * and deletions, and post UI events back; most first check that the event belongs to this activity
 * or that this activity is the current one. onCreate registers the bus and the SMS manager,
 * onDestroy releases them, and onResume/onPause start and stop location listening.
 */
package quamelor.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.vk.sdk.VKSdk;

import de.greenrobot.event.SubscriberExceptionEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import quamelor.App;
import quamelor.Constants;
import quamelor.R;
import quamelor.adapters.SearchAdapter;
import quamelor.events.Bus;
import quamelor.events.innerdata.ComplaintEvent;
import quamelor.events.innerdata.DeletionPostEvent;
import quamelor.events.innerdata.ExitEvent;
import quamelor.events.innerdata.OpenFollowersForSendPostEvent;
import quamelor.events.innerdata.SavePhotoEvent;
import quamelor.events.innerdata.SaveVideoOrPhotoEvent;
import quamelor.events.innerdata.SendSmsInvitationsEvent;
import quamelor.events.innerdata.ShowMessageEvent;
import quamelor.events.serverdata.AddPostCommentEvent;
import quamelor.events.serverdata.DeleteAccountEvent;
import quamelor.events.serverdata.FollowEvent;
import quamelor.events.serverdata.LikeEvent;
import quamelor.events.ui.DialogUIEvent;
import quamelor.events.ui.MainContainerResizedEvent;
import quamelor.events.ui.UpdateDeletionPostUIEvent;
import quamelor.events.ui.UpdateFollowUIEvent;
import quamelor.events.ui.UpdatePostCommentsUIEvent;
import quamelor.events.ui.UpdatePostLikesUIEvent;
import quamelor.fragments.BandListFragment;
import quamelor.fragments.BaseMainScreenFragment;
import quamelor.fragments.ChangePasswordFragment;
import quamelor.fragments.CropFragment;
import quamelor.fragments.EditProfileFragment;
import quamelor.fragments.FakeFragment;
import quamelor.fragments.FeedFragment;
import quamelor.fragments.LikedFragment;
import quamelor.fragments.MomentsFragment;
import quamelor.fragments.NotificationsViewPagerFragment;
import quamelor.fragments.PhotoViewFragment;
import quamelor.fragments.PostsForTagFragment;
import quamelor.fragments.ProfileFragment;
import quamelor.fragments.RecommendationContactsFragment;
import quamelor.fragments.UsersAndTagsSearchFragment;
import quamelor.interfaces.PostPhotoInterface;
import quamelor.managers.AppLocationListener;
import quamelor.managers.AppNetworkManager;
import quamelor.managers.AppSMSManager;
import quamelor.managers.SharedPreferencesManager;
import quamelor.models.PushNotificationData;
import quamelor.models.RecommendationContact;
import quamelor.models.apimodels.BaseServerUser;
import quamelor.models.apimodels.Peer;
import quamelor.models.apimodels.Post;
import quamelor.models.apimodels.PostComment;
import quamelor.models.apimodels.Room;
import quamelor.models.apimodels.Tuple;
import quamelor.models.request.feed.BandProfilePhotoFeedRequest;
import quamelor.models.request.feed.FilterMode;
import quamelor.models.request.feed.ProfilePhotoFeedRequest;
import quamelor.services.ChatService;
import quamelor.storage.CommonStorage;
import quamelor.utils.AppTextUtils;
import quamelor.utils.GraphicsUtils;
import quamelor.utils.MainHandler;
import quamelor.utils.Utils;
import quamelor.utils.helpers.AlertHelper;
import quamelor.utils.helpers.CrashlyticsHelper;
import quamelor.utils.helpers.Debuger;
import quamelor.utils.helpers.Dumper;
import quamelor.utils.helpers.HandlerThreadHelper;
import quamelor.utils.helpers.Json;
import quamelor.utils.helpers.KeyboardHelper;
import quamelor.utils.helpers.Log;
import quamelor.utils.helpers.PermissionHelper;
import quamelor.utils.helpers.ServerHelper;
import quamelor.utils.helpers.Tracer;
import quamelor.utils.helpers.ViewHelper;
import quamelor.utils.helpers.file.FileHelper;
import quamelor.utils.helpers.tasks.TaskManager;
import quamelor.utils.server.ResponseWrapper;

public abstract class BaseActivity extends DialogActivity {
    /**
     * Static, so every BaseActivity instance shares it. The onEventAsync handlers call its methods
     * directly and read their results synchronously on the bus's background thread.
     */
    private final static AppNetworkManager appNetworkManager = new AppNetworkManager();
    private static final int PERMISSIONS_REQUEST = 1;

    /**
     * Holds the fragment last passed to openFragment. openFragment reads it back through
     * getCurrentFragment to decide what to hide and what to save as a tab root.
     */
    protected Fragment mCurrentFragmentInstance;
    private AppSMSManager appSMSManager;
    /**
     * True between onResume and onPause. listenLocation does nothing while it is false.
     */
    private boolean isResumed = false;
    /**
     * Guard for startNextActivity that allows one activity launch per resume. It is cleared in
     * onCreate and in onResume.
     */
    private boolean isNextWindowStarting;
    private AppLocationListener locationListener;
    /**
     * Holds the last measured gap between the display height and the bottom of the visible frame.
     * It starts at -1 in onCreate so that the first measured gap normally differs and triggers a
     * layout.
     */
    private int keyboardH;
    KeyboardHelper mKeyboardHelper;
    private View decorView;
    /**
     * Counts taps on a double-tap target. One counter is shared by every view wired in
     * setLikesAndViewsButtons on this activity, and it is reset to 0 once a tap sequence is
     * resolved.
     */
    private int doubleClickForLikeCounter = 0;
    /**
     * Menu saved in onCreateOptionsMenu so that showOrHideMenuItem can change item visibility
     * later. It is null until the menu has been created.
     */
    private Menu optionsMenuContainer;
    /**
     * Used only for the delayed back navigation from the profile editing screens.
     */
    private Handler handler = new Handler();
    /**
     * Static, so the camera output target set in getPhotoFromCameraOrGallery is still known when
     * onActivityResult runs, even in another instance. onActivityResult rebuilds it from the cache
     * directory when it is null.
     */
    private static Uri outputFileUri;
    /**
     * One background thread shared by all activities for profile lookups by name. Both
     * openFragment and openUserProfile(String) clear its queue and interrupt it, so an earlier
     * lookup cannot open a profile afterwards.
     */
    private static HandlerThreadHelper openProfileThread = new HandlerThreadHelper();


    public boolean isNextWindowStarting() {
        return isNextWindowStarting;
    }

    public static AppNetworkManager getAppNetworkManager() {
        return appNetworkManager;
    }

    /* Events */

    public void onEventMainThread(DialogUIEvent event) {
        showOrHideDialog(event);
    }

    /**
     * Every registered activity receives the event, so only the activity named in it shows the
     * toast.
     */
    public void onEventMainThread(ShowMessageEvent event) {
        if (event.getBaseActivity() == this) {
            AlertHelper.toast(event.getText());
        }
    }

    /**
     * Runs on a background thread, following the onEventAsync naming, so the complaint request
     * does not hold the UI thread. Events owned by other activities are ignored because every
     * registered activity receives them.
     */
    public void onEventAsync(ComplaintEvent event) {
        if (event.getBaseActivity() != this) {
            return;
        }

        // Only success is reported. A failed request shows nothing here.
        boolean isOk = getAppNetworkManager().complaintOnUser(event.getCommentId(), event.getText());
        if (isOk) {
            AlertHelper.toast(R.string.your_complaint_is_sent);
        }
    }

    public void onEventAsync(DeletionPostEvent event) {
        if (event.getBaseActivity() != this) {
            return;
        }

        // On success, UpdateDeletionPostUIEvent tells the screens showing this post to drop it.
        boolean isOk = getAppNetworkManager().deletePost(event.getPostId());
        if (isOk) {
            getEventBus().post(new UpdateDeletionPostUIEvent(event.getPostId()));
        }
    }

    public void onEventAsync(DeleteAccountEvent event) {
        if (event.getBaseActivity() != this) {
            return;
        }

        // The loading dialog is shown around the blocking call and hidden whether or not the
        // deletion worked.
        showOrHideDialog(new DialogUIEvent("LOADING_DIALOG", true));
        boolean isOk = getAppNetworkManager().deleteAccount(event.getPassword());
        showOrHideDialog(new DialogUIEvent("LOADING_DIALOG", false));

        if (isOk) {
            // Posting ExitEvent with this activity as its owner runs the logout path in
            // onEventMainThread(ExitEvent). That path also finishes every other registered
            // activity except LoginActivity.
            getEventBus().post(new ExitEvent(this));
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewHelper.setTransparentStatusBar(this);

        // Order matters here. The layout must be set before the toolbar and rootContainerRL are
        // looked up, and decorView must be assigned before initActionBar, because layoutMainScreen
        // skips its work while decorView is null.
        setContentView(R.layout.activity_main);

        getEventBus().register(this);

        // Cleared on creation so a new instance can start the next activity.
        isNextWindowStarting = false;

        appSMSManager = new AppSMSManager(this);
        // Registered here and unregistered in onDestroy. The SendSmsInvitationsEvent handler
        // matches events on this exact instance.
        appSMSManager.register();

        locationListener = new AppLocationListener();

        // -1 makes the first measured gap, which is normally zero or positive, differ from the
        // stored value, so the first layout pass lays out the screen.
        keyboardH = -1;
        decorView = getWindow().getDecorView();
        mKeyboardHelper = new KeyboardHelper(this);
        setKeyboardListener();

        // Called last because it ends in layoutMainScreen, which needs decorView and the views
        // from setContentView.
        initActionBar();
    }

    /**
     * Makes the layout's toolbar the support action bar when the layout has one. setActionBar does
     * nothing if getSupportActionBar still returns null.
     */
    private void initActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        setActionBar();
    }

    /**
     * Looks up the platform dimension status_bar_height. getIdentifier returns 0 when the resource
     * is missing, and the method then returns 0.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Adds the status bar, the action bar and the top tabs height; for example 24 + 56 + 48 px
     * gives 168 px.
     */
    public int getStatusBarAndActionBarAndTopTabsHeight() {
        int h = getStatusBarHeight() + getActionBarHeight() +
                getResources().getDimensionPixelSize(R.dimen.tabs_top_height);
        return h;
    }

    /**
     * Converts the theme's actionBarSize attribute to pixels using the current display metrics.
     * Returns 0 when the theme does not resolve the attribute.
     */
    public int getActionBarHeight() {
        int actionBarHeight = 0;

        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        return actionBarHeight;
    }

    /**
     * Installed only on API 19 and above. On older versions layoutMainScreen runs only through
     * setActionBar.
     */
    private void setKeyboardListener() {
        if (decorView != null && Build.VERSION.SDK_INT >= 19) {
            ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

                // Runs on every layout pass of rootContainerRL but re-lays out the screen only
                // when the covered bottom height changes. This keeps the layout requests made by
                // layoutMainScreen from looping.
                public void onGlobalLayout() {
                    final Rect r = new Rect();
                    decorView.getWindowVisibleDisplayFrame(r);
                    final int height = decorView.getContext().getResources().getDisplayMetrics().heightPixels;
                    // diff is how much of the bottom of the display lies outside the visible
                    // frame. For example, with a 1920 px display and a frame ending at 1100 px,
                    // diff is 820, as when the soft keyboard covers the bottom; with the frame
                    // ending at 1920 it is 0.
                    int diff = height - r.bottom;

                    if (diff != keyboardH) {
                        keyboardH = diff;
                        layoutMainScreen();

                        // The resize event is posted through the main handler, so subscribers get
                        // it after the current layout pass. Its flag is true whenever something
                        // covers the bottom of the display.
                        new MainHandler().post(new Runnable() {
                            public void run() {
                                getEventBus().post(new MainContainerResizedEvent(height > r.bottom));
                            }

                        });
                    }
                }
            };

            View rootContainerRL = findViewById(R.id.rootContainerRL);
            rootContainerRL.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        }
    }

    /**
     * Works out the container's height and top margin and the status bar background height from
     * the visible frame and the action bar type, then applies them. Example: an opaque bar on a
     * 1920 px screen with nothing covering it, a 24 px status bar and a 56 px action bar gives
     * containerH = 1920 - 24 - 56 = 1840 and a top margin of 80. Visible top tabs take their
     * height off containerH and add it to the margin; visible bottom tabs only take their height
     * off containerH.
     */
    private void layoutMainScreen() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && decorView != null) {
            int containerTopPadding = 0;
            boolean isAdjustResizeWindowMode = true;

            // The fragment reports whether its content should follow the visible frame or keep the
            // full screen height. Without a fragment, resize mode is assumed.
            BaseMainScreenFragment f = (BaseMainScreenFragment) getApp().getCurrentBaseMainScreenFragment();
            if (f != null) {
                isAdjustResizeWindowMode = f.isAdjustResizeWindowMode();
            }


            int containerH;
            View bottomTabsRL;
            if (isAdjustResizeWindowMode) {
                final Rect r = new Rect();
                decorView.getWindowVisibleDisplayFrame(r);
                // In resize mode the container may reach only the bottom of the visible frame, so
                // anything covering the bottom shrinks it.
                containerH = r.bottom;

                bottomTabsRL = findViewById(R.id.bottomTabsRL);
                if (bottomTabsRL != null && isBottomTabsNeeded()) {
                    // Bottom tabs are hidden while the visible frame is shorter than the screen
                    // and shown again once it is full height. This applies only when the subclass
                    // wants bottom tabs at all.
                    if (containerH < (getScreenHeight())) {
                        bottomTabsRL.setVisibility(View.GONE);
                    } else {
                        bottomTabsRL.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // Otherwise the full display height is used, whatever covers the bottom.
                containerH = (getScreenHeight());
            }


            int actionBarType = getActionBarType();
            int statusBarBgH = 0;

            // NO_ACTION_BAR and NO_ACTION_BAR_WITH_TRANSPARENT_STATUS_BAR_WIHT_TOP_TABS reserve only
            // the status bar. NO_ACTION_BAR_WITH_TRANSPARENT_STATUS_BAR reserves nothing. Opaque
            // bars reserve the status bar plus the action bar, unless the fragment hides the bar on
            // scroll. Among transparent types only
            // TRANSPARENT_ACTION_BAR_WITH_EXIT_AND_STATUS_BAR_AND_SOUND and
            // TRANSPARENT_ACTION_BAR_WITH_EXIT_AND_OVERFLOW_MENU reserve the status bar; the rest
            // draw content under both bars.
            if (actionBarType == Constants.UI.ActionBarType.NO_ACTION_BAR ||
                    actionBarType == Constants.UI.ActionBarType.NO_ACTION_BAR_WITH_TRANSPARENT_STATUS_BAR_WIHT_TOP_TABS) {

                statusBarBgH = getStatusBarHeight();
                containerH -= getStatusBarHeight();
                containerTopPadding += getStatusBarHeight();

            } else if (actionBarType == Constants.UI.ActionBarType.NO_ACTION_BAR_WITH_TRANSPARENT_STATUS_BAR) {
                // do nothing

            } else if (!isTransparentActionBar()) {
                statusBarBgH = getStatusBarHeight();
                containerH -= getStatusBarHeight();
                containerTopPadding += getStatusBarHeight();

                // Fragments that hide the action bar on scroll let their content run under the
                // bar, so its height is neither subtracted nor added to the margin.
                if (f == null || !f.isHideActionBarOnScroll()) {
                    containerH -= getActionBarHeight();
                    containerTopPadding += getActionBarHeight();
                }

            } else if (actionBarType == Constants.UI.ActionBarType.TRANSPARENT_ACTION_BAR_WITH_EXIT_AND_STATUS_BAR_AND_SOUND ||
                    actionBarType == Constants.UI.ActionBarType.TRANSPARENT_ACTION_BAR_WITH_EXIT_AND_OVERFLOW_MENU) {
                statusBarBgH = getStatusBarHeight();
                containerH -= getStatusBarHeight();
                containerTopPadding += getStatusBarHeight();
            }


            // Top tabs take space unless the type is TRANSLUCENT_ACTION_BAR_WITH_EXIT, which draws
            // under them.
            TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
            if (tabLayout != null && tabLayout.getVisibility() == View.VISIBLE) {
                if (actionBarType != Constants.UI.ActionBarType.TRANSLUCENT_ACTION_BAR_WITH_EXIT) {
                    containerH -= getResources().getDimensionPixelSize(R.dimen.tabs_top_height);
                    containerTopPadding += getResources().getDimensionPixelSize(R.dimen.tabs_top_height);
                }
            }

            // Visibility is read again because the resize branch above may have just changed it.
            bottomTabsRL = findViewById(R.id.bottomTabsRL);
            if (bottomTabsRL != null && bottomTabsRL.getVisibility() == View.VISIBLE) {
                // Bottom tabs only shorten the container. The top margin stays the same.
                containerH -= getResources().getDimensionPixelSize(R.dimen.tabs_bottom_height);
            }


            final FrameLayout container = (FrameLayout) findViewById(R.id.container);
            // The margin goes on the same params object whose height is set below. The cast to
            // LinearLayout.LayoutParams there needs the container's parent to be a LinearLayout.
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
            p.setMargins(0, containerTopPadding, 0, 0);


            // Types that draw content under the status bar get a status bar background of height
            // 0.
            FrameLayout statusBarBgFL = (FrameLayout) findViewById(R.id.statusBarBgFL);
            RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) statusBarBgFL.getLayoutParams();
            params1.height = statusBarBgH;
            statusBarBgFL.setLayoutParams(params1);
            statusBarBgFL.requestLayout();


            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) container.getLayoutParams();
            params.height = containerH;
            container.setLayoutParams(params);
            container.requestLayout();
            // One-shot listener: after the container's next layout it asks containerLL to lay out
            // again so the parent picks up the new height, then removes itself. Versions below API
            // 16 use the older method name.
            container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    LinearLayout containerLL = (LinearLayout) findViewById(R.id.containerLL);
                    containerLL.requestLayout();
                    if (Build.VERSION.SDK_INT < 16) {
                        container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }

    }

    /**
     * These are the types whose bar gets a transparent background in setActionBar.
     * layoutMainScreen does not reserve the action bar height for them.
     */
    public boolean isTransparentActionBar() {
        int actionBarType = getActionBarType();
        return actionBarType == Constants.UI.ActionBarType.TRANSPARENT_ACTION_BAR_WITH_EXIT_AND_STATUS_BAR_AND_SOUND ||
                actionBarType == Constants.UI.ActionBarType.TRANSPARENT_ACTION_BAR ||
                actionBarType == Constants.UI.ActionBarType.TRANSPARENT_ACTION_BAR_WITH_EXIT ||
                actionBarType == Constants.UI.ActionBarType.TRANSPARENT_ACTION_BAR_WITH_CYAN_EXIT ||
                actionBarType == Constants.UI.ActionBarType.TRANSPARENT_ACTION_BAR_WITH_EXIT_AND_CHECK_MARK ||
                actionBarType == Constants.UI.ActionBarType.TRANSPARENT_ACTION_BAR_WITH_EXIT_AND_SAVE ||
                actionBarType == Constants.UI.ActionBarType.TRANSPARENT_ACTION_BAR_WITH_EXIT_AND_DONE ||
                actionBarType == Constants.UI.ActionBarType.TRANSPARENT_ACTION_BAR_WITH_EXIT_AND_OVERFLOW_MENU ||
                actionBarType == Constants.UI.ActionBarType.TRANSPARENT_ACTION_BAR_WITH_NEXT ||
                actionBarType == Constants.UI.ActionBarType.TRANSLUCENT_ACTION_BAR_WITH_EXIT;
    }

    /**
     * Applies the current fragment's action bar type to the toolbar background, the home arrow,
     * the custom views, the top tabs and the bottom tabs, then recomputes the layout. When the
     * type is one of the NO_ACTION_BAR types, the bar is hidden and none of the toolbar styling
     * runs.
     */
    public void setActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            final int actionBarType = getActionBarType();
            // Clears any offset that a previous screen set through setOffsetInActionBar.
            setOffsetInActionBar(0);

            if (actionBarType == Constants.UI.ActionBarType.NO_ACTION_BAR ||
                    actionBarType == Constants.UI.ActionBarType.NO_ACTION_BAR_WITH_TRANSPARENT_STATUS_BAR ||
                    actionBarType == Constants.UI.ActionBarType.NO_ACTION_BAR_WITH_TRANSPARENT_STATUS_BAR_WIHT_TOP_TABS) { // status bar Height adds with top margin for tabs
                actionBar.hide();
            } else {
                // The toolbar gets a top margin equal to the status bar height, so it starts below
                // the status bar area.
                int toolbarTopPadding = getStatusBarHeight();
                ColorDrawable colorDrawable;
                if (isTransparentActionBar()) {
                    colorDrawable = new ColorDrawable(ContextCompat.getColor(this, R.color.transparent_color));
                    actionBar.setBackgroundDrawable(colorDrawable);

                } else {
                    if (actionBarType == Constants.UI.ActionBarType.GREY_ACTION_BAR_WITH_EXIT_AND_NEXT ||
                            actionBarType == Constants.UI.ActionBarType.GREY_ACTION_BAR_WITH_EXIT) {
                        colorDrawable = new ColorDrawable(ContextCompat.getColor(this, R.color.light_grey_color));
                    } else {
                        colorDrawable = new ColorDrawable(ContextCompat.getColor(this, R.color.app_cyan_color));
                    }
                    actionBar.setBackgroundDrawable(colorDrawable);
                }

                if (toolbar.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
                    p.setMargins(0, toolbarTopPadding, 0, 0);
                    toolbar.requestLayout();
                }

                // The custom view and the home arrow are switched off first so that settings from
                // the previous type do not carry over. Only the cases below turn them back on.
                actionBar.setDisplayShowCustomEnabled(false);

                actionBar.setDisplayHomeAsUpEnabled(false);
                // The first group of types uses the white arrow drawable and the second group the
                // plain one. Types not listed here show no home arrow.
                switch (actionBarType) {
                    case Constants.UI.ActionBarType.TRANSPARENT_ACTION_BAR_WITH_EXIT_AND_STATUS_BAR_AND_SOUND:
                    case Constants.UI.ActionBarType.ACTION_BAR_WITH_EXIT:
                    case Constants.UI.ActionBarType.TRANSPARENT_ACTION_BAR_WITH_EXIT:
                    case Constants.UI.ActionBarType.TRANSPARENT_ACTION_BAR_WITH_EXIT_AND_CHECK_MARK:
                    case Constants.UI.ActionBarType.CYAN_ACTION_BAR_WITH_EXIT:
                    case Constants.UI.ActionBarType.ACTIVE_SEARCH_ACTION_BAR:
                    case Constants.UI.ActionBarType.SEARCH_ACTION_BAR_WITH_EXIT:
                    case Constants.UI.ActionBarType.ACTION_BAR_WITH_EXIT_AND_CYAN_TOP_TABS:
                    case Constants.UI.ActionBarType.ACTION_BAR_WITH_CYAN_TOP_TABS:
                    case Constants.UI.ActionBarType.ACTION_BAR_WITH_EXIT_AND_NEW_ROOM:
                    case Constants.UI.ActionBarType.TRANSLUCENT_ACTION_BAR_WITH_EXIT:
                    case Constants.UI.ActionBarType.ACTION_BAR_WITH_EXIT_AND_INVITE_TO_BAND: {
                        actionBar.setDisplayHomeAsUpEnabled(true);
                        actionBar.setHomeAsUpIndicator(R.drawable.ic_action_bar_arrow_left_white);
                        break;
                    }
                    case Constants.UI.ActionBarType.GREY_ACTION_BAR_WITH_EXIT_AND_NEXT:
                    case Constants.UI.ActionBarType.TRANSPARENT_ACTION_BAR_WITH_CYAN_EXIT:
                    case Constants.UI.ActionBarType.TRANSPARENT_ACTION_BAR_WITH_EXIT_AND_OVERFLOW_MENU:
                    case Constants.UI.ActionBarType.GREY_ACTION_BAR_WITH_EXIT: {
                        actionBar.setDisplayHomeAsUpEnabled(true);
                        actionBar.setHomeAsUpIndicator(R.drawable.ic_action_bar_arrow_left);
                        break;
                    }
                    case Constants.UI.ActionBarType.TRANSPARENT_ACTION_BAR_WITH_EXIT_AND_SAVE:
                    case Constants.UI.ActionBarType.TRANSPARENT_ACTION_BAR_WITH_EXIT_AND_DONE: {
                        actionBar.setDisplayHomeAsUpEnabled(true);
                        actionBar.setHomeAsUpIndicator(R.drawable.ic_action_bar_arrow_left);
                        actionBar.setCustomView(R.layout.custom_transparent_button_in_toolbar);
                        TextView toolBarSaveTV = (TextView) actionBar.getCustomView().findViewById(R.id.toolBarSaveTV);
                        // actionBarType is final and captured by the listener:
                        // TRANSPARENT_ACTION_BAR_WITH_EXIT_AND_SAVE routes the button to save,
                        // TRANSPARENT_ACTION_BAR_WITH_EXIT_AND_DONE to done.
                        if (actionBarType == Constants.UI.ActionBarType.TRANSPARENT_ACTION_BAR_WITH_EXIT_AND_SAVE) {
                            toolBarSaveTV.setText(R.string.save);
                        } else {
                            toolBarSaveTV.setText(R.string.done);
                        }
                        toolBarSaveTV.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                if (actionBarType == Constants.UI.ActionBarType.TRANSPARENT_ACTION_BAR_WITH_EXIT_AND_SAVE) {
                                    onClickSaveInActionBar();
                                } else {
                                    onClickDoneInActionBar();
                                }
                            }
                        });

                        actionBar.setDisplayShowCustomEnabled(true);
                        break;
                    }
                    // Custom display stays off here. setAvatarInActionBar fills this custom view
                    // later and then enables it.
                    case Constants.UI.ActionBarType.CYAN_ACTION_BAR_WITH_EXIT_AND_AVATAR: {
                        actionBar.setDisplayHomeAsUpEnabled(true);
                        actionBar.setHomeAsUpIndicator(R.drawable.ic_action_bar_arrow_left_white);
                        actionBar.setCustomView(R.layout.custom_avatar_in_toolbar);
                        break;
                    }
                    case Constants.UI.ActionBarType.ACTION_BAR_WITH_EXIT_AND_SEND: {
                        actionBar.setDisplayHomeAsUpEnabled(true);
                        actionBar.setHomeAsUpIndicator(R.drawable.ic_action_bar_arrow_left_white);
                        actionBar.setCustomView(R.layout.custom_button_withtitle_in_toolbar);
                        // The click goes through onClickSendInActionBar to the current fragment.
                        final TextView toolBarSendTV = (TextView) actionBar.getCustomView().findViewById(R.id.toolBarSendTV);
                        toolBarSendTV.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                onClickSendInActionBar();
                            }
                        });

                        actionBar.setDisplayShowCustomEnabled(true);
                        break;
                    }
                    default:
                        break;
                }
                // The title is set before show(), because the ACTION_BAR_WITH_EXIT_AND_SEND title
                // goes into the custom view installed just above.
                updateTitleInActionBar();
                actionBar.show();

            }


            // Top tabs show only when the current fragment asks for them. Their margins and
            // colours depend on the action bar type.
            TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
            if (tabLayout != null) {
                BaseMainScreenFragment f = (BaseMainScreenFragment) getApp().getCurrentBaseMainScreenFragment();
                if (f != null && f.isTopTabsNeeded()) {
                    tabLayout.setVisibility(View.VISIBLE);
                    // The top margin is set explicitly on both branches because margins persist on
                    // the shared tab view between fragments. Only
                    // NO_ACTION_BAR_WITH_TRANSPARENT_STATUS_BAR_WIHT_TOP_TABS, whose action bar is
                    // hidden, offsets the tabs by the status bar height.
                    if (actionBarType == Constants.UI.ActionBarType.NO_ACTION_BAR_WITH_TRANSPARENT_STATUS_BAR_WIHT_TOP_TABS && tabLayout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) tabLayout.getLayoutParams();
                        p.setMargins(0, getStatusBarHeight(), 0, 0);
                        tabLayout.requestLayout();
                    } else {
                        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) tabLayout.getLayoutParams();
                        p.setMargins(0, 0, 0, 0);
                        tabLayout.requestLayout();
                    }
                    int bgColor;
                    int tabIndicatorColor;
                    int tabTextColor;
                    int tabSelectedTextColor;
                    // The cyan, transparent grey and translucent styles all use a white indicator
                    // and white selected text. The default dark grey style uses the cyan colour
                    // for both.
                    if (actionBarType == Constants.UI.ActionBarType.ACTION_BAR_WITH_EXIT_AND_CYAN_TOP_TABS ||
                            actionBarType == Constants.UI.ActionBarType.ACTION_BAR_WITH_CYAN_TOP_TABS) {
                        bgColor = ContextCompat.getColor(this, R.color.app_cyan_color);
                        tabIndicatorColor = ContextCompat.getColor(this, R.color.white_color);
                        tabTextColor = ContextCompat.getColor(this, R.color.black_color);
                        tabSelectedTextColor = ContextCompat.getColor(this, R.color.white_color);

                    } else if (actionBarType == Constants.UI.ActionBarType.ACTION_BAR_WITH_TRANSPARENT_TOP_TABS) {
                        bgColor = ContextCompat.getColor(this, R.color.transparent_grey_color);
                        tabIndicatorColor = ContextCompat.getColor(this, R.color.white_color);
                        tabTextColor = ContextCompat.getColor(this, R.color.black_color);
                        tabSelectedTextColor = ContextCompat.getColor(this, R.color.white_color);

                    } else if (actionBarType == Constants.UI.ActionBarType.TRANSLUCENT_ACTION_BAR_WITH_EXIT) {
                        bgColor = ContextCompat.getColor(this, R.color.transparent_color);
                        tabIndicatorColor = ContextCompat.getColor(this, R.color.white_color);
                        tabTextColor = ContextCompat.getColor(this, R.color.black_color);
                        tabSelectedTextColor = ContextCompat.getColor(this, R.color.white_color);

                    } else {
                        bgColor = ContextCompat.getColor(this, R.color.dark_grey_color);
                        tabIndicatorColor = ContextCompat.getColor(this, R.color.app_cyan_color);
                        tabTextColor = ContextCompat.getColor(this, R.color.white_color);
                        tabSelectedTextColor = ContextCompat.getColor(this, R.color.app_cyan_color);
                    }

                    tabLayout.setBackgroundColor(bgColor);
                    tabLayout.setSelectedTabIndicatorColor(tabIndicatorColor);
                    tabLayout.setTabTextColors(tabTextColor, tabSelectedTextColor);
                } else {
                    tabLayout.setVisibility(View.GONE);
                }
            }

            // Each subclass decides through isBottomTabsNeeded. layoutMainScreen may hide the tabs
            // again while the visible frame is shorter than the screen.
            View bottomTabsRL = findViewById(R.id.bottomTabsRL);
            if (bottomTabsRL != null) {
                if (isBottomTabsNeeded()) {
                    bottomTabsRL.setVisibility(View.VISIBLE);
                } else {
                    bottomTabsRL.setVisibility(View.GONE);
                }
            }

            // Runs last so the layout sees the tab and bar visibility set above.
            layoutMainScreen();
        }
    }

    /**
     * Sets the app bar's top margin. setActionBar resets it to 0, and getOffsetInActionBar reads
     * it back.
     */
    public void setOffsetInActionBar(int topMargin) {
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
        if (appBarLayout != null) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) appBarLayout.getLayoutParams();
            p.setMargins(0, topMargin, 0, 0);
            appBarLayout.setLayoutParams(p);
            appBarLayout.requestLayout();
        }
    }

    /**
     * Returns 0 when the layout has no app bar.
     */
    public int getOffsetInActionBar() {
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
        int topMargin = 0;
        if (appBarLayout != null) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) appBarLayout.getLayoutParams();
            topMargin = p.topMargin;
        }
        return topMargin;
    }

    /**
     * This and the other onClick...InActionBar methods pass toolbar actions to the current
     * BaseMainScreenFragment. They do nothing when there is no current fragment.
     */
    public void onClickSendInActionBar() {
        BaseMainScreenFragment f = (BaseMainScreenFragment) getApp().getCurrentBaseMainScreenFragment();
        if (f != null) {
            f.onClickSendInActionBar();
        }
    }

    public void onClickDoneInActionBar() {
        BaseMainScreenFragment f = (BaseMainScreenFragment) getApp().getCurrentBaseMainScreenFragment();
        if (f != null) {
            f.onClickDoneInActionBar();
        }
    }

    public void onClickSaveInActionBar() {
        BaseMainScreenFragment f = (BaseMainScreenFragment) getApp().getCurrentBaseMainScreenFragment();
        if (f != null) {
            f.onClickSaveInActionBar();
        }
    }

    public void onClickNewRoomIconInActionBar() {
        BaseMainScreenFragment f = (BaseMainScreenFragment) getApp().getCurrentBaseMainScreenFragment();
        if (f != null) {
            f.onClickNewRoomIconInActionBar();
        }
    }

    public void onClickInviteBandIconInActionBar() {
        BaseMainScreenFragment f = (BaseMainScreenFragment) getApp().getCurrentBaseMainScreenFragment();
        if (f != null) {
            f.onClickInviteBandIconInActionBar();
        }
    }

    public void onClickSoundIconInActionBar() {
        BaseMainScreenFragment f = (BaseMainScreenFragment) getApp().getCurrentBaseMainScreenFragment();
        if (f != null) {
            f.onClickSoundIconInActionBar();
        }
    }


    /**
     * Works only after a type that installs custom_avatar_in_toolbar, because it looks up the
     * photo and title views inside the current custom view. It does nothing when those views are
     * missing or user is null.
     */
    public void setAvatarInActionBar(Peer user, String url) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && actionBar.getCustomView() != null && user != null) {
            ImageView toolbarProfilePhotoIV = (ImageView) actionBar.getCustomView().findViewById(R.id.toolbarProfilePhotoIV);
            TextView toolbarTitleTV = (TextView) actionBar.getCustomView().findViewById(R.id.toolbarTitleTV);
            if (toolbarProfilePhotoIV != null && toolbarTitleTV != null) {

                int profilePhotoSize = getResources().getDimensionPixelSize(R.dimen.small_profile_photo_height);
                ImageSize targetSize = new ImageSize(profilePhotoSize, profilePhotoSize); // result Bitmap will be fit to this size
                // NonViewAware loads the image without binding it to a view, as a square of
                // small_profile_photo_height pixels with crop scaling.
                ImageAware imageAware = new NonViewAware(targetSize, ViewScaleType.CROP);

                GraphicsUtils.displayRoundedImage(this, url, toolbarProfilePhotoIV, imageAware, false);

                toolbarTitleTV.setText(user.getNick());

                setUserProfileClickListener(user, toolbarProfilePhotoIV);

                actionBar.setDisplayShowCustomEnabled(true);
            }
        }
    }

    /**
     * The menu is kept for later changes. Item visibility is set after super, so the action bar
     * type decides which items show.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        this.optionsMenuContainer = menu;

        boolean returnValue = super.onCreateOptionsMenu(menu);

        showOrHideMenuItem();

        return returnValue;
    }

    /**
     * Without a fragment the state stays invisible. Each of the two sound states picks its on or
     * off icon and shows the item; any other state hides it.
     */
    public void showOrHideSoundMenuItem() {
        if (optionsMenuContainer != null) {
            MenuItem soundMenuBtn = optionsMenuContainer.findItem(R.id.soundMenuBtn);
            if (soundMenuBtn != null) {
                int soundIconState = Constants.Data.SoundIconInActionBarStates.SOUND_ICON_INVISIBLE_TYPE;
                BaseMainScreenFragment f = (BaseMainScreenFragment) getApp().getCurrentBaseMainScreenFragment();
                if (f != null) {
                    soundIconState = f.soundIconInActionBarState();
                }

                if (soundIconState == Constants.Data.SoundIconInActionBarStates.SOUND_ENABLE_ICON_TYPE) {
                    soundMenuBtn.setIcon(R.drawable.ic_video_volumeo_on);
                    soundMenuBtn.setVisible(true);

                } else if (soundIconState == Constants.Data.SoundIconInActionBarStates.SOUND_DISABLE_ICON_TYPE) {
                    soundMenuBtn.setIcon(R.drawable.ic_video_volumeo_off);
                    soundMenuBtn.setVisible(true);

                } else {
                    soundMenuBtn.setVisible(false);
                }
            }
        }
    }


    /**
     * Each toolbar item is visible only for the action bar types that use it, and items missing
     * from the menu are skipped. Example: SEARCH_ACTION_BAR_WITH_EXIT shows only searchMenuBtn,
     * plus the sound item if the fragment asks for it.
     */
    public void showOrHideMenuItem() {
        if (optionsMenuContainer != null) {
            int actionBarType = getActionBarType();
            MenuItem signUpMenuBtn = optionsMenuContainer.findItem(R.id.signUpMenuBtn);
            if (signUpMenuBtn != null) {
                if (actionBarType == Constants.UI.ActionBarType.TRANSPARENT_ACTION_BAR_WITH_EXIT_AND_CHECK_MARK) {
                    signUpMenuBtn.setVisible(true);
                } else {
                    signUpMenuBtn.setVisible(false);
                }
            }

            MenuItem nextMenuBtn = optionsMenuContainer.findItem(R.id.cyanNextMenuBtn);
            if (nextMenuBtn != null) {
                if (actionBarType == Constants.UI.ActionBarType.GREY_ACTION_BAR_WITH_EXIT_AND_NEXT ||
                        actionBarType == Constants.UI.ActionBarType.TRANSPARENT_ACTION_BAR_WITH_NEXT) {
                    nextMenuBtn.setVisible(true);
                } else {
                    nextMenuBtn.setVisible(false);
                }
            }

            MenuItem searchMenuBtn = optionsMenuContainer.findItem(R.id.searchMenuBtn);
            if (searchMenuBtn != null) {
                if (actionBarType == Constants.UI.ActionBarType.SEARCH_ACTION_BAR ||
                        actionBarType == Constants.UI.ActionBarType.SEARCH_ACTION_BAR_WITH_EXIT) {
                    searchMenuBtn.setVisible(true);
                } else {
                    searchMenuBtn.setVisible(false);
                }
            }

            MenuItem moreMenuBtn = optionsMenuContainer.findItem(R.id.moreMenuBtn);
            if (moreMenuBtn != null) {
                if (actionBarType == Constants.UI.ActionBarType.TRANSPARENT_ACTION_BAR_WITH_EXIT_AND_OVERFLOW_MENU) {
                    moreMenuBtn.setVisible(true);
                } else {
                    moreMenuBtn.setVisible(false);
                }
            }


            MenuItem newRoomMenuBtn = optionsMenuContainer.findItem(R.id.newRoomMenuBtn);
            if (newRoomMenuBtn != null) {
                if (actionBarType == Constants.UI.ActionBarType.ACTION_BAR_WITH_EXIT_AND_NEW_ROOM) {
                    newRoomMenuBtn.setVisible(true);
                } else {
                    newRoomMenuBtn.setVisible(false);
                }
            }

            MenuItem inviteToBandMenuBtn = optionsMenuContainer.findItem(R.id.inviteToBandMenuBtn);
            if (inviteToBandMenuBtn != null) {
                if (actionBarType == Constants.UI.ActionBarType.ACTION_BAR_WITH_EXIT_AND_INVITE_TO_BAND) {
                    inviteToBandMenuBtn.setVisible(true);
                } else {
                    inviteToBandMenuBtn.setVisible(false);
                }
            }

            showOrHideSoundMenuItem();
        }
    }

    /**
     * Maps toolbar items to the onClick...InActionBar forwarders. Unknown ids go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The keyboard is hidden before any back navigation.
                KeyboardHelper.hideKeyboard(this);
                // profile editing screens go back with a delay
                BaseMainScreenFragment f = (BaseMainScreenFragment) getApp().getCurrentBaseMainScreenFragment();
                if (f != null && (f instanceof EditProfileFragment || f instanceof ChangePasswordFragment)) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onBackPressed();
                        }
                    }, Constants.Data.BACK_DELAY_FOR_FRAGMENTS_WITH_EDIT_TEXT);
                } else {
                    onBackPressed();
                }
                result = true;
                break;
            case R.id.signUpMenuBtn:
                onClickSignUpInActionBar();
                result = true;
                break;
            case R.id.cyanNextMenuBtn:
                onClickNextInActionBar();
                result = true;
                break;
            case R.id.searchMenuBtn:
                onClickSearchInActionBar();
                result = true;
                break;
            case R.id.moreMenuBtn:
                onClickMoreInActionBar();
                result = true;
                break;
            case R.id.soundMenuBtn:
                onClickSoundIconInActionBar();
                result = true;
                break;
            case R.id.newRoomMenuBtn:
                onClickNewRoomIconInActionBar();
                result = true;
                break;
            case R.id.inviteToBandMenuBtn:
                onClickInviteBandIconInActionBar();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    public void onClickMoreInActionBar() {
        BaseMainScreenFragment f = (BaseMainScreenFragment) getApp().getCurrentBaseMainScreenFragment();
        if (f != null) {
            f.onClickMoreInActionBar();
        }
    }

    public void onClickSearchInActionBar() {
        BaseMainScreenFragment f = (BaseMainScreenFragment) getApp().getCurrentBaseMainScreenFragment();
        if (f != null) {
            f.onClickSearchInActionBar();
        }
    }

    public void onClickNextInActionBar() {
        BaseMainScreenFragment f = (BaseMainScreenFragment) getApp().getCurrentBaseMainScreenFragment();
        if (f != null) {
            f.onClickNextInActionBar();
        }
    }

    public void onClickSignUpInActionBar() {
        BaseMainScreenFragment f = (BaseMainScreenFragment) getApp().getCurrentBaseMainScreenFragment();
        if (f != null) {
            f.onClickSignUpInActionBar();
        }
    }

    /**
     * The title comes from the current fragment; null when there is none.
     */
    public String getActivityTitle() {
        BaseMainScreenFragment f = (BaseMainScreenFragment) getApp().getCurrentBaseMainScreenFragment();
        if (f == null) {
            return null;
        } else {
            return f.getActivityTitle();
        }
    }

    /**
     * MAIN_ACTIVITY_ACTION_BAR puts the title in a custom view with the app font, sized to fit on
     * one line. GREY_ACTION_BAR_WITH_EXIT_AND_NEXT and GREY_ACTION_BAR_WITH_EXIT colour the whole
     * title cyan. ACTION_BAR_WITH_EXIT_AND_SEND writes into the custom view's title. Any other type
     * uses the plain title.
     */
    public void updateTitleInActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Each call sets the custom title layout again, applies the main title font and sizes
            // the text so the whole title fits on one line.
            if (getActionBarType() == Constants.UI.ActionBarType.MAIN_ACTIVITY_ACTION_BAR) {
                actionBar.setTitle("");
                actionBar.setCustomView(R.layout.custom_title_in_toolbar);

                TextView customView = (TextView) actionBar.getCustomView().findViewById(R.id.titleTV);
                customView.setTypeface(getApp().getMainActivityTitleFont());

                AppTextUtils.setTextSizeToSeeAllTextAtSingleLine(customView, getActivityTitle());

                actionBar.setDisplayShowCustomEnabled(true);

            } else if (getActionBarType() == Constants.UI.ActionBarType.GREY_ACTION_BAR_WITH_EXIT_AND_NEXT ||
                    getActionBarType() == Constants.UI.ActionBarType.GREY_ACTION_BAR_WITH_EXIT) {
                if (TextUtils.isEmpty(getActivityTitle())) {
                    actionBar.setTitle("");
                } else {
                    Spannable text = new SpannableString(getActivityTitle());
                    text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.app_cyan_color)), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    actionBar.setTitle(text);
                }
            } else if (getActionBarType() == Constants.UI.ActionBarType.ACTION_BAR_WITH_EXIT_AND_SEND) {
                TextView toolbarTitleTV = (TextView) actionBar.getCustomView().findViewById(R.id.toolbarTitleTV);
                if (toolbarTitleTV != null) {
                    toolbarTitleTV.setText(getActivityTitle());
                }
            } else {
                actionBar.setTitle(getActivityTitle());
            }

        }
    }

    /**
     * Links the shared top TabLayout to the pager. Does nothing if either is missing.
     */
    public void setTabsToViewPager(final ViewPager viewPager) {
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        if (tabLayout != null && viewPager != null) {
            tabLayout.setupWithViewPager(viewPager);
        }
    }

    /**
     * Static accessor, so static code and inner classes reach the same bus that Bus.get()
     * supplies.
     */
    public static Bus.BusWrapper getEventBus() {
        return Bus.get();
    }


    /**
     * Without a current fragment the type is NO_ACTION_BAR, which hides the action bar.
     */
    public int getActionBarType() {
        BaseMainScreenFragment f = (BaseMainScreenFragment) getApp().getCurrentBaseMainScreenFragment();
        if (f == null) {
            return Constants.UI.ActionBarType.NO_ACTION_BAR;
        } else {
            return f.getActionBarType();
        }
    }

    /**
     * Asks the system to show the path or URL as video/mp4. Any exception, for example when no app
     * can play it, ends in the error toast.
     */
    public void openMP4Video(String newVideoPath) {
        try {
            Intent videoPreviewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(newVideoPath));
            videoPreviewIntent.setDataAndType(Uri.parse(newVideoPath), "video/mp4");
            startActivity(videoPreviewIntent);

        } catch (Exception e) {
            Log.e("quamelorError", "openMP4Video", e);
            AlertHelper.toast(R.string.has_error_occurred);
        }
    }

    /**
     * Same as the instance method, but starts the player from the given activity.
     */
    public static void openMP4Video(Activity activity, String newVideoPath) {
        try {
            Intent videoPreviewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(newVideoPath));
            videoPreviewIntent.setDataAndType(Uri.parse(newVideoPath), "video/mp4");
            activity.startActivity(videoPreviewIntent);

        } catch (Exception e) {
            Log.e("quamelorError", "openMP4Video", e);
            AlertHelper.toast(R.string.has_error_occurred);
        }
    }


    @Override
    public void onBackPressed() {
        FragmentManager fm = getDebugFragmentManager();
        Tracer.print("back stack count = " + fm.getBackStackEntryCount());
        // With one back stack entry left, the activity finishes instead of popping that entry back
        // to the state before it.
        if (fm.getBackStackEntryCount() == 1) {
            finish();
        } else {
            super.onBackPressed();
        }

    }

    protected void setSelectionInBottomTab() {
    }


    /**
     * Opens the fragment as a non-root fragment.
     */
    public void openFragment(Fragment fragment, boolean isAddToBackStack) {
        openFragment(fragment, isAddToBackStack, false);
    }

    /**
     * Replaces the container content with the fragment. When the current fragment is a tab root,
     * it is saved into a FakeFragment placeholder first.
     *
     * @param isAddToBackStack  whether the transaction goes to the back stack
     * @param isTabRootFragment whether the fragment is the root of a tab
     */
    public void openFragment(final Fragment fragment, final boolean isAddToBackStack, final boolean isTabRootFragment) {
        // Must be called on the UI thread. Otherwise IllegalThreadStateException is thrown to the
        // caller, and another one is posted to the main thread.
        if (ViewHelper.isUiThread()) {

            // Drops any pending profile lookup by name so it cannot replace this fragment when it
            // completes.
            openProfileThread.clearAllTasks();
            openProfileThread.interrupt();

            KeyboardHelper.hideKeyboard(this);

            Tracer.print("back stack count = " + getDebugFragmentManager().getBackStackEntryCount());
            Tracer.print("open fragment " + fragment.getClass().getSimpleName());

            // MainActivity's camera is hidden when leaving MomentsFragment and its feed when
            // leaving FeedFragment. They are shown again below when such a fragment is opened.
            if (this instanceof MainActivity) {
                MainActivity a = (MainActivity) this;
                if (getCurrentFragment() instanceof MomentsFragment) {
                    a.hideCamera();
                }
                if (getCurrentFragment() instanceof FeedFragment) {
                    a.hideFeed();
                }
            }

            // When the outgoing fragment is a tab root, its state is saved with putFragment while
            // it is still attached, which putFragment requires, and stored in a FakeFragment's
            // arguments under ARG_FRAGMENT. The placeholder then replaces it without a back stack
            // entry. executePendingTransactions finishes that swap before the real transaction
            // starts.
            if (this instanceof MainActivity && ViewHelper.getBooleanArgument(getCurrentFragment(), "ARG_IS_TAB_ROOT")) {
                FakeFragment f = new FakeFragment();
                ViewHelper.updateTabArgument(f, getCurrentFragment());

                Tracer.print("save " + getCurrentFragment());
                Bundle savedFragment = new Bundle();
                getDebugFragmentManager().putFragment(savedFragment, "ARG_FRAGMENT", getCurrentFragment());
                Tracer.print(Dumper.dump(savedFragment));
                f.getArguments().putAll(savedFragment);

                FragmentTransaction addStubTransaction = getDebugFragmentManager().beginTransaction();
                addStubTransaction.replace(R.id.container, f);
                addStubTransaction.commitAllowingStateLoss();
                getDebugFragmentManager().executePendingTransactions();
            }


            // The new fragment inherits the outgoing fragment's tab argument. getCurrentFragment
            // still returns the outgoing fragment here, because setCurrentFragment runs only after
            // the commit.
            ViewHelper.updateTabArgument(fragment, getCurrentFragment());
            ViewHelper.setBooleanArgument(fragment, "ARG_IS_TAB_ROOT", isTabRootFragment);

            FragmentTransaction tr = getDebugFragmentManager().beginTransaction();
            tr.replace(R.id.container, fragment);

            // The back stack entry is named after the fragment's class.
            if (isAddToBackStack) {
                tr.addToBackStack(fragment.getClass().getSimpleName());
            }

            // commitAllowingStateLoss lets this run even after the state was saved.
            // executePendingTransactions applies it at once, so the fragment is attached before
            // setCurrentFragment and the camera and feed calls run.
            tr.commitAllowingStateLoss();
            getDebugFragmentManager().executePendingTransactions();

            setCurrentFragment(fragment);

            if (this instanceof MainActivity) {
                MainActivity a = (MainActivity) this;
                if (fragment instanceof MomentsFragment) {
                    a.showCamera();
                }
                if (fragment instanceof FeedFragment) {
                    a.showFeed();
                }
            }

        } else {
            // The runnable throws again on the main thread, while the second throw reaches the
            // calling thread.
            new MainHandler().post(new Runnable() {
                @Override
                public void run() {
                    throw new IllegalThreadStateException();
                }
            });
            throw new IllegalThreadStateException();
        }
    }

    public void setCurrentFragment(Fragment fragment) {
        mCurrentFragmentInstance = fragment;
    }

    public Fragment getCurrentFragment() {
        return mCurrentFragmentInstance;
    }

    /**
     * All fragment work in this class goes through this Debuger-wrapped support manager.
     */
    public FragmentManager getDebugFragmentManager() {
        return Debuger.wrap(getSupportFragmentManager());
    }

    /**
     * Releases the bus registration and the SMS manager that onCreate set up.
     */
    @Override
    public void onDestroy() {
        getEventBus().unregister(this);
        appSMSManager.unregister();

        super.onDestroy();
    }

    /**
     * Starts the next activity unless another one is already being started.
     */
    public boolean startNextActivity(Intent intent) {
        // Must be on the UI thread, where isNextWindowStarting is read and written.
        ViewHelper.assertUiThread();

        // The first call after a resume starts the activity. Later calls until the next onResume
        // are ignored, so a double tap cannot open two screens.
        if (!isNextWindowStarting) {
            isNextWindowStarting = true;

            startActivity(intent);
        }

        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
        // Coming back to this activity allows starting another activity again.
        isNextWindowStarting = false;

        // Location is not tracked on the login screen.
        if (!(this instanceof LoginActivity)) {
            listenLocation();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
        // Stops location updates while paused; onResume starts them again.
        locationListener.cancel();
    }

    /**
     * Safe to call at any time, since it listens only while resumed. If the app has no last
     * location yet, it takes the one AppLocationListener.getSavedLastLocation returns.
     */
    public void listenLocation() {
        if (isResumed) {
            locationListener.listen(this);

            if (getApp().getLastLocation() == null) {
                getApp().setLastLocation(AppLocationListener.getSavedLastLocation(this));
            }
        }
    }

    /**
     * The owning activity clears the API key, the stored and in-memory user, the VK session and
     * the chat service, then opens LoginActivity with CLEAR_TOP and SINGLE_TOP and finishes
     * itself. Every other registered activity only finishes, except LoginActivity, so the login
     * screen just started stays open.
     */
    public void onEventMainThread(ExitEvent event) {
        if (event.getBaseActivity() == this) {
            getApp().setUserApiKey(null);
            SharedPreferencesManager.clearCurrentUser(this);
            getApp().setCurrentUser(null);
            VKSdk.logout();
            ChatService.stop();
            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startNextActivity(intent);

            finish();

        } else {
            if (!(this instanceof LoginActivity)) {
                // other activities close on logout
                finish();
            }
        }
    }

    /**
     * Downloads a media URL on a background thread, stores it as a public media file and has
     * MediaScannerConnection index it so media apps can list it. A null URL, or a null path from
     * saving, ends in the error toast.
     */
    public void onEventAsync(SaveVideoOrPhotoEvent event) {
        if (event.getBaseActivity() != this) {
            return;
        }

        String url = event.getUrl();
        if (url == null) {
            AlertHelper.toast(R.string.has_error_occurred);
            return;
        }
        boolean isVideo = false;
        String fileType = "." + FileHelper.getFileType(url);
        // When the file type is qt, the file is treated as video and saved with an .mp4 extension.
        // Only videos get the saving toast before the download.
        if (TextUtils.equals(fileType, ".qt")) {
            isVideo = true;
            fileType = ".mp4";
            AlertHelper.toast(R.string.saving);
        }
        byte[] bytes = ServerHelper.fetchBytes(url);

        String path = Utils.savePublicMediaFile(bytes, fileType, isVideo);
        if (path == null) {
            AlertHelper.toast(R.string.has_error_occurred);
            return;
        }
        // The completion listener is empty, so the scan result is ignored.
        MediaScannerConnection.scanFile(this,
                new String[]{path}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
        AlertHelper.toast(R.string.saved);

    }

    /**
     * getBitmap returns a URL string here. The image is loaded synchronously at the event's width
     * and height, watermarked and saved as a public picture.
     */
    public void onEventAsync(SavePhotoEvent event) {
        if (event.getBaseActivity() != this) {
            return;
        }

        String bitmapUrl = event.getBitmap();
        if (bitmapUrl == null) {
            AlertHelper.toast(R.string.has_error_occurred);
            return;
        }

        ImageSize targetSize = new ImageSize(event.getW(), event.getH());
        Bitmap bitmap = ImageLoader.getInstance().loadImageSync(bitmapUrl, targetSize);

        String path = Utils.savePublicPicture(ViewHelper.addWaterMark(bitmap));
        if (path == null) {
            AlertHelper.toast(R.string.has_error_occurred);
            return;
        }
        MediaScannerConnection.scanFile(this,
                new String[]{path}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
        AlertHelper.toast(R.string.photo_saved);

    }


    /**
     * Logs any exception thrown by a subscriber, which the event bus reports as a
     * SubscriberExceptionEvent.
     */
    public void onEventMainThread(SubscriberExceptionEvent event) {
        Log.e("quamelorError", "SubscriberExceptionEvent causingEvent=" + event.causingEvent + "  causingSubscriber=" + event.causingSubscriber + "  throwable=" + event.throwable);
    }


    public App getApp() {
        return App.get();
    }

    /**
     * The post, the user and an optional comment id go to DetailPostActivity as intent extras.
     */
    public void startDetailPostActivity(Post post, Peer user, String commentId) {
        Tracer.print(Json.toJson(user));
        Intent intent = new Intent(this, DetailPostActivity.class);
        intent.putExtra("POST", post);
        intent.putExtra("COMMENT_ID", commentId);
        intent.putExtra("BASE_SERVER_USER", user);

        startNextActivity(intent);
    }


    public void openGuide() {
        Intent intent = new Intent(this, GuideActivity.class);
        startNextActivity(intent);

    }


    /**
     * Loads the image at url without a view, then passes the bitmap to the Bitmap overload. Memory
     * and disk caching are off, so each call decodes the source again. When isCheckRotation is
     * set, the post-processor corrects orientation with GraphicsUtils.checkRotate using the
     * capture time. Nothing starts if loading fails or is cancelled.
     */
    public void startCropAndSendPhotoActivity(final String url, final boolean isCameraPhoto, final int cameraDisplayOrientationDegrees, final boolean isCheckRotation, final long captureTime, final int topMargin, final int bottomMargin) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .postProcessor(new BitmapProcessor() {

                    public Bitmap process(Bitmap bitmap) {
                        if (isCheckRotation && bitmap != null) {
                            bitmap = GraphicsUtils.checkRotate(App.get(), url, bitmap, captureTime);
                        }

                        return bitmap;
                    }
                })
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .resetViewBeforeLoading(true)
                .build();

        // The bitmap is fit inside a square twice the screen height; on a 1920 px tall screen that
        // bound is 3840 x 3840 px.
        int maxImageContainerToLoadSize = ViewHelper.getScreenHeight() * 2;


        ImageSize targetSize = new ImageSize(maxImageContainerToLoadSize, maxImageContainerToLoadSize); // result Bitmap will be fit to this size
        ImageAware imageAware = new NonViewAware(targetSize, ViewScaleType.FIT_INSIDE);

        ImageLoader.getInstance().displayImage(url, imageAware, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                Bitmap bitmap;
                // Camera photos are cut to a square using the camera's display orientation and the
                // top margin. Gallery images pass through unchanged.
                if (isCameraPhoto) {
                    bitmap = CropFragment.createSquareBitmap(loadedImage, cameraDisplayOrientationDegrees, topMargin);
                } else {
                    bitmap = loadedImage;
                }

                startCropAndSendPhotoActivity(bitmap, isCameraPhoto, cameraDisplayOrientationDegrees, isCheckRotation, captureTime, topMargin, bottomMargin);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    /**
     * The bitmap reaches PostActivity through its static setter rather than as an intent extra, so
     * it is never parcelled. The extras carry only the flags and numbers for cropping, and
     * IS_CAMERA_PHOTO and IS_FROM_CAMERA both take isCameraPhoto.
     */
    public void startCropAndSendPhotoActivity(Bitmap bitmap, boolean isCameraPhoto, int cameraDisplayOrientationDegrees, boolean isCheckRotation, long captureTime, int topMargin, int bottomMargin) {

        PostActivity.setImage(bitmap);
        Intent intent = new Intent(this, PostActivity.class);
        intent.putExtra("NEED_CROP", true);
        intent.putExtra("IS_IMAGE", true);
        intent.putExtra("IS_CAMERA_PHOTO", isCameraPhoto);
        intent.putExtra("IS_FROM_CAMERA", isCameraPhoto);
        intent.putExtra("IS_CHECK_ROTATION", isCheckRotation);
        intent.putExtra("CAPTURE_TIME", captureTime);
        intent.putExtra("CAMERA_DEGREES", cameraDisplayOrientationDegrees);
        intent.putExtra("TOP_MARGIN", topMargin);
        intent.putExtra("BOTTOM_MARGIN", bottomMargin);

        startNextActivity(intent);
    }

    /**
     * Needs at least two bitmaps: index 0 becomes the image and index 1 the cropped image. No crop
     * is requested.
     */
    public void startPostActivityWithPhoto(Bitmap[] bitmaps, boolean isFromCamera) {
        PostActivity.setImage(bitmaps[0]);
        PostActivity.setCroppedImage(bitmaps[1]);

        Intent intent = new Intent(this, PostActivity.class);
        intent.putExtra("IS_IMAGE", true);
        intent.putExtra("IS_FROM_CAMERA", isFromCamera);

        startNextActivity(intent);
    }

    public void startPostActivityWithVideo(String path, boolean isFromCamera) {
        // While TaskManager reports a task in progress, a toast is shown instead of opening
        // PostActivity.
        if (TaskManager.isInProgress()) {
            AlertHelper.toast(R.string.previous_video_is_loading_please_wait);
        } else {
            Intent intent = new Intent(this, PostActivity.class);
            intent.putExtra("VIDEO_PATH", path);
            intent.putExtra("IS_IMAGE", false);
            intent.putExtra("IS_FROM_CAMERA", isFromCamera);

            startNextActivity(intent);
        }
    }


    /**
     * Tapping the avatar opens the user's profile fragment. A null user or view leaves the view
     * unchanged.
     */
    public void setUserProfileClickListener(final Peer user, final ImageView avatar) {
        if (avatar != null && user != null) {
            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openUserProfile(user);
                }
            });
        }
    }

    /**
     * Builds a local comment for the current user from the event's text, post id and server
     * comment id, stamped with the current time.
     */
    public PostComment createPostCommentFromCurrentUser(UpdatePostCommentsUIEvent event) {
        PostComment comment = new PostComment();
        BaseServerUser user = getApp().getCurrentUser();

        comment.setCreatedAt(Utils.getCurrentTime());
        comment.setUser(user);
        comment.setContent(event.getText());
        comment.setPostId(event.getPostId());

        comment.setId(event.getCommentId());
        return comment;
    }

    public void openUserProfile(final Peer user) {
        openUserProfile(user, false);
    }

    /**
     * Null users are ignored. The profile fragment is added to the back stack.
     */
    public void openUserProfile(final Peer user, boolean isInvited) {
        if (user != null) {
            Fragment fragment = ProfileFragment.newInstance(user, false, isInvited);
            openFragment(fragment, true);
        }
    }

    /**
     * Looks a name up on openProfileThread: first as a user through ProfilePhotoFeedRequest, then,
     * if no peer came back, as a band through BandProfilePhotoFeedRequest, so a user wins over a
     * band with the same name. Any earlier pending lookup is dropped first. A found peer opens on
     * the main thread, as openFragment requires; otherwise a no-network or not-found toast is
     * shown. Empty or null names do nothing.
     */
    public void openUserProfile(final String userName) {
        if (!TextUtils.isEmpty(userName)) {
            openProfileThread.clearAllTasks();
            openProfileThread.interrupt();
            openProfileThread.post(new Runnable() {
                @Override
                public void run() {
                    ViewHelper.consumeInterrupt();
                    Peer peer = null;
                    ResponseWrapper response = null;
                    try {
                        ProfilePhotoFeedRequest userRequest = new ProfilePhotoFeedRequest("", 1, null, userName, FilterMode.MAIN_FEED_POSTS);
                        response = ServerHelper.obtainResponse(userRequest);
                        // Failures in updateUser are ignored so that the ok check below still
                        // runs.
                        try {
                            ((Tuple) response.getResponse()).updateUser();
                        } catch (Exception ignored) {
                        }
                        if (response.isOk()) {
                            peer = ((Tuple) response.getResponse()).getPeer();
                        }
                        if (peer == null) {
                            BandProfilePhotoFeedRequest request = new BandProfilePhotoFeedRequest("", 1, null, userName);
                            response = ServerHelper.obtainResponse(request);
                            if (response.isOk()) {
                                peer = ((Tuple) response.getResponse()).getPeer();
                            }
                        }
                    } catch (Exception e) {
                        Tracer.e(e);
                        CrashlyticsHelper.e(e);
                    }
                    if (peer != null) {
                        final Peer finalPeer = peer;
                        new MainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                Fragment fragment = ProfileFragment.newInstance(finalPeer, false, false);
                                openFragment(fragment, true);
                            }
                        });
                    } else {
                        // response stays null when the first request throws, and that case gets
                        // the not-found toast.
                        if (response != null && response.isNoNetwork()) {
                            AlertHelper.noNetworkToast();
                        } else {
                            AlertHelper.toast(R.string.unable_to_find_the_user);
                        }
                    }
                }
            });
        }
    }

    public void openPostForTag(final String tag) {
        if (tag != null) {
            // Tag posts open as a back stack fragment; a null tag does nothing.
            Fragment fragment = PostsForTagFragment.newInstance(tag);
            openFragment(fragment, true);
        }
    }

    public void openFollowing(final Peer user) {
        if (user != null) {
            // userid
            Fragment fragment = LikedFragment.newInstance(Constants.Data.LikedFragmentTypes.FOLLOWING_TYPE, user.getId(), null);
            // Reuses LikedFragment with FOLLOWING_TYPE and the user's id.
            openFragment(fragment, true);
        }
    }

    public void openSearch(String startQuery) {
        // The static SearchAdapter.clear() runs before the search fragment opens with the starting
        // query.
        SearchAdapter.clear();
        Fragment fragment = UsersAndTagsSearchFragment.newInstance(startQuery);
        openFragment(fragment, true);
    }

    public void openEmail(String email) {
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:")); // only email apps should handle this
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            // resolveActivity is checked so that a device with no matching app gets the error
            // toast instead of an exception.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                AlertHelper.toast(R.string.has_error_occurred);
            }
        } catch (Exception e1) {
            Log.e("quamelorError", "" + e1);
            AlertHelper.toast(R.string.has_error_occurred);
        }

    }

    public void openBrowser(String url) {
        try {
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        } catch (Exception e) {
            Log.e("quamelorError", "" + e);
            AlertHelper.toast(R.string.has_error_occurred);
        }
    }

    public void onEventMainThread(OpenFollowersForSendPostEvent event) {
        // Only the activity currently in front opens the followers list for the current peer,
        // passing the post id along.
        if (getApp().isCurrentActivity(this)) {
            openFollowers(getApp().getCurrentPeer(), event.getPostId());
        }
    }

    public void openFollowers(final Peer user) {
        openFollowers(user, null);
    }

    /**
     * postId is null when called through the one-argument overload.
     */
    public void openFollowers(Peer user, String postId) {
        if (user != null) {
            // User ID
            Fragment fragment = LikedFragment.newInstance(Constants.Data.LikedFragmentTypes.FOLLOWERS_TYPE, user.getId(), postId);
            openFragment(fragment, true);
        }
    }

    public void openRooms(Peer user) {
        if (user != null) {
            // user is only checked for null; BandListFragment is created without it.
            Fragment fragment = new BandListFragment();
            openFragment(fragment, true);
        }
    }

    public void openPhotoView(final Bitmap bitmap, boolean isSaveAvailable) {
        Fragment fragment = PhotoViewFragment.newInstance(bitmap, isSaveAvailable);
        openFragment(fragment, true);
    }

    public void openPhotoView(final String url) {
        Fragment fragment = PhotoViewFragment.newInstance(url);
        openFragment(fragment, true);
    }

    public void openNotifications() {
        Fragment fragment = new NotificationsViewPagerFragment();
        openFragment(fragment, true);
    }

    /**
     * Open notifications activity
     *
     * @param pushNotificationData push data
     */
    public void openNotifications(PushNotificationData pushNotificationData) {
        Intent intent = new Intent(this, NotificationsActivity.class);
        intent.putExtra("PUSH_NOTIFICATION_DATA", pushNotificationData);
        startNextActivity(intent);
    }

    public void openRecommendationContacts(List<BaseServerUser> quamelorList, List<RecommendationContact> toInviteList) {
        Fragment fragment;

        if (quamelorList != null && toInviteList != null) {
            // lists are copied into ArrayLists for the fragment arguments
            fragment = RecommendationContactsFragment.newInstance(new ArrayList<BaseServerUser>(quamelorList), new ArrayList<RecommendationContact>(toInviteList));
        } else {
            // If either list is null, the fragment opens with neither list.
            fragment = RecommendationContactsFragment.newInstance(null, null);
        }

        openFragment(fragment, true);
    }

    public void openLiked(Post post) {
        if (post != null) {
            // Reuses LikedFragment with LIKED_TYPE and the post id.
            Fragment fragment = LikedFragment.newInstance(Constants.Data.LikedFragmentTypes.LIKED_TYPE, post.getId(), null);
            openFragment(fragment, true);
        }
    }

    public void openMembers(Room band) {
        if (band != null) {
            // Members, requests and invites all reuse LikedFragment with the band and a type
            // constant. A null band does nothing.
            Fragment fragment = LikedFragment.newInstance(Constants.Data.LikedFragmentTypes.BAND_MEMBERS, band);
            openFragment(fragment, true);
        }
    }

    public void openBandRequests(Room band) {
        if (band != null) {
            Fragment fragment = LikedFragment.newInstance(Constants.Data.LikedFragmentTypes.BAND_REQUESTS, band);
            openFragment(fragment, true);
        }
    }

    public void openInviteToBand(Room band) {
        if (band != null) {
            Fragment fragment = LikedFragment.newInstance(Constants.Data.LikedFragmentTypes.BAND_INVITE, band);
            openFragment(fragment, true);
        }
    }

    public void openMoments(Peer users) {
        if (users != null) {
            // Moments, chat and the linear profile are separate activities, started through
            // startNextActivity with the user as an extra.
            Intent intent = new Intent(this, ProfileMomentsActivity.class);
            intent.putExtra("BASE_SERVER_USER", users);
            startNextActivity(intent);
        }
    }

    public void openChat(Peer user) {
        if (user != null) {
            Intent intent = new Intent(this, DialogsActivity.class);
            intent.putExtra("BASE_SERVER_USER", user);
            startNextActivity(intent);
        }
    }

    public void openMomentsViews(final String postId) {
        // Empty or null post ids open nothing.
        if (!TextUtils.isEmpty(postId)) {
            Intent intent = new Intent(this, MomentsViewsActivity.class);
            intent.putExtra("POST_ID", postId);
            startNextActivity(intent);
        }
    }

    public void openLinearUserProfile(final Peer user, final Post startPost) {
        if (user != null && startPost != null) {
            Tracer.print(Json.toJson(startPost));
            Intent intent = new Intent(this, DetailPostActivity.class);
            intent.putExtra("POST", startPost);
            intent.putExtra("BASE_SERVER_USER", user);
            startNextActivity(intent);
        }
    }

    /**
     * Measured from the default display's metrics.
     */
    public int getScreenWidth() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int screenWidth = displaymetrics.widthPixels;

        return screenWidth;
    }

    public int getScreenHeight() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int screenHeight = displaymetrics.heightPixels;

        return screenHeight;
    }


    /**
     * Only the activity currently in front sends the comment, with the loading dialog shown
     * meanwhile. A non-null comment id means success and triggers UpdatePostCommentsUIEvent. The
     * dialog is hidden either way.
     */
    public void onEventAsync(AddPostCommentEvent event) {
        if (getApp().isCurrentActivity(this)) {
            showOrHideDialog(new DialogUIEvent("LOADING_DIALOG", true));
            String commentId = getAppNetworkManager().addCommentToPost(event.getText(), event.getPostId());
            if (commentId != null) {
                getEventBus().post(new UpdatePostCommentsUIEvent(event.getText(), event.getPostId(), commentId));
            }
            showOrHideDialog(new DialogUIEvent("LOADING_DIALOG", false));
        }
    }

    /**
     * The UI is told to update only when the server accepted the follow or unfollow.
     */
    public void onEventAsync(FollowEvent event) {
        if (getApp().isCurrentActivity(this)) {
            boolean isFollow = getAppNetworkManager().follow(event.getUserId(), event.isUnFollow());
            if (isFollow) {
                getEventBus().post(new UpdateFollowUIEvent(event.getUserId(), event.isUnFollow()));
            }
        }
    }

    /**
     * The result is ignored, since like() has already updated the post locally.
     */
    public void onEventAsync(LikeEvent event) {
        if (getApp().isCurrentActivity(this)) {
            getAppNetworkManager().like(event.getPostId(), event.isDelete());
        }
    }


    /**
     * Toggles the like locally before the server answers. The request is posted as LikeEvent with
     * isDelete true when the post was liked, and the post's flag and count change at once.
     * Example: an unliked post with 10 likes becomes liked with 11 and sends LikeEvent(id, false).
     * The views text view is passed as null, so view counts are not redrawn.
     */
    public void like(final Post post, final ImageView postLikesIV, final TextView postLikesTV, final ImageView heartForAnimationIV, final View viewForLikeByDoubleClick, final PostPhotoInterface postPhotoInterface, final int position) {
        boolean isLiked;

        if (!post.isLiked()) {
            isLiked = true;
        } else {
            isLiked = false;
        }

        getEventBus().post(new LikeEvent(post.getId(), !isLiked));

        post.setLiked(isLiked);
        post.setLikesCount(post.getLikesCount() + (isLiked ? 1 : -1));
        setLikesAndViewsButtons(post, postLikesIV, heartForAnimationIV, postLikesTV, null, viewForLikeByDoubleClick, postPhotoInterface, position);
    }


    /**
     * Binds the counts and click handlers for one post's like icon, like count and double-tap
     * area. A null post shows zero likes and views, and its like icon click does nothing.
     */
    public void setLikesAndViewsButtons(final Post post, final ImageView postLikesIV, final ImageView heartForAnimationIV, final TextView postLikesTV, final TextView postViewsTV, final View viewForLikeByDoubleClick, final PostPhotoInterface postPhotoInterface, final int position) {
        int likes = 0;
        int views = 0;
        boolean isLiked = false;
        if (post != null) {
            likes = post.getLikesCount();
            views = post.getViewsCount();
            isLiked = post.isLiked();
        }

        if (postLikesTV != null) {
            AppTextUtils.formatCountAndSetText(postLikesTV, likes);

            postLikesTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the like count opens the list of users who liked the post.
                    openLiked(post);
                }
            });
        }

        if (postViewsTV != null) {
            AppTextUtils.formatCountAndSetText(postViewsTV, views);
        }

        if (postLikesIV != null) {
            // The drawable depends on isLiked: liked posts get ic_post_unlike, others
            // ic_post_like.
            postLikesIV.setImageDrawable(getResources().getDrawable(isLiked ? R.drawable.ic_post_unlike : R.drawable.ic_post_like));
            postLikesIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (post == null) {
                        return;
                    }

                    like(post, postLikesIV, postLikesTV, heartForAnimationIV, viewForLikeByDoubleClick, postPhotoInterface, position);

                    // UpdatePostLikesUIEvent tells other screens showing the same post to refresh.
                    getEventBus().post(new UpdatePostLikesUIEvent(post));
                }
            });
        }


        if (viewForLikeByDoubleClick != null) {
            // Counts taps: the first tap schedules a check 250 ms later. A second tap before then
            // resets the counter, likes the post if it is not liked yet and plays the heart
            // animation, so the check finds 0 and skips the single-tap action. With no second tap,
            // the check sees 1 and passes the tap to onPostPhotoClick with the position.
            viewForLikeByDoubleClick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    doubleClickForLikeCounter++;

                    final Handler handler = new Handler();
                    final Runnable r = new Runnable() {
                        public void run() {
                            if (doubleClickForLikeCounter == 1 && postPhotoInterface != null) {
                                //Single click
                                postPhotoInterface.onPostPhotoClick(position);
                            }
                            doubleClickForLikeCounter = 0;
                        }
                    };

                    if (doubleClickForLikeCounter == 1) {
                        handler.postDelayed(r, 250);


                    } else if (doubleClickForLikeCounter == 2) {
                        //Double click
                        doubleClickForLikeCounter = 0;
                        if (post != null && !post.isLiked()) {
                            like(post, postLikesIV, postLikesTV, heartForAnimationIV, viewForLikeByDoubleClick, postPhotoInterface, position);

                            getEventBus().post(new UpdatePostLikesUIEvent(post));
                        }

                        // The heart plays even when the post was already liked.
                        startLikeAnimation(heartForAnimationIV);
                    }

                }

            });


        }
    }

    /**
     * Combines scale and fade on the heart. It grows from nothing over LIKE_ANIMATION_DURATION,
     * holds, and shrinks from 600 ms, while fading in over the first 133 ms and out from 667 ms to
     * 800 ms (667 + 133). The view is made visible as the set starts, and the handler clears the
     * animation and hides the view at 800 ms.
     */
    private void startLikeAnimation(final ImageView heartForAnimationIV) {
        if (heartForAnimationIV != null) {
            // false gives each animation its own interpolator instead of one shared one.
            AnimationSet set = new AnimationSet(false);
            ScaleAnimation scale1 = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scale1.setDuration(Constants.Data.LIKE_ANIMATION_DURATION);
            set.addAnimation(scale1);
            ScaleAnimation scale2 = new ScaleAnimation(1f, 1f, 1f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scale2.setDuration(400);
            scale2.setStartOffset(Constants.Data.LIKE_ANIMATION_DURATION);
            set.addAnimation(scale2);
            ScaleAnimation scale3 = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scale3.setDuration(Constants.Data.LIKE_ANIMATION_DURATION);
            scale3.setStartOffset(600);
            set.addAnimation(scale3);
            final int alphaAnimationDuration = 133;
            AlphaAnimation alphaAnimation1 = new AlphaAnimation(0f, 1f);
            alphaAnimation1.setDuration(alphaAnimationDuration);
            set.addAnimation(alphaAnimation1);
            AlphaAnimation alphaAnimation2 = new AlphaAnimation(1f, 0f);
            alphaAnimation2.setDuration(alphaAnimationDuration);
            alphaAnimation2.setStartOffset(667);
            set.addAnimation(alphaAnimation2);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    heartForAnimationIV.clearAnimation();
                    heartForAnimationIV.setVisibility(View.GONE);
                }
            }, 800);

            heartForAnimationIV.startAnimation(set);
            heartForAnimationIV.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Opens a chooser for gallery images, with every camera app that handles ACTION_IMAGE_CAPTURE
     * added as an extra choice and told to write to cameraFile.jpg in the app cache directory. The
     * caller's class name is saved in CommonStorage, and onActivityResult stores the picked URI
     * there too. Without a cache directory, only the error toast is shown.
     */
    public void getPhotoFromCameraOrGallery(final Object caller) {
        Tracer.print();

        CommonStorage.saveSelectImageCaller(caller.getClass().toString());

        File root = Utils.getAppCacheDir(this);

        if (root == null) {
            AlertHelper.toast(R.string.has_error_occurred);
            return;
        }


        File sdImageMainDirectory = new File(root, "cameraFile.jpg");
        // The old file is deleted so that onActivityResult, which falls back to this file when it
        // exists, does not take an earlier capture for a new one.
        sdImageMainDirectory.delete();
        outputFileUri = Uri.fromFile(sdImageMainDirectory);

        List<Intent> cameraIntents = new ArrayList<>();
        Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        List<ResolveInfo> listCam = getPackageManager().queryIntentActivities(captureIntent, 0);
        for (ResolveInfo res : listCam) {
            String packageName = res.activityInfo.packageName;
            Intent intent = new Intent(captureIntent);
            // Each camera app gets its own explicit intent so the EXTRA_OUTPUT target reaches each
            // one.
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, outputFileUri);
            cameraIntents.add(intent);
        }


        Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");

        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));

        startActivityForResult(chooserIntent, Constants.ActivityResultCodes.SELECT_PICTURE_OR_TAKE_PHOTO_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Tracer.print(Dumper.dump(data));
        if (resultCode == RESULT_OK) {
            // data may be null, then the camera output file is used
            if (requestCode == Constants.ActivityResultCodes.SELECT_PICTURE_OR_TAKE_PHOTO_REQUEST_CODE) {
                // When outputFileUri is null, it is rebuilt from the same cache path that
                // getPhotoFromCameraOrGallery uses.
                if (outputFileUri == null) {
                    File root = Utils.getAppCacheDir(this);
                    if (root != null) {
                        File sdImageMainDirectory = new File(root, "cameraFile.jpg");
                        outputFileUri = Uri.fromFile(sdImageMainDirectory);
                    }
                }

                Uri selectedImageUri = null;
                if (data != null) {
                    selectedImageUri = data.getData();
                }
                if (selectedImageUri == null && outputFileUri != null) {
                    String path = outputFileUri.getPath();
                    if (!TextUtils.isEmpty(path)) {
                        File cameraFile = new File(path);
                        if (cameraFile.exists()) {
                            selectedImageUri = outputFileUri;
                        }
                    }
                }
                if (selectedImageUri == null) {
                    AlertHelper.toast(getString(R.string.has_error_occurred));

                } else {
                    if ("file".equalsIgnoreCase(selectedImageUri.getScheme())) {
                        selectedImageUri = Uri.parse("file://" + selectedImageUri.getPath());
                    }
                }

                // With no URI found, toString throws on null and the catch leaves uriString null,
                // which is what gets saved.
                String uriString = null;
                try {
                    uriString = selectedImageUri.toString();
                } catch (Exception ignored) {}

                CommonStorage.saveSelectedImageUri(uriString);
            }
        }
        BaseMainScreenFragment f = (BaseMainScreenFragment) getApp().getCurrentBaseMainScreenFragment();
        if (f != null) {
            f.onActivityResult(requestCode, resultCode, data);
        }


    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // After the superclass, the results go on to PermissionHelper.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public AppSMSManager getAppSMSManager() {
        return appSMSManager;
    }

    /**
     * Only the activity whose SMS manager is named in the event sends, and sending starts on the
     * bus's background thread.
     */
    public void onEventAsync(SendSmsInvitationsEvent event) {
        if (event.getAppSMSManager() == appSMSManager) {
            appSMSManager.sendSMSAsync(event.getData());
        }
    }

    /**
     * Each subclass decides whether bottom tabs show. setActionBar and layoutMainScreen both check
     * it.
     */
    public abstract boolean isBottomTabsNeeded();
}
