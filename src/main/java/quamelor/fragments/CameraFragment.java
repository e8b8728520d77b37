/*
 * Runs the camera screen inside a parent fragment, cast to MomentsFragment, whose view holds the
 * shutter button, the record mark and the arc view. Pressing the shutter shows the record mark at
 * once and schedules recording for 500 ms later. Releasing it stops a requested or running
 * recording and otherwise takes a photo; either result opens the post screen on the BaseActivity
 * host. The fragment also shows posting progress from TaskManager callbacks, switches cameras on a
 * button click or a double tap, and opens a LibraryFragment. Every camera action first requires
 * both camera and audio permission, as reported by MainActivity.
 */
package quamelor.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import quamelor.App;
import quamelor.R;
import quamelor.activities.BaseActivity;
import quamelor.activities.MainActivity;
import quamelor.managers.AnalyticHelper;
import quamelor.managers.CameraHelper;
import quamelor.utils.Callback;
import quamelor.utils.helpers.AlertHelper;
import quamelor.utils.helpers.Dumper;
import quamelor.utils.helpers.SingleTaskHelper;
import quamelor.utils.helpers.Tracer;
import quamelor.utils.helpers.ViewHelper;
import quamelor.utils.helpers.tasks.TaskManager;
import quamelor.utils.helpers.tasks.TaskType;
import quamelor.views.ArcView;

public class CameraFragment extends BaseFragment {
    private View rootCameraControlsView;
    private ImageView rotateCameraIV;
    private ImageView libraryCameraIV;
    private boolean isShowVideoHelpMessages;
    private AnimatorSet recordButtonAnimation;
    private View recordMark;
    private ImageView takePictureIV;
    /**
     * Zero means no capture press is in progress. The first ACTION_DOWN sets it, ACTION_UP or
     * ACTION_CANCEL clears it, and a press handled by a tagged click listener leaves it at zero.
     */
    private long startCaptureTime;
    private boolean isActiveFragment = false;
    private Handler handler = new Handler();
    /**
     * Holds the delayed recording start. The release handler calls reset on it, so a press shorter
     * than the delay starts no recording.
     */
    private SingleTaskHelper startRecordVideoTask = new SingleTaskHelper();
    /**
     * Set by the delayed task just before CameraHelper.takeVideo, so a release stops the video
     * even while CameraHelper.isVideoRecording still reports false.
     */
    private boolean isRecordRequested;
    private View postingStatusContainer;
    private TextView postingStatus;
    private Callback<TaskManager.JobInfo> publishMomentsProgressCallback;
    /**
     * Built with the application context. It only sees touches that the controls view's touch
     * listener passes to it.
     */
    private GestureDetectorCompat doubleTapDetector = new GestureDetectorCompat(App.get(),
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    switchCamera();
                    return true;
                }
            });
    private ArcView arcView;

    @Override
    protected int getViewId() {
        return R.layout.fragment_camera_with_history;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        isShowVideoHelpMessages = true;
    }

    @Override
    protected void setViews(View rootView) {
        rotateCameraIV = (ImageView) rootView.findViewById(R.id.rotateCameraIV);
        libraryCameraIV = (ImageView) rootView.findViewById(R.id.libraryCameraIV);
        // These three views come from the parent fragment's view, so the parent and its view must
        // exist when setViews runs. Otherwise the exception is caught and logged by BaseFragment's
        // posted runner, and setActions and restoreState are skipped.
        takePictureIV = (ImageView) getParentFragment().getView().findViewById(R.id.takePictureIV);
        recordMark = getParentFragment().getView().findViewById(R.id.recordMark);
        arcView = (ArcView) getParentFragment().getView().findViewById(R.id.arcView);
        postingStatusContainer = rootView.findViewById(R.id.postingStatusContainer);
        postingStatus = (TextView) rootView.findViewById(R.id.postingStatus);

        publishMomentsProgressCallback = new Callback<TaskManager.JobInfo>() {
            @Override
            public void call(TaskManager.JobInfo jobInfo) {
                // Shows the status line only for in-progress PostMoment or MainFeedPost jobs at
                // the COMPRESS or PUBLISH step; every other update hides it.
                if (jobInfo.inProgress &&
                                (jobInfo.taskType == TaskType.PostMoment || jobInfo.taskType == TaskType.MainFeedPost) &&
                                (jobInfo.step == TaskManager.TaskState.PUBLISH || jobInfo.step == TaskManager.TaskState.COMPRESS)) {
                    postingStatusContainer.setVisibility(View.VISIBLE);

                    boolean isCompressStep = jobInfo.step == TaskManager.TaskState.COMPRESS;
                    String message = "";
                    // Uses integer division. A compress step with duration 12500 gives "12" plus
                    // the seconds label, then the processing text, then a count such as " 2/3". A
                    // duration of 800 gives 0, so the seconds prefix is dropped.
                    if (isCompressStep && jobInfo.duration / 1000 > 0) {
                        message += jobInfo.duration / 1000 + App.get().getString(R.string.sec_dimen) + " ";
                    }
                    message += isCompressStep ? App.get().getString(R.string.processing) : App.get().getString(R.string.publishing);
                    message += " " + jobInfo.taskNumber + "/" + jobInfo.taskCount;

                    postingStatus.setText(message);
                } else {
                    postingStatusContainer.setVisibility(View.GONE);
                }
            }
        };
        TaskManager.addCallback(publishMomentsProgressCallback);

        rootCameraControlsView = rootView.findViewById(R.id.rootCameraControlsView);
        rootCameraControlsView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                doubleTapDetector.onTouchEvent(motionEvent);
                // Returning false leaves the touch unconsumed; the detector only observes the
                // stream to spot double taps.
                return false;
            }
        });
    }

    @Override
    protected void setActions() {
        // The rotate button's listener is also set only when the shutter view exists.
        if (takePictureIV != null) {
            takePictureIV.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean consumed;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // When the shutter carries a click listener in this tag, the press
                            // calls it instead of starting a capture, so startCaptureTime stays
                            // zero.
                            View.OnClickListener clickListener = (View.OnClickListener) takePictureIV.getTag(R.id.swipe_to_camera_click_listener);
                            if (clickListener != null) {
                                clickListener.onClick(takePictureIV);
                            } else {
                                // Kept from the first ACTION_DOWN, so a repeated down during one
                                // press does not move the start time.
                                if (startCaptureTime == 0) {
                                    startCaptureTime = System.currentTimeMillis();
                                }

                                if (isPermitted()) {

                                    // запись видео стартует, если кнопку удерживают дольше 500 мс
                                    startRecordVideoTask.resetAndPost(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Starts recording only when none is running;
                                            // isRecordRequested is set first so a release during
                                            // startup still stops it.
                                            if (!CameraHelper.isVideoRecording()) {
                                                isRecordRequested = true;
                                                Tracer.print("Record video");
                                                ((MomentsFragment) getParentFragment()).animateRecordProgress();

                                                // The callback receives the finished file's path. It
                                                // logs the file size, stops the parent's progress
                                                // animation and opens the post screen with the
                                                // video; a failure to open it, such as a host that
                                                // is gone or is not a BaseActivity, is only logged.
                                                CameraHelper.takeVideo(new Callback<String>() {
                                                    @Override
                                                    public void call(String path) {
                                                        String fileSize = Dumper.TextHelper.humanReadableByteCount(new File(path).length());
                                                        Tracer.print("file " + path + " " + fileSize);

                                                        ((MomentsFragment) getParentFragment()).stopAnimateRecordProgress();

                                                        try {
                                                            ((BaseActivity) getActivity()).startPostActivityWithVideo(path, true);
                                                        } catch (Exception e) {
                                                            Tracer.e(e);
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    }, 500);

                                    // The record mark animates from the press itself, and its 500
                                    // ms scale matches the delay before recording starts.
                                    animateRecordButton();
                                } else {

                                    // Without permission the press only shows a toast, yet it is
                                    // still reported as consumed.
                                    AlertHelper.toast(R.string.error_permission_camera);
                                }
                            }
                            consumed = true;
                            break;

                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            // A requested or running recording is stopped; a capture press without one
                            // takes a photo. For example, a long hold stops the video while 300 ms
                            // takes a photo. The camera thread may not have started a requested
                            // recording yet; it is stopped all the same.
                            boolean isCapture = startCaptureTime != 0;
                            boolean isVideo = isRecordRequested || CameraHelper.isVideoRecording();
                            // The press state is cleared and the pending start is cancelled before
                            // acting, so the next press starts from a clean state whatever happens
                            // below.
                            isRecordRequested = false;
                            startCaptureTime = 0;
                            startRecordVideoTask.reset();
                            stopAnimateRecordButton();
                            ((MomentsFragment) getParentFragment()).stopAnimateRecordProgress();
                            // Without both permissions nothing is stopped or captured, and the
                            // release is not consumed.
                            if (isPermitted()) {
                                if (isVideo) {
                                    Tracer.print("Stop video");
                                    CameraHelper.stopVideo();
                                } else if (isCapture) {
                                    Tracer.print("Take Photo");
                                    // The photo callback hands the bitmaps to the host's post
                                    // screen; a failure there is only logged.
                                    CameraHelper.takePhoto(new Callback<Bitmap[]>() {
                                        @Override
                                        public void call(Bitmap[] bitmaps) {
                                            try {
                                                ((BaseActivity) getActivity()).startPostActivityWithPhoto(bitmaps, true);
                                            } catch (Exception e) {
                                                Tracer.e(e);
                                            }
                                        }
                                    });
                                }
                                consumed = true;
                            } else {
                                consumed = false;
                            }
                            break;

                        default:
                            consumed = false;
                    }
                    return consumed;
                }
            });
            rotateCameraIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switchCamera();
                }
            });
        }
        if (libraryCameraIV != null) {
            libraryCameraIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LibraryFragment libraryFragment = new LibraryFragment();
                    getBaseActivity().openFragment(libraryFragment, true);
                }
            });
        }
    }

    /**
     * Shared by the rotate button and a double tap on the controls; without permission it shows a
     * toast instead.
     */
    private void switchCamera() {
        if (isPermitted()) {
            CameraHelper.switchCamera();
        } else {
            AlertHelper.toast(R.string.error_permission_camera);
        }
    }

    private void animateRecordButton() {
        // Cancels any earlier animation first, then grows the mark from scale 0 to 1 over 500 ms.
        stopAnimateRecordButton();

        ArrayList<Animator> animatorList = new ArrayList<>();

        recordMark.setScaleX(0);
        recordMark.setScaleY(0);
        recordMark.setVisibility(View.VISIBLE);
        ViewHelper.addScaleAnimation(animatorList, 1, recordMark);

        recordButtonAnimation = new AnimatorSet();
        recordButtonAnimation.playTogether(animatorList);
        recordButtonAnimation.setDuration(500);
        recordButtonAnimation.start();
    }

    private void stopAnimateRecordButton() {
        if (recordButtonAnimation != null) {
            recordButtonAnimation.cancel();
        }
        // Hides the mark even when no animation was created, so it is safe to call on every
        // release.
        recordMark.setVisibility(View.GONE);
    }

    private void takeVideo() {
        boolean isVideo = System.currentTimeMillis() - startCaptureTime > 1000;
        if (isVideo && !CameraHelper.isVideoRecording()) {
            Tracer.print("Record video");
            CameraHelper.takeVideo(new Callback<String>() {
                @Override
                public void call(String path) {
                    String fileSize = Dumper.TextHelper.humanReadableByteCount(new File(path).length());
                    Tracer.print("file " + path + " " + fileSize);

                    try {
                        ((BaseActivity) getActivity()).startPostActivityWithVideo(path, true);
                    } catch (Exception e) {
                        Tracer.e(e);
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        checkStartOrStopPreview(false);
        // Records the camera screen view with the analytics helper on each resume.
        AnalyticHelper.trackScreen("Экран камеры");
    }

    @Override
    public void onPause() {
        super.onPause();
        checkStartOrStopPreview(true);
    }

    private boolean isPermitted() {
        // Photos also need audio permission, since a single check guards both photos and video.
        return MainActivity.isCameraPermitted() && MainActivity.isRecordAudioPermitted();
    }

    private void checkStartOrStopPreview(boolean isStopNeeded) {
        ViewHelper.assertUiThread();
    }


    public boolean isActiveFragment() {
        return isActiveFragment;
    }

    public void setActiveFragment(boolean activeFragment) {
        // The flag changes at once; the preview check runs on the fragment's handler 250 ms later.
        isActiveFragment = activeFragment;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkStartOrStopPreview(false);
            }
        }, 250);
    }
}
