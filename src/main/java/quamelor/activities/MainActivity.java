/*
 * Hosts the main tabbed screen: a bottom bar of five tabs, a shared fragment area, and a camera
 * and moments layer shown over it. Tab taps, tab extras in new intents and push-notification
 * extras all go through openTab or the pending-action fields. Pending actions that arrive while
 * the activity is not resumed are stored and replayed in onResume once isResumed is true. Gallery
 * image paths are loaded on an event-driven call and published for LibraryInterface callers.
 * Runtime permission results are mirrored into static flags that other code reads through static
 * getters.
 */
package quamelor.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import quamelor.Constants;
import quamelor.R;
import quamelor.events.innerdata.GetLibraryImagesEvent;
import quamelor.events.innerdata.ShowAndClearFeedEvent;
import quamelor.events.ui.UpdateChatMessageCounterUIEvent;
import quamelor.events.ui.UpdateLibraryImagesUIEvent;
import quamelor.events.ui.UpdateNotificationCounterUIEvent;
import quamelor.fragments.BaseMainScreenFragment;
import quamelor.fragments.DialogsFragment;
import quamelor.fragments.ExploreFragment;
import quamelor.fragments.FeedFragment;
import quamelor.fragments.MomentsFragment;
import quamelor.fragments.ProfileFragment;
import quamelor.gcm.GcmHelper;
import quamelor.interfaces.LibraryInterface;
import quamelor.managers.CameraHelper;
import quamelor.managers.SharedPreferencesManager;
import quamelor.models.LibraryImage;
import quamelor.models.PushNotificationData;
import quamelor.models.apimodels.Peer;
import quamelor.models.apimodels.Post;
import quamelor.services.ChatService;
import quamelor.utils.helpers.CrashlyticsHelper;
import quamelor.utils.helpers.Dumper;
import quamelor.utils.helpers.Log;
import quamelor.utils.helpers.PermissionHelper;
import quamelor.utils.helpers.Tracer;
import quamelor.utils.helpers.ViewHelper;
import quamelor.utils.helpers.tasks.TaskManager;
import quamelor.views.SnackbarHelper;

/**
 * Serves the device gallery to fragments through LibraryInterface and reacts to UI and data events
 * delivered by the base activity's event bus.
 */
public class MainActivity extends BaseActivity implements LibraryInterface {

    /**
     * Intent extra keys written by buildIntent; only checkTabSwitch, run from onNewIntent, reads
     * the tab number, so a fresh creation always opens FEED from initData.
     */
    public static final String ARG_TAB_NUMBER = "tab_number";
    public static final String ARG_SCROLL_TOP = "scroll_top";

    /**
     * Static so other classes can query them without a MainActivity reference; the shown code only
     * ever sets them to true, in onResume, so once granted they stay true for the process.
     */
    private static boolean isStoragePermitted = false;
    private static boolean isCameraPermitted = false;
    private static boolean isRecordAudioPermitted = false;

    /**
     * Constant order is relied on twice: ordinal() is sent as ARG_TAB_NUMBER and decoded with
     * values()[n], and it matches the left-to-right bar order used for the selection marker
     * offsets, so reordering breaks both.
     */
    public enum Tab {

        FEED,
        CHAT,
        CAMERA,
        SEARCH,
        PROFILE
    }

    /**
     * Highlight images behind each tab button; all five are null until initBottomTabs finds them,
     * and setSelectionInBottomTab does nothing while any is null.
     */
    private ImageView feedTabSelectionIV = null;
    private ImageView searchTabSelectionIV = null;
    private ImageView cameraTabSelectionIV = null;
    private ImageView chatTabSelectionIV = null;
    private ImageView profileTabSelectionIV = null;

    /**
     * Kept as fields because their icons are swapped later when the chat and notification counters
     * change.
     */
    ImageButton chatTabBtn = null;
    ImageButton profileTabBtn = null;

    /**
     * Replaced as a whole by onEventAsync, never mutated in place, so a list already returned by
     * getImages is not altered by a later reload.
     */
    private List<LibraryImage> libraryImages = new ArrayList<>();
    /**
     * True only between onResume and onPause; decides whether intent actions run at once or are
     * stored for the next resume.
     */
    private boolean isResumed = false;

    /**
     * Pending actions captured while not resumed; each is consumed and cleared by
     * checkOpenNotifications or checkOpenChat.
     */
    private PushNotificationData pushNotificationData = null;
    private Peer userToOpenChat = null;

    /**
     * Widths of the tab bar background bitmap that have a matching offset table; any other width
     * falls back to the 720 table.
     */
    private static final int INDICATION_1080_W = 1080;
    private static final int INDICATION_720_W = 720;
    private static final int INDICATION_540_W = 540;
    private static final int INDICATION_360_W = 360;

    /*Border points:
    Tab1 - left 0 px
    Tab2 - left 142 px
    Tab3 - left 292 px
    Tab4 - left 422 px
    Tab5 - left 578 px*/
    private static final int[] TABS_OFFSETS_FOR_720_W = new int[]{
            142, 292, 422, 578
    };

    /**
     * The same four tab borders as the 720 table, measured against a bar background of the
     * matching width.
     */
    private static final int[] TABS_OFFSETS_FOR_360_W = new int[]{
            72, 146, 210, 289
    };

    private static final int[] TABS_OFFSETS_FOR_540_W = new int[]{
            107, 219, 316, 434
    };

    private static final int[] TABS_OFFSETS_FOR_1080_W = new int[]{
            214, 438, 635, 868
    };

    public static boolean isStoragePermitted() {

        return isStoragePermitted;
    }

    public static boolean isCameraPermitted() {

        return isCameraPermitted;
    }

    public static boolean isRecordAudioPermitted() {

        return isRecordAudioPermitted;
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses a running MainActivity: activities above it are finished
     * and the existing instance receives onNewIntent instead of being recreated.
     */
    public static Intent buildIntent(Context context) {

        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    public static Intent buildIntent(Context context, Tab tab, boolean scrollTop) {

        Intent intent = buildIntent(context);
        // Stored as ordinal, so FEED is 0 and PROFILE is 4, matching the range check in
        // checkTabSwitch.
        intent.putExtra(ARG_TAB_NUMBER, tab.ordinal());
        intent.putExtra(ARG_SCROLL_TOP, scrollTop);
        return intent;
    }

    /**
     * Defaults scrollTop to true.
     */
    public static Intent buildIntent(Context context, Tab tab) {

        return buildIntent(context, tab, true);
    }

    /**
     * container holds the tab fragments and momentsContainer the moments screen; showCamera and
     * hideCamera toggle them so exactly one of the pair is visible.
     */
    private View container;
    private FrameLayout cameraContainer;
    private View momentsContainer;
    /**
     * Set when ShowAndClearFeedEvent arrives while paused; onResume opens FEED and clears it.
     */
    private boolean isSetFeedAfterResumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Tracer.print(Dumper.dump(savedInstanceState));

        // Views must exist first: initData may call openTab, which reaches setSelectionInBottomTab
        // and needs the selection images found by initBottomTabs.
        initViews(savedInstanceState);
        initData(savedInstanceState);
    }

    @Override
    public boolean hasLibraryImages() {

        // False both before the first load and when the query found no usable paths.
        return libraryImages.size() > 0;
    }

    /**
     * Runs for each GetLibraryImagesEvent, which onResume posts once storage permission is held;
     * it queries the media store for image paths newest first, converts them to URLs and stores
     * them, then posts UpdateLibraryImagesUIEvent so the UI can refresh.
     */
    public void onEventAsync(GetLibraryImagesEvent event) {

        List<LibraryImage> images = new LinkedList<>();
        Cursor cc = null;

        try {
            // Only the file path column is requested; DATE_TAKEN appears only in the sort order.
            String[] column = {MediaStore.Images.Media.DATA};
            String orderBy = MediaStore.Images.Media.DATE_TAKEN + " DESC";
            cc = getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    column,
                    null,
                    null,
                    orderBy
            );

            if (cc != null) {
                int index = cc.getColumnIndexOrThrow(column[0]);
                cc.moveToFirst();

                for (int i = 0; i < cc.getCount(); i++) {
                    // Rows with a null path are skipped without counting toward the limit, so the
                    // list can be shorter than the row count.
                    cc.moveToPosition(i);

                    String strUrl = cc.getString(index);

                    if (strUrl != null) {
                        Uri uri = Uri.parse(strUrl);
                        if (uri != null && TextUtils.isEmpty(uri.getScheme())) {
                            strUrl = "file://" + strUrl;
                        }

                        LibraryImage image = new LibraryImage();
                        image.setUrl(strUrl);
                        images.add(image);

                        // Stops as soon as the list reaches the configured maximum; with a maximum
                        // of 100 and 500 rows, only the 100 newest paths are kept.
                        if (images.size() == Constants.Data.CorrectDataLimitValues.MAX_LIBRARY_IMAGES_COUNT)
                            break;
                    }
                }
            }

        } catch (Exception e) {
            Log.e("quamelorError", "MainActivity GetLibraryImagesEvent " + e);
        }

        // Closed after the try so the cursor is released even when a column lookup or row read
        // threw.
        if (cc != null) {
            cc.close();
        }

        // Images gathered before any exception are still published, and the update event is posted
        // either way.
        libraryImages = new ArrayList<>(images);

        getEventBus().post(new UpdateLibraryImagesUIEvent());
    }

    private void initViews(Bundle savedInstanceState) {

        container = findViewById(R.id.container);
        cameraContainer = (FrameLayout) findViewById(R.id.cameraViewContainer);
        momentsContainer = findViewById(R.id.momentsContainer);

        // On recreation the fragment manager restores the moments fragment from saved state, so
        // adding it again would stack a second copy.
        if (savedInstanceState == null)
            initMomentsFragment();

        initBottomTabs();
        initCamera();
    }

    private void initMomentsFragment() {

        // commitAllowingStateLoss lets the replace go through even if state has already been
        // saved, at the cost of it not being saved.
        getDebugFragmentManager()
                .beginTransaction()
                .replace(R.id.momentsContainer, new MomentsFragment())
                .commitAllowingStateLoss();
    }

    public void initCamera() {

        Tracer.print();
        // Clears the previous preview first, since this runs on every resume and after a fresh
        // camera grant, and only one CameraView should live in the container.
        cameraContainer.removeAllViews();
        // The screen is the frame the preview size is picked for and videos are scaled into.
        CameraHelper.setFrameSize(ViewHelper.getScreenSize());
        CameraHelper.setWaitForCameraStart(true);
        cameraContainer.addView(new CameraHelper.CameraView(this));
    }

    public void showCamera() {

        Tracer.print();
        // INVISIBLE rather than GONE keeps the hidden layer laid out, so switching back does not
        // force a relayout.
        container.setVisibility(View.INVISIBLE);
        momentsContainer.setVisibility(View.VISIBLE);

        try {
            // Exceptions from the moments fragment are logged and reported instead of crashing the
            // visibility switch; the null check covers get() returning no instance.
            MomentsFragment momentsFragment = MomentsFragment.get();
            if (momentsFragment != null) {
                momentsFragment.resumeVideos();
            }

        } catch (Exception e) {
            Tracer.e(e);
            CrashlyticsHelper.e(e);
        }
    }

    public void hideCamera() {

        Tracer.print();
        container.setVisibility(View.VISIBLE);
        momentsContainer.setVisibility(View.INVISIBLE);

        try {
            MomentsFragment momentsFragment = MomentsFragment.get();
            if (momentsFragment != null) {
                momentsFragment.stopVideos();
            }

        } catch (Exception e) {
            Tracer.e(e);
            CrashlyticsHelper.e(e);
        }
    }

    /**
     * showFeed and hideFeed resume and stop feed videos the same way, guarding against a missing
     * fragment and reporting any exception.
     */
    public void showFeed() {

        try {
            FeedFragment feedFragment = FeedFragment.get();
            if (feedFragment != null) {
                feedFragment.updateVideos();
            }

        } catch (Exception e) {
            Tracer.e(e);
            CrashlyticsHelper.e(e);
        }
    }

    public void hideFeed() {

        try {
            FeedFragment feedFragment = FeedFragment.get();
            if (feedFragment != null) {
                feedFragment.stopVideos();
            }

        } catch (Exception e) {
            Tracer.e(e);
            CrashlyticsHelper.e(e);
        }
    }

    private void initData(Bundle savedInstanceState) {

        isSetFeedAfterResumed = false;

        // Only on a fresh start; after recreation the restored fragment stays on screen.
        if (savedInstanceState == null) {
            openTab(Tab.FEED);
        }

        // Started here and stopped in onDestroy, so the chat service lives as long as this
        // activity instance.
        ChatService.start(this);
        // The push token goes to the server for the user signed in now (also right after a login).
        GcmHelper.registerPushes();
    }

    @Override
    public void onDestroy() {

        // Stopped before super.onDestroy, mirroring its start in onCreate.
        ChatService.stop();

        super.onDestroy();
    }

    private boolean checkPlayServices() {

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();

        int playServicesAvailability = googleAPI.isGooglePlayServicesAvailable(this);
        if (playServicesAvailability != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(playServicesAvailability)) {
                googleAPI.getErrorDialog(this,
                        playServicesAvailability,
                        Constants.ActivityResultCodes.PLAY_SERVICES_RESOLUTION_REQUEST_CODE).show();
            }
            return false;
        }
        return true;
    }

    private void initBottomTabs() {

        RelativeLayout bottomTabsLL = (RelativeLayout) findViewById(R.id.bottomTabsRL);

        if (bottomTabsLL != null) {
            ImageButton feedTabBtn = (ImageButton) bottomTabsLL.findViewById(R.id.feedTabBtn);
            ImageButton searchTabBtn = (ImageButton) bottomTabsLL.findViewById(R.id.searchTabBtn);
            ImageButton cameraTabBtn = (ImageButton) bottomTabsLL.findViewById(R.id.cameraTabBtn);
            chatTabBtn = (ImageButton) bottomTabsLL.findViewById(R.id.chatTabBtn);
            profileTabBtn = (ImageButton) bottomTabsLL.findViewById(R.id.profileTabBtn);

            feedTabSelectionIV = (ImageView) bottomTabsLL.findViewById(R.id.feedTabSelectionIV);
            searchTabSelectionIV = (ImageView) bottomTabsLL.findViewById(R.id.searchTabSelectionIV);
            cameraTabSelectionIV = (ImageView) bottomTabsLL.findViewById(R.id.cameraTabSelectionIV);
            chatTabSelectionIV = (ImageView) bottomTabsLL.findViewById(R.id.chatTabSelectionIV);
            profileTabSelectionIV = (ImageView) bottomTabsLL.findViewById(R.id.profileTabSelectionIV);

            int screenW = getScreenWidth();
            // The background bitmap's width selects which offset table applies, so both tables and
            // this width must describe the same artwork.
            int tabsBgW = BitmapFactory.decodeResource(
                    getResources(),
                    R.drawable.extabs_bar_bg
            ).getWidth();


            // Fallback for widths other than 360, 540 or 1080; in that case indication and tabsBgW
            // differ, so the two ratios below differ.
            int indication = INDICATION_720_W;
            int[] tabs = TABS_OFFSETS_FOR_720_W;

            if (tabsBgW == INDICATION_360_W) {
                indication = INDICATION_360_W;
                tabs = TABS_OFFSETS_FOR_360_W;
            } else if (tabsBgW == INDICATION_540_W) {
                indication = INDICATION_540_W;
                tabs = TABS_OFFSETS_FOR_540_W;
            } else if (tabsBgW == INDICATION_1080_W) {
                indication = INDICATION_1080_W;
                tabs = TABS_OFFSETS_FOR_1080_W;
            }

            // ratioTabs scales table offsets to the screen and ratioTabsBg scales bitmap widths.
            // E.g. screen 1080 with a 720 bar gives 1.5 for both, placing the chat marker at 142 x
            // 1.5 = 213 px and the profile marker at 578 x 1.5 = 867 px.
            float ratioTabs = screenW / (float) indication;
            float ratioTabsBg = screenW / (float) tabsBgW;


            int feedTabSelectionW = BitmapFactory.decodeResource(
                    getResources(),
                    R.drawable.extabs_bar_selected1
            ).getWidth();
            RelativeLayout.LayoutParams feedTabPrms =
                    (RelativeLayout.LayoutParams) feedTabSelectionIV.getLayoutParams();
            // Marker widths follow the bar background scale; the int cast truncates, so 143 x 1.5
            // = 214.5 becomes 214.
            feedTabPrms.width = (int) (feedTabSelectionW * ratioTabsBg);
            // The feed tab is the leftmost, so its marker starts at the bar's left edge.
            feedTabPrms.setMargins(0, 0, 0, 0);
            feedTabSelectionIV.setLayoutParams(feedTabPrms);


            int chatTabSelectionW = BitmapFactory.decodeResource(
                    getResources(),
                    R.drawable.extabs_bar_selected2
            ).getWidth();
            RelativeLayout.LayoutParams chatTabPrms =
                    (RelativeLayout.LayoutParams) chatTabSelectionIV.getLayoutParams();
            chatTabPrms.width = (int) (chatTabSelectionW * ratioTabsBg);
            // Markers are placed by left margin in enum order: chat uses tabs[0], camera tabs[1],
            // search tabs[2] and profile tabs[3].
            chatTabPrms.setMargins((int) (tabs[0] * ratioTabs), 0, 0, 0);
            chatTabSelectionIV.setLayoutParams(chatTabPrms);


            int cameraTabSelectionW = BitmapFactory.decodeResource(
                    getResources(),
                    R.drawable.extabs_bar_selected3
            ).getWidth();
            RelativeLayout.LayoutParams cameraTabPrms =
                    (RelativeLayout.LayoutParams) cameraTabSelectionIV.getLayoutParams();
            cameraTabPrms.width = (int) (cameraTabSelectionW * ratioTabsBg);
            cameraTabPrms.setMargins((int) (tabs[1] * ratioTabs), 0, 0, 0);
            cameraTabSelectionIV.setLayoutParams(cameraTabPrms);


            int searchTabSelectionW = BitmapFactory.decodeResource(
                    getResources(),
                    R.drawable.extabs_bar_selected4
            ).getWidth();
            RelativeLayout.LayoutParams searchTabPrms =
                    (RelativeLayout.LayoutParams) searchTabSelectionIV.getLayoutParams();
            searchTabPrms.width = (int) (searchTabSelectionW * ratioTabsBg);
            searchTabPrms.setMargins((int) (tabs[2] * ratioTabs), 0, 0, 0);
            searchTabSelectionIV.setLayoutParams(searchTabPrms);


            int profileTabSelectionW = BitmapFactory.decodeResource(
                    getResources(),
                    R.drawable.extabs_bar_selected5
            ).getWidth();
            RelativeLayout.LayoutParams profileTabPrms =
                    (RelativeLayout.LayoutParams) profileTabSelectionIV.getLayoutParams();
            profileTabPrms.width = (int) (profileTabSelectionW * ratioTabsBg);
            profileTabPrms.setMargins((int) (tabs[3] * ratioTabs), 0, 0, 0);
            profileTabSelectionIV.setLayoutParams(profileTabPrms);


            // Listeners and counter icons are set only when every one of the five buttons is
            // found.
            if (feedTabBtn != null
                    && searchTabBtn != null
                    && cameraTabBtn != null
                    && chatTabBtn != null
                    && profileTabBtn != null) {

                feedTabBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openTab(Tab.FEED);
                    }
                });

                cameraTabBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openTab(Tab.CAMERA);
                    }
                });

                searchTabBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openTab(Tab.SEARCH);
                    }
                });

                chatTabBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openTab(Tab.CHAT);
                    }
                });

                profileTabBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openTab(Tab.PROFILE);
                    }
                });

                // Sets the initial icons; later changes arrive through the counter UI events.
                updateChatMessageCounter();
                updateNotificationsCounter();
            }
        }
    }

    /**
     * Builds a new fragment for the tab; when that tab's fragment type is already showing,
     * scrollUpIfNeed scrolls it instead and the new one is dropped, otherwise the fragment is
     * tagged with its tab and opened.
     */
    private void openTab(Tab tab) {

        Tracer.print("tab = " + tab);

        switch (tab) {
            case FEED:
                Fragment feedFragment = new FeedFragment();
                if (!scrollUpIfNeed(feedFragment)) {
                    ViewHelper.addTabArgument(feedFragment, tab);
                    setAppState(feedFragment);
                }
                break;

            case CHAT:
                Fragment chatFragment = new DialogsFragment();
                if (!scrollUpIfNeed(chatFragment)) {
                    ViewHelper.addTabArgument(chatFragment, tab);
                    setAppState(chatFragment);
                }
                break;

            case CAMERA:
                Fragment cameraFragment = new MomentsFragment();
                if (!scrollUpIfNeed(cameraFragment)) {
                    ViewHelper.addTabArgument(cameraFragment, tab);
                    setAppState(cameraFragment);
                }
                break;

            case SEARCH:
                Fragment exploreFragment = new ExploreFragment();
                if (!scrollUpIfNeed(exploreFragment)) {
                    ViewHelper.addTabArgument(exploreFragment, tab);
                    setAppState(exploreFragment);
                }
                break;

            case PROFILE:
                // The profile tab always shows the signed-in user's profile.
                Fragment profileFragment = ProfileFragment.newInstance(getApp().getCurrentPeer(), true, false);
                if (!scrollUpIfNeed(profileFragment)) {
                    ViewHelper.addTabArgument(profileFragment, tab);
                    setAppState(profileFragment);
                }
                break;
        }
    }

    /**
     * While paused the request is only flagged, because opening a fragment before resume is
     * deferred like other actions.
     */
    public void onEventMainThread(ShowAndClearFeedEvent event) {

        if (isResumed) {
            openTab(Tab.FEED);
        } else {
            isSetFeedAfterResumed = true;
        }
    }

    @Override
    public void onPause() {

        super.onPause();

        // Cleared right after super.onPause so actions arriving from now on are stored rather than
        // run.
        isResumed = false;

        Tracer.print();
        // Camera and moments video are stopped while paused; onResume rebuilds the camera view.
        CameraHelper.stopCamera();

        try {
            MomentsFragment momentsFragment = MomentsFragment.get();
            if (momentsFragment != null) {
                momentsFragment.stopVideos();
            }

        } catch (Exception e) {
            Tracer.e(e);
            CrashlyticsHelper.e(e);
        }
    }

    @Override
    public void onResume() {

        // Captured before the permission callback so the callback can tell a grant made during
        // this resume from one that already existed.
        final boolean wasCameraPermitted = hasCamera();

        PermissionHelper.safeRun(this, new Runnable() {
            @Override
            public void run() {
                if (hasStorage()) {
                    // Storage permission also starts the gallery load, which fills libraryImages
                    // through onEventAsync.
                    isStoragePermitted = true;
                    getEventBus().post(new GetLibraryImagesEvent());
                }

                if (hasLocation()) {
                    listenLocation();
                }

                if (hasCamera()) {
                    isCameraPermitted = true;
                    isRecordAudioPermitted = true;
                    // The preview is rebuilt right away only when camera access was just granted.
                    if (!wasCameraPermitted) {
                        initCamera();
                    }
                }

                Tracer.print("hasStorage = " + hasStorage());
                Tracer.print("hasCamera = " + hasCamera());
                Tracer.print("hasLocation = " + hasLocation());

                // Any one of storage, camera or coarse location missing shows the prompt; its
                // action opens this app's system settings page.
                if (!hasStorage() || !hasCamera() || !hasLocation()) {
                    new SnackbarHelper().showWithAction(
                            findViewById(R.id.snackBarContainer),
                            getString(R.string.permissions_snackbar_msg),
                            getString(R.string.set_permissions),
                            R.color.white_color,
                            R.color.snackbar_green,
                            new SnackbarHelper.OnFinishListener() {
                                @Override
                                public void onAction() {

                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    // The package: URI tells the settings screen which app's
                                    // details to show.
                                    intent.setData(Uri.parse("package:" + getPackageName()));
                                    startActivity(intent);
                                }

                                @Override
                                public void onDismiss() {

                                }
                            });
                }
            }
        }, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.LOCATION_HARDWARE,
                Manifest.permission.ACCESS_FINE_LOCATION);

        // isResumed is set only after super.onResume, so work in the base class still sees the
        // activity as not resumed.
        super.onResume();

        isResumed = true;
        // Replays actions stored while paused, in order: notification, chat, then a deferred FEED
        // request.
        checkOpenNotifications();
        checkOpenChat();

        if (isSetFeedAfterResumed) {
            isSetFeedAfterResumed = false;
            openTab(Tab.FEED);
        }

        Tracer.print();
        // Rebuilds the camera view on every resume because onPause stopped the camera.
        initCamera();

        TaskManager.sync();
    }

    private boolean hasLocation() {

        // Location counts as granted from coarse location alone; fine location is requested but
        // not checked.
        return PermissionHelper.has(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private boolean hasStorage() {

        return PermissionHelper.has(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private boolean hasCamera() {

        // Camera readiness needs both camera and audio permission, which is why
        // isRecordAudioPermitted is set together with isCameraPermitted.
        return PermissionHelper.has(getActivity(),
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
    }

    private MainActivity getActivity() {

        return this;
    }

    @Override
    public void setSelectionInBottomTab() {

        // Uses whatever fragment is current, so it must run after openFragment has switched to the
        // new one.
        setSelectionInBottomTab(getCurrentFragment());
    }

    public void setSelectionInBottomTab(Fragment fragment) {

        Tracer.print();

        if (feedTabSelectionIV != null
                && searchTabSelectionIV != null
                && cameraTabSelectionIV != null
                && chatTabSelectionIV != null
                && profileTabSelectionIV != null) {

            // All markers are hidden first so at most one stays visible.
            feedTabSelectionIV.setVisibility(View.INVISIBLE);
            searchTabSelectionIV.setVisibility(View.INVISIBLE);
            cameraTabSelectionIV.setVisibility(View.INVISIBLE);
            chatTabSelectionIV.setVisibility(View.INVISIBLE);
            profileTabSelectionIV.setVisibility(View.INVISIBLE);

            // The tab comes from the argument openTab attached, not from the fragment's class.
            Tab tab = ViewHelper.getTabArgument(fragment);

            Tracer.print("tab = " + tab);
            switch (tab) {
                case FEED:
                    feedTabSelectionIV.setVisibility(View.VISIBLE);
                    break;

                case CHAT:
                    chatTabSelectionIV.setVisibility(View.VISIBLE);
                    break;

                case CAMERA:
                    cameraTabSelectionIV.setVisibility(View.VISIBLE);
                    break;

                case SEARCH:
                    searchTabSelectionIV.setVisibility(View.VISIBLE);
                    break;

                case PROFILE:
                    profileTabSelectionIV.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * Opens the fragment, highlights its tab and then reprocesses the launch intent, so pending
     * notification, chat or camera flags there act on top of the new tab; each step's exception is
     * logged and reported rather than crashing.
     */
    private void setAppState(Fragment fragment) {

        try {
            openFragment(fragment, true, true);
            setSelectionInBottomTab();
            // Safe to repeat on every tab change because checkNotifications clears each flag it
            // handles.
            checkNotifications(getIntent());

        } catch (Throwable e) {
            Tracer.e(e);
            CrashlyticsHelper.e(e);
        }
    }

    /**
     * Returns true when the requested tab's fragment type is already current, meaning it was
     * handled in place; e.g. tapping Feed on the feed scrolls it to the top instead of replacing
     * it.
     */
    private boolean scrollUpIfNeed(Fragment fragment) {

        boolean openAndScrolled = false;

        Fragment currentFragment = getCurrentFragment();

        if (fragment != null
                && currentFragment != null
                && fragment.getClass() == currentFragment.getClass()) {

            // Another user's profile is replaced, not scrolled
            if (!(currentFragment instanceof ProfileFragment)
                    || ((ProfileFragment) currentFragment).isCurrentUser()) {

                // Counts as handled even when the current fragment cannot scroll, so it is still
                // not replaced.
                openAndScrolled = true;
                if (currentFragment instanceof BaseMainScreenFragment) {
                    ((BaseMainScreenFragment) currentFragment).scrollUp();
                }
            }
        }

        return openAndScrolled;
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        // Notifications are checked before the tab switch; for a paused activity isResumed is
        // still false here, so they are stored and replayed in onResume.
        checkNotifications(intent);
        checkTabSwitch(intent);
    }

    private void checkTabSwitch(Intent intent) {

        if (intent != null) {
            // -1 marks a missing extra and fails the range check below.
            int tabNumber = intent.getIntExtra(ARG_TAB_NUMBER, -1);

            // 0 to 4 are the ordinals of the five Tab constants.
            boolean isValidTabNumber = tabNumber >= 0 && tabNumber <= 4;
            if (isValidTabNumber) {
                openTab(Tab.values()[tabNumber]);
            }
        }
    }

    private void checkNotifications(Intent intent) {

        if (intent != null) {
            // USER is read once up front and serves both the notification data and the chat
            // target.
            String type = intent.getStringExtra("NOTIFICATION_TYPE");
            Peer user = (Peer) intent.getSerializableExtra("USER");
            Peer band = (Peer) intent.getSerializableExtra("BAND");

            Tracer.print(Dumper.dump(intent));

            // Either flag leads to the same notifications path.
            boolean isOpenNotifications = intent.getBooleanExtra("IS_OPEN_BAND_PROFILE", false)
                    || intent.getBooleanExtra("IS_OPEN_NOTIFICATIONS", false);

            if (isOpenNotifications) {

                // Flags are reset on the intent itself so setAppState, which rechecks getIntent,
                // does not run the same action twice.
                intent.putExtra("IS_OPEN_BAND_PROFILE", false);
                intent.putExtra("IS_OPEN_NOTIFICATIONS", false);

                String commentId = intent.getStringExtra("COMMENT_ID");
                Post post = (Post) intent.getSerializableExtra("POST");
                String sourcePeerNick = intent.getStringExtra("USER_NICK");

                // Comment and post are cleared together when either is present, so a later pass
                // sees neither.
                if (!TextUtils.isEmpty(commentId) || post != null) {
                    intent.putExtra("COMMENT_ID", (String) null);
                    intent.putExtra("POST", (Post) null);
                }

                if (!TextUtils.isEmpty(sourcePeerNick)) {
                    intent.putExtra("USER_NICK", (String) null);
                }

                PushNotificationData pushNotificationData = new PushNotificationData();
                pushNotificationData.setCommentId(commentId);
                pushNotificationData.setPost(post);
                pushNotificationData.setActingUserNick(sourcePeerNick);
                pushNotificationData.setPeer(user);
                pushNotificationData.setBand(band);
                pushNotificationData.setType(type);

                // While not resumed only the latest data is kept; a second notification before
                // resume replaces the first.
                if (!isResumed) {
                    this.pushNotificationData = pushNotificationData;
                } else {
                    openNotifications(pushNotificationData);
                }
            }

            // Chat opens only when a USER extra is present; the flag is still cleared without one.
            boolean isOpenChat = intent.getBooleanExtra("IS_OPEN_CHAT", false);

            if (isOpenChat) {
                intent.putExtra("IS_OPEN_CHAT", false);

                // USER is nulled here, so a later pass over this intent has no chat target.
                if (user != null) {
                    intent.putExtra("USER", (Peer) null);

                    if (!isResumed) {
                        userToOpenChat = user;
                    } else {
                        openChat(user);
                    }
                }
            }

            boolean isOpenCamera = intent.getBooleanExtra("IS_OPEN_CAMERA", false);

            if (isOpenCamera) {
                intent.putExtra("IS_OPEN_CAMERA", false);
                // Switches straight to the camera tab without deferral, even when not resumed.
                openTab(Tab.CAMERA);
            }
        }
    }

    /**
     * Clears the pending data after use so each notification opens once.
     */
    private void checkOpenNotifications() {

        if (isResumed && pushNotificationData != null) {
            openNotifications(pushNotificationData);
            pushNotificationData = null;
        }
    }

    private void checkOpenChat() {

        if (isResumed && userToOpenChat != null) {
            openChat(userToOpenChat);
            userToOpenChat = null;
        }
    }

    @Override
    public List<LibraryImage> getImages() {

        // Returns the live list; it is empty until the first load finishes.
        return libraryImages;
    }

    @Override
    public boolean isBottomTabsNeeded() {

        // The main screen always shows the bottom tab bar.
        return true;
    }

    private void updateChatMessageCounter() {

        if (chatTabBtn != null) {

            boolean hasNewMessages = false;
            // With no signed-in user the plain icon is shown; otherwise the flag is read for that
            // user's id.
            if (getApp().getCurrentUser() != null)
                hasNewMessages = SharedPreferencesManager.hasNewChatMessages(this, getApp().getCurrentUser().getId());
            chatTabBtn.setImageDrawable(getResources().getDrawable(hasNewMessages
                    ? R.drawable.ic_extabs_bar_chat_dot
                    : R.drawable.ic_extabs_bar_chat));
        }
    }

    public void onEventMainThread(UpdateChatMessageCounterUIEvent event) {

        updateChatMessageCounter();
    }

    private void updateNotificationsCounter() {

        if (profileTabBtn != null) {

            // Same pattern as the chat counter, but the flag is not tied to a user id.
            boolean hasNewNotifications = SharedPreferencesManager.hasNewNotifications(this);

            profileTabBtn.setImageDrawable(getResources().getDrawable(hasNewNotifications
                    ? R.drawable.ic_extabs_bar_profile_ind
                    : R.drawable.ic_extabs_bar_profile));
        }
    }

    /**
     * Lets other components refresh the profile tab icon without holding a reference to this
     * activity.
     */
    public void onEventMainThread(UpdateNotificationCounterUIEvent event) {

        updateNotificationsCounter();
    }

}
