/*
 * Plays a history of moments inside a parent MomentsFragment, one photo or video at a time.
 * newInstance packs the history as JSON into the arguments, and the views are wired one
 * main-thread message after the view is created. playMoment marks a moment seen and releases any
 * earlier player. It then shows the photo or starts ExoHelper on the video. If the file has not
 * been downloaded yet, it pauses and waits for a MomentLoadedEvent to retry. The host's play and
 * pause callbacks report whether content is actually on screen.
 */
package quamelor.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;

import quamelor.App;
import quamelor.R;
import quamelor.activities.BaseActivity;
import quamelor.events.Bus;
import quamelor.events.MomentLoadedEvent;
import quamelor.managers.AnalyticHelper;
import quamelor.models.apimodels.Post;
import quamelor.models.histories.History;
import quamelor.models.request.feed.MarkMomentRequest;
import quamelor.utils.Callback;
import quamelor.utils.GraphicsUtils;
import quamelor.utils.MainHandler;
import quamelor.utils.exoPlayer.ExoHelper;
import quamelor.utils.helpers.CrashlyticsHelper;
import quamelor.utils.helpers.HandlerThreadHelper;
import quamelor.utils.helpers.Json;
import quamelor.utils.helpers.ServerHelper;
import quamelor.utils.helpers.Tracer;
import quamelor.utils.helpers.ViewHelper;

public class HistoryFragment extends BaseFragment {

    private History history;
    private ImageView imageView;
    private View chatButton;
    private View moreButton;

    private TextView momentViewsTV;
    private Post mLastMoment;
    private ViewGroup videoContainer;
    private ImageView profilePhotoIV;
    private View guiContainer;
    private TextView postProfileNameTV;
    private boolean isPreviewShowed;
    private View momentViewsLL;
    private boolean isCurrentUser = false;
    private static HandlerThreadHelper playbackPositionCheckThread = new HandlerThreadHelper();
    private int position;
    /**
     * Reads the first moment for the preview path and video flag, so a history with no moments
     * throws here. The history itself is stored as JSON under HISTORY and parsed again in initUi.
     */
    public static HistoryFragment newInstance(History history, int position) {
        Post moment = history.getMoments().get(0);
        File file = moment.getFile().file;
        String previewPath = file.getAbsolutePath();

        HistoryFragment historyFragment = new HistoryFragment();
        Bundle args = new Bundle();
        args.putString("HISTORY", Json.toJson(history));
        args.putString("IMAGE_PATH", previewPath);
        args.putBoolean("IS_VIDEO", moment.isVideo());
        args.putInt("POSITION", position);
        historyFragment.setArguments(args);
        return historyFragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticHelper.trackScreen("Экран истории(из камеры)");
        AnalyticHelper.trackEvent("Просмотр истории");
    }

    @Override
    protected int getViewId() {
        return R.layout.fragment_photo_view;
    }

    @Override
    protected void setViews(View main) {

    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Because this runs as a posted runnable, the views, arguments and bus registration are
        // set up after onViewCreated returns. Fields such as imageView stay null until that
        // message runs.
        new MainHandler().post(new Runnable() {
            @Override
            public void run() {
                initUi(view);
            }
        });
    }

    private void initUi(View main) {
        imageView = (ImageView) main.findViewById(R.id.photoIV);

        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        chatButton = main.findViewById(R.id.chatButton);

        moreButton = main.findViewById(R.id.moreButton);

        momentViewsLL = main.findViewById(R.id.momentViewsLL);
        momentViewsTV = (TextView) main.findViewById(R.id.momentViewsTV);
        profilePhotoIV = (ImageView) main.findViewById(R.id.profilePhotoIV);
        postProfileNameTV = (TextView) main.findViewById(R.id.postProfileNameTV);

        profilePhotoIV.setVisibility(View.GONE);
        postProfileNameTV.setVisibility(View.GONE);

        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ((BaseActivity) getActivity()).openChat(history.getPeer());
                } catch (Exception e) {
                    Tracer.e(e);
                    CrashlyticsHelper.e(e);
                }
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMoreMenu(view);
            }
        });

        videoContainer = (ViewGroup) main.findViewById(R.id.textureViewContainer);

        guiContainer = main.findViewById(R.id.guiContainer);

        ViewHelper.addStatusBarPadding(guiContainer);

        View historyTopLayer = main.findViewById(R.id.historyTopLayer);
        // Tapping the top layer advances to the next moment. This requires the parent fragment to
        // be a MomentsFragment.
        historyTopLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MomentsFragment) getParentFragment()).nextMoment();
            }
        });

        position = getArguments().getInt("POSITION");

        history = Json.fromJson(getArguments().getString("HISTORY"), History.class);
        try {
            // The chat button shows only when the first moment has an empty raw video URL. If the
            // moment list is missing or empty, the exception is logged and the button keeps its
            // layout visibility.
            chatButton.setVisibility((history != null && TextUtils.isEmpty(history.getMoments().get(0).getVideoRawUrl())) ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            Tracer.e(e);
        }
        isCurrentUser = false;
        if(history != null && history.getUser() != null) {
            isCurrentUser = App.isCurrentUser(history.getUser().getId());
        }

        showPreview();

        // Registered last, after the views have been found, and unregistered in onDetach.
        Bus.get().register(this);

    }

    private void showMoreMenu(View view) {
        // The menu is offered only after a moment has been played, because it needs mLastMoment's
        // id and file URL.
        if(getActivity() instanceof BaseActivity && mLastMoment != null) {
            ((BaseActivity)getActivity()).showMomentMoreActionsDialog(isCurrentUser, mLastMoment.getId(), mLastMoment.getFile().url, this);
        }
    }

    @Override
    public void onDetach() {
        Bus.get().unregister(this);
        if (exoHelper != null){
            exoHelper.releasePlayer();
        }
        super.onDetach();
    }

    /**
     * Bus callback for a finished download. If playMoment stopped to wait for a file, it is
     * retried with mLastMoment, which markSeenAndReleasePlayer stored before the file check.
     * Otherwise showPreview runs if no moment has been played yet.
     */
    public void onEventMainThread(MomentLoadedEvent event) {
        if(waitForMoment) {
            try {
                playMoment(mLastMoment);
            } catch (Exception e) {
                Tracer.e(e);
                CrashlyticsHelper.e(e);
            }
        } else {
            if(!isPreviewShowed) {
                showPreview();
            }
        }
    }




    @Override
    protected void setActions() {

    }

    private int mPlayerState;

    private void showPreview() {
    }

    public void setPlayCallback(Runnable playCallback) {
        mPlayCallback = playCallback;
    }

    /**
     * Invoked once a photo is shown or a video reaches the ready state. It must be set before
     * playMoment, because it is called without a null check.
     */
    private Runnable mPlayCallback;
    /**
     * Invoked while content is not yet showing, such as during a download or before a video is
     * ready. It is also required before playMoment.
     */
    private Runnable mPauseCallback;
    private ExoHelper exoHelper;
    private volatile Uri currentUri;

    /**
     * Set when playMoment finds the file not yet downloaded. It tells onEventMainThread to retry,
     * and is cleared on success or by stopMoment.
     */
    private boolean waitForMoment;


    public void setPauseCallback(Runnable pauseCallback) {
        mPauseCallback = pauseCallback;
    }

    /**
     * The moment is recorded as last and the old player released before the file check. This lets
     * a later retry replay this moment, and no earlier video keeps playing while waiting.
     */
    public void playMoment(Post moment) {
        Tracer.print("stop");
        markSeenAndReleasePlayer(moment);

        File file = downloadedFileOrWait(moment);
        if (file == null) return;
        waitForMoment = false;
        Uri uri = fileUri(file);
        currentUri = uri;

        if (moment.isVideo()) {
            playVideo(uri);
        } else {
            showPhoto(uri);
        }
        updateMomentViewsCount(moment);
    }

    private void showPhoto(Uri uri) {
        videoContainer.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);
        // Photos are loaded with the screen size as target. The play callback runs right after the
        // display call.
        ImageSize targetSize = new ImageSize(getBaseActivity().getScreenWidth(), getBaseActivity().getScreenHeight());
        GraphicsUtils.displayImageWithCheckRotate(getBaseActivity(), imageView, "" + uri, targetSize, true, 0L);

        mPlayCallback.run();
    }

    private void playVideo(Uri uri) {
        // The host is paused first and resumed only when the listener reports state 3, so it stays
        // paused while the player prepares.
        mPauseCallback.run();


        videoContainer.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.GONE);
        Tracer.print("run video");
        Bundle params = new Bundle();

        params.putStringArray("uri_list", new String[]{uri.toString()});
        // A new ExoHelper is made for each video. The previous one was released in
        // markSeenAndReleasePlayer.
        exoHelper = new ExoHelper();
        exoHelper.setView(getActivity(), videoContainer);

        exoHelper.setParams(params);

        exoHelper.setPlaybackListener(new Callback<Integer>() {
            @Override
            public void call(Integer playerState) {
                mPlayerState = playerState;
                switch (mPlayerState) {
                    // player is ready
                    case 3:
                        mPlayCallback.run();
                        break;
                }
            }
        });
        exoHelper.initializePlayer();
    }

    private Uri fileUri(File file) {
        return Uri.parse("file://" + file.getAbsolutePath());
    }

    /**
     * A missing or zero-length file counts as not downloaded. The method then pauses the host,
     * sets waitForMoment and returns null, so playMoment stops.
     */
    @Nullable
    private File downloadedFileOrWait(Post moment) {
        File file = moment.getFile().file;
        Tracer.print("play \n" + moment.getFile().url);
        if (!file.exists() || file.length() == 0) {
            waitForMoment = true;
            mPauseCallback.run();
            file = null;
        }
        return file;
    }

    private void markSeenAndReleasePlayer(Post moment) {
        // The seen mark is sent to the server and set locally on every call, including a retry
        // after a download.
        ServerHelper.send(new MarkMomentRequest(moment.getId()));
        moment.setMomentSeen(true);

        isPreviewShowed = true;

        mLastMoment = moment;
        if (exoHelper != null) exoHelper.releasePlayer();
    }

    private void updateMomentViewsCount(Post moment) {
        // These views can still be null if playMoment runs before initUi's posted message.
        if(momentViewsLL != null && momentViewsTV != null) {
            if(isCurrentUser && moment != null) {
                int momentViews = moment.getViewsCount();
                momentViewsTV.setText(momentViews + "");

                if(momentViewsLL.getVisibility() != View.VISIBLE) {
                    momentViewsLL.setVisibility(View.VISIBLE);
                }
                if(momentViews > 0) {
                    momentViewsLL.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    });
                } else {
                    momentViewsLL.setOnClickListener(null);
                }
            } else {
                if(momentViewsLL.getVisibility() == View.VISIBLE) {
                    momentViewsLL.setVisibility(View.GONE);
                }

            }
        }
    }


    /**
     * Clearing waitForMoment stops a later download event from restarting the last moment after it
     * was stopped.
     */
    public void stopMoment() {
        waitForMoment = false;
        if (exoHelper != null) exoHelper.releasePlayer();
    }
}
