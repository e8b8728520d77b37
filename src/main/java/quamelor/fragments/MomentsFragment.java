/*
 * Shows a camera page followed by one page per story (a History) in two linked ViewPagers: a
 * full-screen pager of fragments and a narrow avatar strip with progress arcs. init finds the
 * views, registers for bus events and download progress, builds the pages and then requests the
 * feed. loadHistories replaces the history list, starts media sync and rebuilds both adapters.
 * Both pagers share one listener, so selecting a page in either keeps pagePosition, the camera
 * fragment's active flag and the ArcView segment playback in step. Page 0 is the camera and
 * history i sits at page i + 1, so histories are looked up with index pageId - 1 throughout.
 */
package quamelor.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import quamelor.App;
import quamelor.Constants;
import quamelor.R;
import quamelor.activities.BaseActivity;
import quamelor.adapters.ViewPagerAdapter;
import quamelor.adapters.ViewPagerFragmentAdapter;
import quamelor.events.Bus;
import quamelor.events.ReloadMomentsEvent;
import quamelor.managers.AnalyticHelper;
import quamelor.managers.SharedPreferencesManager;
import quamelor.models.apimodels.Post;
import quamelor.models.histories.History;
import quamelor.models.histories.HistoryFeedResponse;
import quamelor.models.request.feed.HistoriesFeedRequest;
import quamelor.storage.CommonStorage;
import quamelor.utils.Callback;
import quamelor.utils.MainHandler;
import quamelor.utils.SoftArrayList;
import quamelor.utils.helpers.CrashlyticsHelper;
import quamelor.utils.helpers.Debuger;
import quamelor.utils.helpers.ServerHelper;
import quamelor.utils.helpers.SyncHelper;
import quamelor.utils.helpers.Tracer;
import quamelor.utils.helpers.ViewHelper;
import quamelor.utils.helpers.text.TextHelper;
import quamelor.utils.server.ResponseCallback;
import quamelor.views.ArcView;
import quamelor.views.CustomViewPager;

public class MomentsFragment extends BaseMainScreenFragment {

    /**
     * initPages adds the camera fragment before any history, so it is position 0 in the main
     * pager, and the code reads entry 0 of historyPages as the camera's avatar page.
     */
    private static final int CAMERA_PAGE_INDEX = 0;
    private TextView videoStatus;
    private View mView;
    private static MomentsFragment mInstance;
    private TextView loadStatus;
    private TextView buildInfo;
    /**
     * Read from CommonStorage on each successful feed load; its histories are written back through
     * CommonStorage.updatePreviewMoments each time a segment callback in pageSelectedAnimations
     * runs.
     */
    private HistoryFeedResponse mMomentsPreview;
    /**
     * Registered with SyncHelper on every init call; in debug builds it writes download speed,
     * file counts and total bytes into loadStatus.
     */
    private Callback<SyncHelper.JobInfo> loadInfoCallback;

    @Override
    protected void setViews(View view) {
        mView = view;
        init(mView);
        // The latest instance is kept statically. get() returns null until setViews has run, and
        // again once that instance's view is destroyed.
        mInstance = MomentsFragment.this;
    }

    /**
     * Kept in a field so initPages can detach the previous listener from both pagers before
     * attaching a new one; otherwise each rebuild would stack another listener and every page
     * event would be handled several times.
     */
    private ViewPager.OnPageChangeListener onPageChangeListener;

    /**
     * Runs from setViews and again from resumeVideos, in this order: bus registration, view
     * lookup, guide sizing, progress callback, page build, then the feed request. A failed bus
     * registration is ignored, so the rest of init still runs.
     */
    private void init (View view) {
        try {
            Bus.get().register(this);
        } catch (Exception ignored) {}

        pager = (CustomViewPager)view.findViewById(R.id.pager);
        // Drops any old adapter; initPages installs a fresh one further down.
        pager.setAdapter(null);
        avatarViewPager = (CustomViewPager) view.findViewById(R.id.avatarViewPager);
        loadStatus = (TextView) view.findViewById(R.id.loadStatus);
        buildInfo = (TextView) view.findViewById(R.id.buildInfo);
        if (App.isDebug())
            buildInfo.setText("build " + App.getBuildTime());
        videoStatus = (TextView) view.findViewById(R.id.videoStatus);
        // The same camera fragment instance is reused across init calls and feed reloads, so page
        // 0 stays the same object.
        if (photoCameraFragment == null) {
            photoCameraFragment = new CameraFragment();
        }
        pager.setOffscreenPageLimit(5);
        // ViewPager keeps this many pages on each side of the current one, which in practice keeps
        // every avatar page alive.
        avatarViewPager.setOffscreenPageLimit(1000);
        if(isAdded()) {
            momentsGuideTV = (TextView) view.findViewById(R.id.momentsGuideTV);
            int pageWidth = ViewHelper.dimenToPx(R.dimen.history_indicator_height);
            int screenWidth = ViewHelper.getScreenWidth();
            int momentsGuideArrowOffset = ViewHelper.getInteger(R.integer.moments_guide_arrow_right_offset);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) momentsGuideTV.getLayoutParams();
            // Worked example: with a 1080 px screen, a 120 px indicator and an offset of 40, the
            // guide is 540 + 120 + 40 = 700 px wide. It starts hidden; setMomentsGuideView decides
            // later whether it shows.
            params.width = (screenWidth / 2) + pageWidth + momentsGuideArrowOffset;
            momentsGuideTV.setLayoutParams(params);
            momentsGuideTV.setVisibility(View.GONE);
        }

        loadInfoCallback = new Callback<SyncHelper.JobInfo>() {
            @Override
            public void call(SyncHelper.JobInfo info) {
                // loadTime is in milliseconds. Zero is treated as one second so the division
                // cannot blow up, and the speed then equals bytesLoaded.
                double seconds = info.loadTime / 1000.0;
                if (seconds == 0) seconds = 1;
                double bytesPerSecond = info.bytesLoaded / seconds;
                // The cast binds before the multiply, so the fraction is dropped and the whole
                // bytes are then turned into bits. For example, 2,000,000 bytes in 4000 ms gives
                // 500,000 B/s, and 4,000,000 is passed to the formatter.
                String speed = TextHelper.humanReadableByteCount((long) bytesPerSecond * 8) + "it/s";
                if (App.isDebug())
                    loadStatus.setText((info.inProgress? "↓" : "✓") + " " + speed + " " + info.loadedFileCount + "/" + info.fileCount + " " + TextHelper.humanReadableByteCount(info.bytesLoaded));
            }
        };
        SyncHelper.addCallback(loadInfoCallback);

        initPages();
        setActiveFragment();
        loadHistories();
    }

    public static MomentsFragment get() {
        return mInstance;
    }

    /**
     * Reloads the feed whenever a ReloadMomentsEvent reaches this fragment while it is registered,
     * which is from init until onDetach.
     */
    public void onEventMainThread(ReloadMomentsEvent o) {
        loadHistories();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with the registration in init.
        Bus.get().unregister(this);
    }

    /**
     * Turns a scroll direction into a page delta. onScrollStarted uses it to find the neighbouring
     * avatar page a drag is heading toward.
     */
    public enum ScrollSide {
        LEFT, RIGHT, NONE;
        public int pageOffset() {
            switch (this) {
                case LEFT: return -1;
                case RIGHT: return 1;
            }
            return 0;
        }
        /**
         * Any value other than Gravity.LEFT or Gravity.RIGHT maps to NONE; the CENTER case returns
         * the same result as the fallback.
         */
        public static ScrollSide getFromGravity(int scrollDirection) {
            switch (scrollDirection) {
                case Gravity.LEFT: return LEFT;
                case Gravity.RIGHT: return RIGHT;
                case Gravity.CENTER: return NONE;
            }
            return NONE;
        }
    }

    @Override
    public void onResume () {
        super.onResume();

        AnalyticHelper.trackScreen("Экран просмотра моментов");
    }

    /**
     * Static, so it is shared by every instance. play() adds the current page's fragment each time
     * a segment callback starts a moment, and stopVideos walks this list.
     */
    private static SoftArrayList<HistoryFragment> mPlayers = new SoftArrayList<>();

    private CustomViewPager pager;
    private CustomViewPager avatarViewPager;

    private ViewPagerFragmentAdapter pagerAdapter = null;
    private ViewPagerAdapter avatarPagerAdapter = null;
    private CameraFragment photoCameraFragment = null;
    /**
     * Current position in both pagers: 0 is the camera and N is histories.get(N - 1). It is reset
     * to the camera on each feed load.
     */
    private int pagePosition = 0;
    private ArrayList<History> histories = new ArrayList<>();

    /**
     * Lets the shrink animation in onScrollStarted run only once per drag. It is cleared on the
     * first qualifying scroll frame and set again when scrolling goes idle.
     */
    boolean dragStartAnimation = true;
    private TextView momentsGuideTV;

    private int historyIndicatorSize = ViewHelper.getDimensionPixelSize(R.dimen.history_indicator_height);

    /**
     * On success it replaces histories, sorts them, prepends the stored preview, resets the
     * position to the camera, starts sync, and rebuilds the pages only if the fragment is attached
     * and its pages already exist.
     */
    protected void loadHistories() {
        Tracer.print();
        ServerHelper.send(new HistoriesFeedRequest(), new ResponseCallback<HistoryFeedResponse>() {
            @Override
            public void onSuccess(HistoryFeedResponse response) {
                histories = response.getHistories();

                Collections.sort(histories, new Comparator<History>() {
                    @Override
                    public int compare(History o1, History o2) {
                        // The negated Boolean.compare puts histories with unseen moments first.
                        // Collections.sort is stable, so [seen A, unseen B, seen C] becomes [B, A,
                        // C].
                        return Boolean.compare(o1.hasUnseen(), o2.hasUnseen()) * -1;
                    }
                });
                mMomentsPreview = CommonStorage.getMomentsPreview();
                // Preview histories go in front of the sorted ones, unsorted themselves, and only
                // when the preview reports unseen content.
                if(mMomentsPreview.hasUnseen())
                    histories.addAll(0, mMomentsPreview.getHistories());

                pagePosition = CAMERA_PAGE_INDEX;
                // Sync receives the list before initPages strips histories that are null or have
                // no moments.
                loadVideos();
                // onDestroyView nulls pagerAdapter, so a response that arrives after the view is
                // gone skips the rebuild.
                if (!isAdded() || pagerAdapter == null)
                    return;
                initPages();
            }
        });
    }

    /**
     * Creates new adapters on every call. The camera is added first, then one HistoryFragment per
     * remaining history, numbered i + 1 to match its pager position.
     */
    private void initPages () {
        pagerAdapter = new ViewPagerFragmentAdapter(Debuger.wrap(getChildFragmentManager()));

        // Камера
        pagerAdapter.addFragment(photoCameraFragment, "");
        ArrayList<HistoryFragment> historyFragments = new ArrayList<>();

        // Empty or null histories are removed from the shared list itself, not a copy, so the
        // histories.get(pageId - 1) lookups elsewhere stay aligned with the pages. Iterator.remove
        // avoids a ConcurrentModificationException.
        Iterator<History> iterator = histories.iterator();
        while (iterator.hasNext()){
            final History history = iterator.next();
            if(history == null || history.getMoments() == null || history.getMoments().size() == 0)
                iterator.remove();
        }

        for (int i = 0; i < histories.size(); i++) {
            final History history = histories.get(i);
            HistoryFragment f = HistoryFragment.newInstance(history, i + 1);
            historyFragments.add(f);
            pagerAdapter.addFragment(f, "");
        }
        avatarPagerAdapter = new ViewPagerAdapter(getActivity());
        avatarPagerAdapter.setHistories(histories);
        ArrayList<View.OnClickListener> avatarClickListeners = new ArrayList<>();
        for (int i = 0; i < histories.size(); i++) {
            // Each listener captures its own fixed page number.
            final int newPosition = i + 1;
            final View.OnClickListener avatarClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the avatar that is already selected opens the peer's profile, but
                    // only when the first moment has no raw video URL. A tap on any other avatar
                    // scrolls the main pager to that page with animation.
                    if (pagePosition == newPosition) {
                        try {
                            History history = histories.get(newPosition - 1);
                            boolean hasVideo = !TextUtils.isEmpty(history.getMoments().get(0).getVideoRawUrl());
                            if (!hasVideo) {
                                ((BaseActivity) getActivity()).openUserProfile(history.getPeer());
                            }
                        } catch (Exception e) {
                            Tracer.e(e);
                            CrashlyticsHelper.e(e);
                        }
                    }
                    else {
                        pager.setCurrentItem(newPosition, true);
                    }
                }
            };
            avatarClickListeners.add(avatarClickListener);
        }
        avatarPagerAdapter.setAvatarClickListeners(avatarClickListeners);
        // Настройка постраничного ViewPager
        int pageWidth = ViewHelper.dimenToPx(R.dimen.history_indicator_height);
        int screenWidth = ViewHelper.getScreenWidth();
        // Turning off clipping lets neighbouring avatars draw inside the padding, so the side
        // pages stay visible around the centred one.
        avatarViewPager.setClipToPadding(false);
        int padding = (screenWidth - pageWidth) / 2;
        ViewHelper.setPaddingLeft(avatarViewPager, padding);
        ViewHelper.setPaddingRight(avatarViewPager, padding);
        // Worked example: screen 1080 and page 120 give padding 480 on each side, and 120 / (1080
        // - 960) = 1.0. With page 121, padding is 479 and the width is 121 / 122 ≈ 0.99.
        float widthPercent = (float)pageWidth / (screenWidth - Math.abs(padding * 2));
        avatarPagerAdapter.setPageWidth(widthPercent);
        avatarPagerAdapter.setHistoryFragments(historyFragments);
        avatarViewPager.setAdapter(avatarPagerAdapter);
        // Включаем показ guide view если есть моменты
        setMomentsGuideView(histories.size() > 0);

        // Setting the main pager's position here opens the camera after a feed reload, because
        // loadHistories reset pagePosition first.
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(pagePosition);
        // Posted to run in a later main-thread message, after both adapters have been set, rather
        // than immediately.
        new MainHandler().post(new Runnable() {
            @Override
            public void run() {
                updateStatusVisibility();
            }
        });
        // Общий слушатель для обоих ViewPager
        if (onPageChangeListener != null) {
            pager.removeOnPageChangeListener(onPageChangeListener);
            avatarViewPager.removeOnPageChangeListener(onPageChangeListener);
        }
        onPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                onScrollStarted(position, positionOffset);
            }
            @Override
            public void onPageSelected(int position) {
                MomentsFragment.this.onPageSelected(position);
            }
            @Override
            public void onPageScrollStateChanged(int state) {
                // Only IDLE is handled; it marks the end of every drag or settle.
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        onScrollFinished();
                        break;
                }
            }
        };
        pager.addOnPageChangeListener(onPageChangeListener);
        avatarViewPager.addOnPageChangeListener(onPageChangeListener);
    }

    /**
     * Records that the guide has been seen, so setMomentsGuideView keeps it hidden from then on,
     * even after a restart.
     */
    private void setMomentsGuideShown() {
        if (isAdded()) {
            SharedPreferencesManager.setMomentsGuideShown(getActivity(), true);
            setMomentsGuideView(false);
        }
    }

    /**
     * Once the guide is recorded as shown it is always hidden. Until then it is visible exactly
     * when the argument is true, which initPages sets when at least one history remains.
     */
    private void setMomentsGuideView(boolean isShowIfNeeded) {
        if(isAdded()) {
            if (momentsGuideTV != null) {
                if (SharedPreferencesManager.isMomentsGuideShown(getActivity())) {
                    if (momentsGuideTV.getVisibility() == View.VISIBLE)
                        momentsGuideTV.setVisibility(View.GONE);
                } else {
                    momentsGuideTV.setVisibility(isShowIfNeeded ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    /**
     * Clears any running arc first, then runs one red segment lasting MAX_VIDEO_DURATION on the
     * camera's avatar arc; its segment callback does nothing.
     */
    public void animateRecordProgress () {
        stopAnimateRecordProgress();
        getCameraPage().arcView.setSegments(new ArcView.Segment(Color.parseColor("#F50000"), false, Constants.Data.CorrectDataLimitValues.MAX_VIDEO_DURATION, new Callback<ArcView.Segment>() {
            @Override
            public void call(ArcView.Segment o) {

            }
        }));
        getCameraPage().arcView.runAnimation();
    }

    public void stopAnimateRecordProgress () {
        // Failures are ignored, so this can be called before the avatar adapter exists.
        try { getCameraPage().arcView.reset(); } catch (Exception ignored) {}
    }

    public ViewPagerAdapter.HistoryViewPack getCameraPage () {
        return avatarPagerAdapter.historyPages.get(CAMERA_PAGE_INDEX);
    }

    public ViewPagerAdapter.HistoryViewPack getCurrentPage () {
        // Assumes that entry N of historyPages is the avatar page for pager position N.
        return avatarPagerAdapter.historyPages.get(pagePosition);
    }

    private void onScrollStarted (int position, float positionOffset) {
        // The 0.1 threshold is passed to ViewHelper to decide when the drag offset counts as a
        // direction.
        int gravity = ViewHelper.getScrollDirection(pagePosition, position, positionOffset, 0.1f);
        ScrollSide scrollSide = ScrollSide.getFromGravity(gravity);
        if (scrollSide == ScrollSide.LEFT || scrollSide == ScrollSide.RIGHT) {
            if (dragStartAnimation) {
                dragStartAnimation = false;
                // On the first frame of a drag that leaves the current page, the current arc and
                // the neighbour's status and arc animate to 0.8 scale over 100 ms.
                final ViewPagerAdapter.HistoryViewPack page = avatarPagerAdapter.historyPages.get(pagePosition);
                ArrayList<Animator> animatorList = new ArrayList<>();
                try {
                    ViewPagerAdapter.HistoryViewPack nextPage = avatarPagerAdapter.historyPages.get(pagePosition + scrollSide.pageOffset());
                    ViewHelper.addScaleAnimation(animatorList, 0.8f, nextPage.status);
                    ViewHelper.addScaleAnimation(animatorList, 0.8f, nextPage.arcView);
                } catch (Exception ignored) {}
                ViewHelper.addScaleAnimation(animatorList, 0.8f, page.arcView);
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(animatorList);
                animatorSet.setDuration(100);
                animatorSet.start();
            }
        }
    }

    private void onScrollFinished () {
        // Re-arms the drag animation and settles the scales around the current page.
        dragStartAnimation = true;
        ViewPagerAdapter.HistoryViewPack page = avatarPagerAdapter.historyPages.get(pagePosition);
        dockItem(page);
    }

    /**
     * Both pagers call this through the shared listener. When one pager selects a page, the other
     * is moved with setCurrentItem, which calls this again. The equality checks below stop the two
     * pagers from bouncing back and forth.
     */
    private void onPageSelected (final int position) {
        pagePosition = position;
        setActiveFragment();
        View.OnClickListener cameraClickListener = null;
        if (pagePosition != CAMERA_PAGE_INDEX) {
            // Built only off the camera page; on the camera page the tag is set to null.
            cameraClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pagePosition != CAMERA_PAGE_INDEX) {
                        pager.setCurrentItem(CAMERA_PAGE_INDEX, true);
                    }
                }
            };
        }
        // Moving to any history page records the guide as seen.
        if (position > 0)
            setMomentsGuideShown();
        try {
            avatarPagerAdapter.takePictureImageView.setTag(R.id.swipe_to_camera_click_listener, cameraClickListener);
            final ViewPagerAdapter.HistoryViewPack page = avatarPagerAdapter.historyPages.get(pagePosition);
            // Errors in this block, such as a missing avatar page or take-picture view, are
            // logged, and the rest of the block is skipped.
            pageSelectedAnimations(page);
            if (pager.getCurrentItem() != page.pageId)
                pager.setCurrentItem(page.pageId);
            if (avatarViewPager.getCurrentItem() != page.pageId)
                avatarViewPager.setCurrentItem(page.pageId);
        } catch (Exception e) {
            Tracer.e(e);
        }
    }

    private void loadVideos () {
        Tracer.print();

        SyncHelper.syncMoments(histories);
    }

    private void pageSelectedAnimations(final ViewPagerAdapter.HistoryViewPack page) {
        // Every other page has its arc reset and its moment stopped before this page's playback is
        // set up.
        for (ViewPagerAdapter.HistoryViewPack p : avatarPagerAdapter.historyPages) {
            if (p.pageId != page.pageId) {
                p.arcView.reset();
                if (p.fragment != null)
                    p.fragment.stopMoment();
            }
        }
        // The camera page gives index -1, so it gets no segments or playback.
        int index = page.pageId - 1;
        if (index >= 0) {
            final History history = histories.get(index);
            ArcView arcView = page.arcView;
            arcView.clearSegments();
            // One segment per moment, with its colour chosen by index and its seen flag and
            // duration taken from the post. A moment that fails to build is logged and skipped,
            // and the loop goes on.
            for (int i = 0; i < history.getMoments().size(); i++) {
                try {
                    final Post post = history.getMoments().get(i);
                    arcView.addSegment(new ArcView.Segment(ArcView.Segment.getColor(i), post.isMomentSeen(), post.getMomentDurationMs(), new Callback<ArcView.Segment>() {
                        @Override
                        public void call(final ArcView.Segment segment) {
                            // Segment callbacks act only while this page is still selected. They
                            // link the fragment's play and pause to the arc, start the moment,
                            // save the preview and refresh the status dots.
                            if (page.pageId == pagePosition) {
                                page.fragment.setPlayCallback(new Runnable() {
                                    @Override
                                    public void run() {
                                        Tracer.print("resumeAnimation");
                                        page.arcView.resumeAnimation();
                                    }
                                });
                                page.fragment.setPauseCallback(new Runnable() {
                                    @Override
                                    public void run() {
                                        Tracer.print("pauseAnimation");
                                        page.arcView.pauseAnimation();
                                    }
                                });
                                showDebugInfo();
                                play();
                                updateSegment(segment);
                            }
                        }

                        private void showDebugInfo() {
                        }

                        private void play() {
                            try {
                                // Recorded so stopVideos can later stop this fragment.
                                mPlayers.add(page.fragment);
                                page.fragment.playMoment(post);
                            } catch (Exception e) {
                                Tracer.e(e);
                                CrashlyticsHelper.e(e);
                            }
                        }

                        private void updateSegment(final ArcView.Segment segment) {
                            CommonStorage.updatePreviewMoments(mMomentsPreview.getHistories());
                            // Marks the segment as shown before the status dots are recomputed.
                            segment.shown = true;
                            updateStatusVisibility();
                        }
                    }));
                }
                catch (Exception e) {
                    Tracer.e(e);
                }
            }
            // Acts only if the page is still current: it stops the moment and advances.
            arcView.setFinishCallback(new Runnable() {
                @Override
                public void run() {
                    if (page.pageId == pagePosition) {
                        page.fragment.stopMoment();
                        nextMoment();
                    }
                }
            });
            arcView.runAnimation();
        }
    }

    /**
     * Advances the current arc to its next segment. When ArcView reports none left, it moves to
     * the next page and wraps from the last page to page 1, skipping the camera. For example, with
     * the camera plus 3 histories (size 4) and current page 3, next is 4, which equals the size,
     * so it becomes 1.
     */
    public void nextMoment () {
        Tracer.print();
        ViewPagerAdapter.HistoryViewPack currentPage = getCurrentPage();
        if (!currentPage.arcView.nextSegment()) {
            int nextPage = currentPage.pageId + 1;
            if (nextPage == avatarPagerAdapter.historyPages.size())
                nextPage = 1;
            pager.setCurrentItem(nextPage);
        }
    }

    /**
     * Over 100 ms, other pages' status views grow back to full size and their arcs shrink to 0.8,
     * while the docked page's status shrinks to 0.8 and its arc grows to full size.
     */
    private void dockItem(final ViewPagerAdapter.HistoryViewPack page) {
        ArrayList<Animator> animatorList = new ArrayList<>();
        updateStatusVisibility();
        for (ViewPagerAdapter.HistoryViewPack p : avatarPagerAdapter.historyPages) {
            if (p.pageId != page.pageId) {
                ViewHelper.addScaleAnimation(animatorList, 1, p.status);
                ViewHelper.addScaleAnimation(animatorList, 0.8f, p.arcView);
            }
        }
        ViewHelper.addScaleAnimation(animatorList, 0.8f, page.status);
        ViewHelper.addScaleAnimation(animatorList, 1, page.arcView);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animatorList);
        animatorSet.setDuration(100);
        animatorSet.start();
    }

    private void updateStatusVisibility() {
        for (ViewPagerAdapter.HistoryViewPack p : avatarPagerAdapter.historyPages) {
            // A status dot is visible only when its history has unseen moments. The camera page
            // looks up index -1, which throws and is ignored.
            try { p.status.setVisibility(histories.get(p.pageId - 1).hasUnseen() ? View.VISIBLE : View.GONE); } catch (Exception ignored) {}
        }
        // Snaps every arc except the current one to 0.8 at once, without animation.
        for (ViewPagerAdapter.HistoryViewPack p : avatarPagerAdapter.historyPages) {
            if (p.pageId != pagePosition) {
                p.arcView.setScaleX(0.8f);
                p.arcView.setScaleY(0.8f);
            }
        }
    }

    public void stopVideos() {
        Tracer.print();
        // Each fragment is stopped on its own, and a failure does not stop the rest.
        for (HistoryFragment f : mPlayers.getList()) {
            try {
                f.stopMoment();
            } catch (Exception ignored) {}
        }
    }

    @Override
    protected void setActions() {}

    public void resumeVideos() {
        // Reruns all of init on the stored view, including the page rebuild and a new feed
        // request.
        init(mView);
    }

    @Override
    protected int getViewId() {
        return R.layout.fragment_camera_with_history_view_pager;
    }

    @Override
    public int getActionBarType() {
        return Constants.UI.ActionBarType.NO_ACTION_BAR_WITH_TRANSPARENT_STATUS_BAR;
    }

    @Override
    public String getActivityTitle() {
        return null;
    }

    @Override
    public boolean isTopTabsNeeded() {
        return false;
    }

    /**
     * The camera fragment is active only while page 0 is selected, and it is called only when its
     * state actually changes.
     */
    private void setActiveFragment() {
        if (pagePosition == CAMERA_PAGE_INDEX) {
            if (!photoCameraFragment.isActiveFragment())
                photoCameraFragment.setActiveFragment(true);
        }
        else {
            if (photoCameraFragment.isActiveFragment())
                photoCameraFragment.setActiveFragment(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulling pagerAdapter is also the signal that makes a late feed response skip initPages.
        if(pager != null) {
            pager.setAdapter(null);
            pagerAdapter = null;
        }
        if (mInstance == this)
            mInstance = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // outState is left untouched here, and super is handed null instead of it.
        super.onSaveInstanceState(null);
    }

}
