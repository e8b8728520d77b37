/*
 * Shows a photo or video that was captured or picked, lets the user choose a band to post it
 * under, and publishes it as a moment. onCreate reads the arguments that select the media type,
 * and initUi builds the screen on a later main-thread message. Tapping publish runs makePost. A
 * photo is uploaded on a task thread and then a moment request is sent; a video is copied into a
 * cache folder and handed to TaskManager. mBandId is written by the band dialog and read by
 * makePost, and the progress helpers post their view changes to the main thread because the photo
 * path calls them from the upload task.
 */
package quamelor.fragments;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;

import quamelor.App;
import quamelor.R;
import quamelor.activities.BaseActivity;
import quamelor.activities.MainActivity;
import quamelor.activities.PostActivity;
import quamelor.dialogs.ListDialog;
import quamelor.events.Bus;
import quamelor.events.ReloadMomentsEvent;
import quamelor.managers.AnalyticHelper;
import quamelor.managers.VideoHelper;
import quamelor.models.RoomsAdapterItem;
import quamelor.models.apimodels.BaseServerUser;
import quamelor.models.common.MediaSource;
import quamelor.models.common.MediaType;
import quamelor.models.common.PostDuration;
import quamelor.models.common.PostLocation;
import quamelor.models.common.PostType;
import quamelor.models.request.posts.NewMomentRequest;
import quamelor.storage.CommonStorage;
import quamelor.utils.MainHandler;
import quamelor.utils.Utils;
import quamelor.utils.bitmap.glide.CircleTransformation;
import quamelor.utils.helpers.AlertHelper;
import quamelor.utils.helpers.CrashlyticsHelper;
import quamelor.utils.helpers.Dumper;
import quamelor.utils.helpers.Json;
import quamelor.utils.helpers.KeyboardHelper;
import quamelor.utils.helpers.PaginationLoader;
import quamelor.utils.helpers.Profiler;
import quamelor.utils.helpers.ServerHelper;
import quamelor.utils.helpers.SingleTaskHelper;
import quamelor.utils.helpers.Tracer;
import quamelor.utils.helpers.ViewHelper;
import quamelor.utils.helpers.file.FileHelper;
import quamelor.utils.helpers.tasks.TaskManager;
import quamelor.utils.server.ResponseWrapper;

public class PostMomentFragment extends Fragment {

    private String mBandId; // is null if is your profile
    private boolean isImage;
    /**
     * Only chooses between the CAMERA and GALLERY media source passed to analytics and
     * TaskManager.
     */
    private boolean isFromCamera;
    /**
     * A non-null path means video. It is checked after isImage, so if both are set, mMediaType
     * ends up VIDEO.
     */
    private String videoPath;

    //Views
    private TextView publishPhotoTV;
    private ProgressBar uploadProgressBar;
    private View progressContainer;
    private ImageView imageView;
    private ImageView bandProfilePhotoIV;
    private ViewGroup rootLayout;

    /**
     * Owns playback on textureView; released in onDestroy.
     */
    VideoHelper videoHelper = new VideoHelper();
    /**
     * Set in initUi. If neither a photo nor a video was passed, it stays null and makePost takes
     * its non-photo branch.
     */
    private MediaType mMediaType;
    private TextureView textureView;
    /**
     * Taken from PostActivity in initUi and uploaded exactly as it is when a photo is posted.
     */
    private Bitmap imageBitmap;
    private View ftueLayer;
    TextView ftueTextView;
    private PaginationLoader<RoomsAdapterItem> mPaginationLoader = new PaginationLoader<>();

    /**
     * Wraps the caller's bundle in a new Bundle so the fragment holds its own mapping; a null
     * bundle leaves the arguments unset.
     */
    public static Fragment newInstance(Bundle arguments) {
        PostMomentFragment fragment = new PostMomentFragment();
        if (arguments != null) {
            fragment.setArguments(new Bundle(arguments));
        }
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the screen to analytics on every resume, under a fixed screen name.
        AnalyticHelper.trackScreen("\u042d\u043a\u0440\u0430\u043d \u043f\u043e\u0441\u0442\u0438\u043d\u0433\u0430 \u043c\u043e\u043c\u0435\u043d\u0442\u0430");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Extract arguments
        isImage = getArguments().getBoolean("IS_IMAGE");
        isFromCamera = getArguments().getBoolean("IS_FROM_CAMERA");
        videoPath = getArguments().getString("VIDEO_PATH");

        Tracer.print(Dumper.dump(getArguments()));

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_post_moment, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initUi runs on a later main-thread message instead of inline, so the views are wired
        // after onViewCreated returns.
        MainHandler mainHandler = new MainHandler();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                initUi(view);
            }
        });
    }

    private void initUi(View view) {

        // May be null. The check near the end of this method closes the screen in that case.
        imageBitmap = PostActivity.getImage();
        imageView = (ImageView) view.findViewById(R.id.imageView);
        View videoTopLayer = view.findViewById(R.id.videoTopLayer);
        uploadProgressBar = (ProgressBar) view.findViewById(R.id.uploadProgressBar);
        progressContainer = view.findViewById(R.id.progressContainer);
        ViewHelper.addStatusBarPadding(progressContainer);
        bandProfilePhotoIV = (ImageView) view.findViewById(R.id.bandProfilePhotoIV);
        bandProfilePhotoIV.setVisibility(App.isShowBands() ? View.VISIBLE : View.GONE);
        textureView = (TextureView) view.findViewById(R.id.textureView);
        publishPhotoTV = (TextView) view.findViewById(R.id.publishPhotoTV);
        publishPhotoTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracer.print();
                makePost();
            }
        });

        //Fill views
        imageView.setVisibility(isImage ? View.VISIBLE : View.GONE);
        // The photo view and the video surface are shown independently, from isImage and from
        // videoPath.
        textureView.setVisibility(videoPath != null ? View.VISIBLE : View.GONE);
        videoHelper.setTextureView((ViewGroup) view.findViewById(R.id.textureContainer), textureView);
        if (isImage) {
            mMediaType = MediaType.PHOTO;
            showImage();
        }
        if (videoPath != null){
            mMediaType = MediaType.VIDEO;
            showVideo();
        }
        // Tapping the overlay toggles between play and pause, based on the helper's current
        // playing state.
        videoTopLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracer.print();
                if (videoHelper.isPlaying()) {
                    videoHelper.pause();
                }
                else {
                    videoHelper.play();
                }
            }
        });

        //Show current user's avatar
        mBandId = null;
        // Every build of the UI resets the post target to the user's own profile and shows their
        // avatar. A failure here is only traced, which leaves the band icon empty.
        BaseServerUser user = App.get().getCurrentUser();
        try {
            String avatarUrl = user.getAvatarUrl();
            showAvatar(avatarUrl);
        } catch (Exception e){
            Tracer.e(e);
        }

        //On click to select band
        bandProfilePhotoIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectBandDialog();
            }
        });

        // hideUploadProgress also finishes the activity, so a photo post with no bitmap closes the
        // screen at once.
        if (isImage && imageBitmap == null){
            hideUploadProgress();
        }

        // The hint is shown only to users who have bands and only while the stored flag is still
        // set; tapping the hint layer clears the flag for good.
        if (App.get().getCurrentUser().getBandsCount() > 0 && CommonStorage.isShowPostMomentFtue()) {
            showPostMomentFtue(view);
        }
    }

    private void showAvatar(String avatarUrl) {
        Glide.with(App.get()).load(avatarUrl).transform(new CircleTransformation()).into(bandProfilePhotoIV);
    }

    /**
     * Adds a full-size hint layer over the root view. Its arrow text is positioned once the band
     * icon has been laid out.
     */
    private void showPostMomentFtue(View view) {
        rootLayout = (ViewGroup) view;
        ftueLayer = LayoutInflater.from(App.get()).inflate(R.layout.ftue_layer, rootLayout, false);
        ftueTextView = (TextView) ftueLayer.findViewById(R.id.ftueTextView);
        ftueTextView.setText(R.string.here_you_can_select_the_band);
        ViewHelper.setDrawableLeft(ftueTextView, R.drawable.moments_guide_arrow_to_left);
        ViewHelper.setDrawableBottom(ftueTextView, 0);
        rootLayout.addView(ftueLayer);
        ftueLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rootLayout.removeView(ftueLayer);
                CommonStorage.setShowPostMomentFtue(false);
            }
        });
        // Each layout change calls resetAndPost with a 200 ms delay. When the runnable runs, it
        // places the text and removes this listener, so the positioning is done once the layout
        // has settled.
        bandProfilePhotoIV.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            SingleTaskHelper mSingleTaskHelper = new SingleTaskHelper();

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                final View.OnLayoutChangeListener listener = this;
                mSingleTaskHelper.resetAndPost(new Runnable() {
                    @Override
                    public void run() {
                        Point location = ViewHelper.getLocationInWindow(bandProfilePhotoIV);
                        Tracer.print("\n" + Dumper.dump(location));
                        // The text starts 50 dp to the right of the icon's left edge, at the
                        // icon's top. For example, an icon at x=40 px on a device where 50 dp is
                        // 150 px gives a left margin of 190 px.
                        ViewHelper.setMarginLeft(ftueTextView, location.x + ViewHelper.dpToPx(50));
                        ViewHelper.setMarginTop(ftueTextView, location.y);

                        // show text for ui helper
                        ftueTextView.setVisibility(View.VISIBLE);

                        bandProfilePhotoIV.removeOnLayoutChangeListener(listener);
                    }
                }, 200);
            }
        });
    }

    /**
     * On accept, the chosen band becomes the post target and its avatar replaces the user's.
     * Decline does nothing.
     */
    private void showSelectBandDialog() {
        final FragmentActivity activity = getActivity();
        final ListDialog dialog = new ListDialog();
        dialog.setAcceptRegListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // If reading the selection throws, bandId stays null, so mBandId falls back to the
                // user's own profile even when a band was chosen before.
                String bandId = null;
                try {
                    RoomsAdapterItem selectedBand = dialog.getSelectedBand();
                    Tracer.print(Json.toJson(selectedBand));
                    bandId = selectedBand.getBand().getId();
                    showAvatar(selectedBand.getBand().getAvatarUrl());
                } catch (Exception e) {
                    Tracer.e(e);
                    CrashlyticsHelper.e(e);
                }
                mBandId = bandId;

            }
        }).setDeclineRegListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        }).show(((AppCompatActivity) activity).getSupportFragmentManager());
    }

    private void makePost() {
        KeyboardHelper.hideKeyboard(getActivity());
        showUploadProgress();
        // The band is captured now, so changing it in the dialog during the upload does not affect
        // this post.
        final String bandId = mBandId;
        MediaSource mediaSource = isFromCamera ? MediaSource.CAMERA : MediaSource.GALLERY;

        if (mMediaType == MediaType.PHOTO) {
            // Pending and running uploads on the image thread are dropped before the new one is
            // queued, so only the latest tap uploads.
            TaskManager.uploadImageThread.clearAllTasks();
            TaskManager.uploadImageThread.interrupt();
            TaskManager.uploadImageThread.post(new Runnable() {
                @Override
                public void run() {
                    ViewHelper.consumeInterrupt();
                    // The image upload comes first. Its returned id is what the moment request
                    // refers to.
                    String imageId = BaseActivity.getAppNetworkManager().addPostImage(imageBitmap);
                    // A null or empty id means the image upload failed. The toast is shown and
                    // the progress is reset, so the publish button can be tapped again.
                    if (TextUtils.isEmpty(imageId)) {
                        Tracer.print();
                        AlertHelper.toast(R.string.has_error_occurred_when_sending_post);
                        resetUploadProgress();
                    } else {
                        ResponseWrapper response = ServerHelper.obtainResponse(new NewMomentRequest(bandId, imageId));
                        // isOk and isError are checked separately. If a response is neither, the
                        // progress bar stays shown and the button stays disabled.
                        if (response.isOk()) {
                            Bus.get().post(new ReloadMomentsEvent());
                            // On success, moment lists are told to reload, the main screen is
                            // opened on the camera tab, and this activity is finished.
                            showMoments();
                            hideUploadProgress();
                        }
                        if (response.isError()) {
                            Tracer.print();
                            AlertHelper.toast(R.string.has_error_occurred_when_sending_post);
                            resetUploadProgress();
                        }
                    }
                }
            });

            // Analytics are recorded as soon as the upload is queued, before its result is known.
            AnalyticHelper.trackEvent(PostType.getActionName(PostLocation.get(bandId), PostDuration.MOMENT, mediaSource, mMediaType));
        } else {

            File sourceVideoFile = null;
            if (mMediaType == MediaType.VIDEO){
                sourceVideoFile = new File(videoPath);
                Tracer.print(ViewHelper.getVideoFileInfo(sourceVideoFile));
            }


            // The copy is timed and its report traced, along with the file info before and after.
            Profiler.Timing timing = Profiler.getNewInstance().start();
            File uploadMomentsDir = new File(Utils.getAppCacheDir(), "upload_moments");
            FileHelper.createDirectory(uploadMomentsDir);
            // Each copy is named with the current time in milliseconds, so repeated posts do not
            // overwrite each other.
            FileHelper.copyFile(sourceVideoFile, new File(uploadMomentsDir, "" + System.currentTimeMillis()));
            Tracer.print(timing.stop().getFullReport());
            Tracer.print(ViewHelper.getVideoFileInfo(sourceVideoFile));

            // TaskManager receives the original videoPath, not the cached copy. The screen is
            // closed right away without waiting for the post.
            TaskManager.postMoment(videoPath, mMediaType, mediaSource, bandId);
            hideUploadProgress();
        }
    }

    /**
     * Runs on the main handler because it is called from the upload task. It is skipped when the
     * fragment is no longer attached to an activity.
     */
    private void showMoments() {
        MainHandler mainHandler = new MainHandler();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                FragmentActivity activity = PostMomentFragment.this.getActivity();
                if (activity != null) {
                    activity.startActivity(MainActivity.buildIntent(activity, MainActivity.Tab.CAMERA));
                }
            }
        });
    }

    /**
     * Disables publish so a second tap cannot start another post while this one is in progress.
     */
    private void showUploadProgress() {
        MainHandler mainHandler = new MainHandler();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                publishPhotoTV.setEnabled(false);
                uploadProgressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Unlike hideUploadProgress, this keeps the screen open, so the user can retry after an error.
     */
    private void resetUploadProgress() {
        MainHandler mainHandler = new MainHandler();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                publishPhotoTV.setEnabled(true);
                uploadProgressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Besides clearing the progress, this finishes the host activity. Any exception, such as
     * getActivity returning null after detach, is swallowed.
     */
    private void hideUploadProgress() {
        MainHandler mainHandler = new MainHandler();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                publishPhotoTV.setEnabled(true);
                uploadProgressBar.setVisibility(View.GONE);
                try {
                    KeyboardHelper.hideKeyboard(getActivity());
                    getActivity().finish();
                } catch (Exception e) {}
            }
        });
    }

    private void showImage(){
        publishPhotoTV.setText(R.string.publish_photo);
        imageView.setImageBitmap(imageBitmap);
    }

    private void showVideo(){
        publishPhotoTV.setText(R.string.publish_video);
        Tracer.print("load file://" + videoPath);
        Tracer.print(Dumper.DumpUtils.dumpVideoInfo(Uri.parse("file://" + videoPath)));
        videoHelper.addVideo(Uri.parse("file://" + videoPath));
        videoHelper.initVideo(true);
        videoHelper.play();
    }

    /**
     * Releases the video helper when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        videoHelper.onDestroy();
    }

    /**
     * Lets the host stop playback, for example when this screen is no longer shown.
     */
    public void pause(){
        videoHelper.pause();
    }
}
