package quamelor;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.vk.sdk.VKSdk;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import quamelor.fragments.BaseMainScreenFragment;
import quamelor.gcm.GcmHelper;
import quamelor.managers.SharedPreferencesManager;
import quamelor.models.apimodels.BaseServerUser;
import quamelor.models.apimodels.Peer;
import quamelor.models.apimodels.SignedServerUser;
import quamelor.utils.helpers.CrashlyticsHelper;
import quamelor.utils.helpers.StethoHelper;

/**
 * The application. Restores the session (API key and current user) saved by
 * SharedPreferencesManager, sets up the libraries, tracks the resumed activity and holds the
 * app-wide state that screens share.
 */
public class App extends Application {

    /**
     * The bands UI (band lists, band choice when publishing) is on.
     */
    private static final boolean SHOW_BANDS = true;

    private static App instance;
    private static boolean isDebug;

    private String userApiKey;
    private SignedServerUser currentUser;
    private volatile Activity currentActivity;
    private Fragment currentBaseMainScreenFragment;
    private Typeface mainActivityTitleFont;
    private Tracker defaultTracker;
    private volatile Location lastLocation;
    private long sendingSmsCodeLastTime;
    private String lastComment;
    private String postIdForLastComment;
    private boolean isFFmpegLibLoaded;
    private int feedListW;
    private int feedListH;
    private int feedPostPhotoH;
    private int likesAndViewsPanelWidth;

    public static App get() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // A debuggable build is a debug build.
        isDebug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        userApiKey = SharedPreferencesManager.getCurrentUserApiKey(this);
        if (!TextUtils.isEmpty(userApiKey)) {
            currentUser = SharedPreferencesManager.getCurrentUser(this);
        }

        CrashlyticsHelper.init(this);
        if (isDebugMode()) {
            StethoHelper.init(this);
        }

        DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(displayImageOptions)
                .build());

        VKSdk.initialize(this);

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });

        if (isLoggedIn()) {
            GcmHelper.registerPushes();
        }
    }

    public static boolean isDebug() {
        return isDebug;
    }

    /**
     * When the installed package was written, as "yyyy-MM-dd HH:mm"; empty when unknown.
     */
    public static String getBuildTime() {
        String sourceDir = instance == null ? null : instance.getApplicationInfo().sourceDir;
        long time = sourceDir == null ? 0 : new File(sourceDir).lastModified();
        return time == 0 ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(time));
    }

    public static boolean isShowBands() {
        return SHOW_BANDS;
    }

    public static boolean isCurrentUser(Peer peer) {
        return peer != null && isCurrentUser(peer.getId());
    }

    public static boolean isCurrentUser(BaseServerUser user) {
        return user != null && isCurrentUser(user.getId());
    }

    public static boolean isCurrentUser(String userId) {
        SignedServerUser user = instance == null ? null : instance.getCurrentUser();
        return user != null && !TextUtils.isEmpty(userId) && TextUtils.equals(user.getId(), userId);
    }

    /**
     * HTTP logging and the Stetho inspector are on in debug builds.
     */
    public boolean isDebugMode() {
        return isDebug();
    }

    public String getUserApiKey() {
        return userApiKey;
    }

    public void setUserApiKey(String userApiKey) {
        this.userApiKey = userApiKey;
    }

    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(userApiKey);
    }

    public SignedServerUser getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(SignedServerUser currentUser) {
        this.currentUser = currentUser;
    }

    /**
     * The current user as a Peer, or null when no one is signed in.
     */
    public Peer getCurrentPeer() {
        return Peer.newInstance(currentUser);
    }

    /**
     * True while this activity is the resumed one.
     */
    public boolean isCurrentActivity(Activity activity) {
        return activity != null && activity == currentActivity;
    }

    public Fragment getCurrentBaseMainScreenFragment() {
        return currentBaseMainScreenFragment;
    }

    public void setCurrentBaseMainScreenFragment(BaseMainScreenFragment fragment) {
        this.currentBaseMainScreenFragment = fragment;
    }

    public Typeface getMainActivityTitleFont() {
        if (mainActivityTitleFont == null) {
            mainActivityTitleFont = Typeface.createFromAsset(getAssets(), Constants.UI.MAIN_ACTIVITY_TITLE_FONT);
        }
        return mainActivityTitleFont;
    }

    /**
     * The Google Analytics tracker configured by res/xml/global_tracker.xml, made on first use.
     */
    public synchronized Tracker getDefaultTracker() {
        if (defaultTracker == null) {
            defaultTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
        }
        return defaultTracker;
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public void setLastLocation(Location lastLocation) {
        this.lastLocation = lastLocation;
    }

    public long getSendingSmsCodeLastTime() {
        return sendingSmsCodeLastTime;
    }

    public void setSendingSmsCodeLastTime(long sendingSmsCodeLastTime) {
        this.sendingSmsCodeLastTime = sendingSmsCodeLastTime;
    }

    public String getLastComment() {
        return lastComment;
    }

    public void setLastComment(String lastComment) {
        this.lastComment = lastComment;
    }

    public String getPostIdForLastComment() {
        return postIdForLastComment;
    }

    public void setPostIdForLastComment(String postIdForLastComment) {
        this.postIdForLastComment = postIdForLastComment;
    }

    public boolean isFFmpegLibLoaded() {
        return isFFmpegLibLoaded;
    }

    public void setFFmpegLibLoaded(boolean isFFmpegLibLoaded) {
        this.isFFmpegLibLoaded = isFFmpegLibLoaded;
    }

    public int getFeedListW() {
        return feedListW;
    }

    public void setFeedListW(int feedListW) {
        this.feedListW = feedListW;
    }

    public int getFeedListH() {
        return feedListH;
    }

    public void setFeedListH(int feedListH) {
        this.feedListH = feedListH;
    }

    public int getFeedPostPhotoH() {
        return feedPostPhotoH;
    }

    public void setFeedPostPhotoH(int feedPostPhotoH) {
        this.feedPostPhotoH = feedPostPhotoH;
    }

    public int getLikesAndViewsPanelWidth() {
        return likesAndViewsPanelWidth;
    }

    public void setLikesAndViewsPanelWidth(int likesAndViewsPanelWidth) {
        this.likesAndViewsPanelWidth = likesAndViewsPanelWidth;
    }
}
