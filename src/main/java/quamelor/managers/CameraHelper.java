/*
 * Drives the legacy android.hardware.Camera API from static state: public calls post work to a
 * manager handler thread, which reopens the camera for each preview request, records video with
 * MediaRecorder and takes photos, while a second thread opens the device and the manager thread
 * polls a flag. The preview size is the best size common to the preview, video and picture lists,
 * ranked by screen aspect ratio and by closeness to the setFrameSize area. CameraView lays its
 * TextureView out at that ratio and passes its SurfaceTexture in a CameraPreviewHolder. The
 * preview starts only once the holder records the same size; otherwise a relayout records it and
 * asks again. Photo bitmaps and video paths reach their callbacks on the main thread.
 */
package quamelor.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import quamelor.App;
import quamelor.Constants;
import quamelor.utils.Callback;
import quamelor.utils.MainHandler;
import quamelor.utils.Utils;
import quamelor.utils.bitmap.BitmapHelper;
import quamelor.utils.helpers.CrashlyticsHelper;
import quamelor.utils.helpers.Dumper;
import quamelor.utils.helpers.HandlerThreadHelper;
import quamelor.utils.helpers.Profiler;
import quamelor.utils.helpers.Tracer;
import quamelor.utils.helpers.ViewHelper;

public class CameraHelper {

	/**
	 * Tags passed to post and clearTasks on the manager thread, so repeated requests of one kind
	 * collapse into a single run.
	 */
	public static final String TAKE_PHOTO_TASK = "TAKE_PHOTO_TASK";
	public static final String PREVIEW_TASK = "PREVIEW";
	public static final String VIDEO_RECORD_TASK = "VIDEO_RECORD";
	private static final boolean isDebug = true;
	/**
	 * The camera is opened on this thread inside startCamera, while the manager thread waits for
	 * it.
	 */
	private static final HandlerThreadHelper threadCameraCallbacks;
	/**
	 * Serialises every camera command (preview restart, switch, photo, video, stop), so the static
	 * fields below are mostly written from this one thread.
	 */
	private static final HandlerThreadHelper threadCameraManager;
	/**
	 * Last selected preview size and format. It is INVALID until a selection runs, and is reset to
	 * INVALID after a media-server error so the next selection does not keep the old size. It is
	 * shared with cameraDataHandler.
	 */
	private static final AtomicReference<PreviewParams> mPreviewParams;
	private static final CameraDataHandler cameraDataHandler;
	/**
	 * Null until the first startCamera or switchCamera; startCamera then fills in the default id.
	 */
	private static volatile Integer mCameraId = null;
	/**
	 * Degrees last passed to Camera.setDisplayOrientation; video hints and photo rotation start
	 * from this value.
	 */
	private static volatile int mDisplayOrientation = 0;
	/**
	 * True only after runPreview attached a texture and started the preview with a matching
	 * orientation; stopCapture clears it. Photo capture and video recording do nothing while it is
	 * false.
	 */
	private static volatile boolean mCameraPreviewRunned = false;
	private static volatile boolean mCommandRunTimeNow = false;
	private static volatile boolean mVideoRecording;
	/**
	 * Stays true until a preview really starts; CameraView retries acquiring the camera on texture
	 * events while it is true.
	 */
	private static volatile boolean mWaitForCameraStart = true;
	/**
	 * Refreshed by getCameraInfo from the facing of the current camera id.
	 */
	private static volatile boolean mIsFrontCameraRunned = false;
	private static volatile boolean mIsSupportVideoFlashMode = false;
	private static volatile String mCameraColorEffect = null;
	private static volatile File videoFile;
	/**
	 * Applied on the next runPreview, and only if the camera lists this mode.
	 */
	private static volatile String mCameraFlashlightMode = null;
	private static volatile MediaRecorder mediaRecorder;
	/**
	 * Handshake flag for startCamera: set before the open task is posted and cleared by that task.
	 */
	private static volatile boolean waitForCameraCreate;
	/**
	 * Holder whose texture the next runPreview attaches; CameraView sets it just before requesting
	 * a preview.
	 */
	private static volatile CameraPreviewHolder<?> surfaceHolder = null;
	private static volatile Camera mCamera;
	private static volatile Callback<String> mPhotoCallback;
	private static volatile Callback<Bitmap[]> mPhotoCallback2;
	private static volatile Callback<String> mVideoCallback;

	/**
	 * Target frame size; its area, kept in mFrameSquare, is the second ranking key in
	 * sortBestSize.
	 */
	private static volatile Point mFrameSize;
	private static volatile double mFrameSquare;

	static {
		threadCameraCallbacks = new HandlerThreadHelper("CAMERA_CALLBACK_THREAD");
		threadCameraManager = new HandlerThreadHelper("CAMERA_MANAGE_THREAD");
		mPreviewParams = new AtomicReference<PreviewParams>(PreviewParams.INVALID);
		cameraDataHandler = new CameraDataHandler(mPreviewParams, null);
	}

	/**
	 * Stores the target frame and its area; for example 1280x720 gives 921600. Among sizes with
	 * equally close aspect ratios, the one nearest that area ranks first. Until this is called the
	 * area is 0, so the smallest sizes win those ties.
	 */
	public static void setFrameSize(Point size) {
		mFrameSize = size;
		mFrameSquare = size.x * size.y;
		Tracer.print(Dumper.dump(size));
	}

	public static Point getFrameSize() {
		return mFrameSize;
	}

	/**
	 * Restarts the camera from scratch on the manager thread, since prepare releases any open
	 * camera before opening one again.
	 */
	public static void runPreview() {
		Tracer.print();
		threadCameraManager.post(PREVIEW_TASK, new Runnable() {
			@Override
			public void run() {
				// Requests queued before this run are dropped as it covers them; one queued while
				// it runs (the relayout it asks for) still runs after it.
				threadCameraManager.clearTasks(PREVIEW_TASK);
				prepare();
			}
		});
	}

	/**
	 * Cycles through camera ids on the manager thread: with two cameras, id 0 becomes 1 and id 1
	 * wraps to 0. A negative old id (no camera found) also maps to 0. Nothing happens when the
	 * device reports no cameras.
	 */
	public static void switchCamera() {
		threadCameraManager.post(new Runnable() {
			@Override
			public void run() {
				int numberOfCameras = CameraInfoHelper.getNumberOfCameras();
				if (numberOfCameras > 0) {
					int oldCameraId = mCameraId == null ? Util.getDefaultCameraId() : mCameraId;
					int newCameraId = oldCameraId + 1 < numberOfCameras && oldCameraId >= 0 ? oldCameraId + 1 : 0;
					switchCamera(newCameraId);
				}
			}
		});
	}

	/**
	 * The callback is stored before the task is posted, so a second call made before the capture
	 * finishes replaces it and only the latest callback receives the bitmaps.
	 */
	public static void takePhoto(final Callback<Bitmap[]> callback) {
		mPhotoCallback2 = callback;
		threadCameraManager.post(TAKE_PHOTO_TASK, new Runnable() {
			@Override
			public void run() {
				// If the preview is not running when this task runs, nothing is captured and the
				// stored callback waits for a later capture.
				takePhoto();
				// Runs after the capture on the manager thread, dropping photo requests queued in
				// the meantime so rapid taps yield one picture.
				threadCameraManager.clearTasks(TAKE_PHOTO_TASK);
			}
		});
	}

	/**
	 * Ignored while recording. The flag is set only when the task runs, so two quick calls both
	 * post; the clearTasks after starting drops the second.
	 */
	public static void takeVideo(final Callback<String> callback) {
		if (!isVideoRecording()) {
			mVideoCallback = callback;
			threadCameraManager.post(VIDEO_RECORD_TASK, new Runnable() {
				@Override
				public void run() {
					startVideoRecording();
					threadCameraManager.clearTasks(VIDEO_RECORD_TASK);
				}
			});
		}
	}

	public static void stopVideo() {
		threadCameraManager.post(new Runnable() {
			@Override
			public void run() {
				stopVideoRecording();
			}
		});
	}

	public static void stopCamera() {
		threadCameraManager.post(new Runnable() {
			@Override
			public void run() {
				stopCapture();
			}
		});
	}

	/**
	 * Re-applies the rotation for the current display, but only while a preview is running,
	 * because getCameraInfo needs a resolved camera id.
	 */
	private static void updateDisplayOrientation() {
		threadCameraManager.post(new Runnable() {
			@Override
			public void run() {
				if (mCameraPreviewRunned) {
					setDisplayOrientation(getCameraInfo());
				}
			}
		});
	}

	/**
	 * Always true, so getPreviewRotation always derives the angle from display rotation and sensor
	 * orientation.
	 */
	public static boolean isNeedCameraDataRotation() {
		return true;
	}

	public static PreviewParams getCameraPreviewParams() {
		return mPreviewParams.get();
	}

	public static void setCaptureCallback(CameraPreviewHolder<?> holder) {
		Tracer.print("holder " + holder);
		surfaceHolder = holder;
	}

	public static void setCameraColorEffect(String cameraColorEffect) {
		mCameraColorEffect = cameraColorEffect;
	}

	public static void setFlashlightMode(String cameraFlashlightMode) {
		mCameraFlashlightMode = cameraFlashlightMode;
	}

	public static boolean isWaitForCameraStart() {
		return mWaitForCameraStart;
	}

	public static boolean isCameraPreviewRunned() {
		return mCameraPreviewRunned;
	}

	public static void setWaitForCameraStart(boolean wait) {
		mWaitForCameraStart = wait;
	}

	public static boolean isFrontCameraRunned() {
		return mIsFrontCameraRunned;
	}

	public static boolean isSupportVideoFlash() {
		return mIsSupportVideoFlashMode;
	}

	/**
	 * Returns true when no capture was attempted because the preview is not running.
	 */
	@WorkerThread
	private static boolean takePhoto() {
		boolean needCallback = !isCameraPreviewRunned();
		if (!needCallback) {
			takePhotoImmediately();
		}
		return needCallback;
	}

	@WorkerThread
	private static void takePhotoImmediately() {
		try {
			// Only the JPEG callback (the fourth argument) is given; the raw and postview
			// callbacks are null.
			mCamera.takePicture(new Camera.ShutterCallback() {
				@Override
				public void onShutter() {}
			}, null, null, new Camera.PictureCallback() {
				@Override
				public void onPictureTaken(final byte[] data, Camera camera) {
					Tracer.print();
					try {
						// Camera.takePicture stops the preview, so it is restarted here to keep
						// the view live; a failure only logs.
						camera.startPreview();
					} catch (Exception e) {
						Tracer.e(e);
					}
					MainHandler handler = new MainHandler();
					// Decoding, rotating and scaling run on the main thread. The callback is read
					// when the runnable runs, so the most recently registered one receives both
					// bitmaps, and is then cleared.
					handler.post(new Runnable() {
						@Override
						public void run() {
							Tracer.print();
							final Callback<Bitmap[]> callback = mPhotoCallback2;
							final Bitmap bitmaps[] = Util.saveJpg(data);
							if (callback != null) {
								callback.call(bitmaps);
							}
							mPhotoCallback2 = null;
						}
					});
				}
			});
		} catch (Exception e) {
			Tracer.e(e);
		}
	}

	public static boolean isVideoRecording() {
		return mVideoRecording;
	}

	@WorkerThread
	private static void startVideoRecording() {
		Tracer.print();
		// Set before the preview check: if the preview is not running, the flag stays true with no
		// recorder until stopVideoRecording runs, and takeVideo ignores requests meanwhile.
		mVideoRecording = true;
		if (isCameraPreviewRunned()) {
			Tracer.print();
			try {
				// A fixed name in the cache directory, so each recording overwrites the previous
				// file.
				videoFile = new File(Utils.getAppCacheDir(), "cameraVideo.mp4");
				mediaRecorder = new MediaRecorder();
				// MediaRecorder can use the camera only after it is unlocked from this process;
				// stopVideoRecording locks it again.
				mCamera.unlock();

				mediaRecorder.setCamera(mCamera);
				// The sources must be set before setProfile, which configures the encoders and the
				// output format for them.
				mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
				mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

				// Returns null when the camera has no profile; the next line then throws into the
				// catch below and the recording never starts.
				CamcorderProfile camcorderProfile = Util.getBestVideoProfile(mCameraId);
				Tracer.print("\n" + Dumper.dump(camcorderProfile));
				camcorderProfile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
				mediaRecorder.setProfile(camcorderProfile);
				mediaRecorder.setOutputFile(videoFile.getAbsolutePath());

				// Front cameras get an extra 180 degrees; for example an orientation of 90 gives a
				// hint of 270, and 270 wraps to 90.
				int rotation = mDisplayOrientation;
				if (isFrontCameraRunned()) {
					rotation += 180;
					rotation = rotation % 360;
				}
				Tracer.print("rotation = " + rotation);
				mediaRecorder.setOrientationHint(rotation);
				mediaRecorder.setMaxDuration(Constants.Data.CorrectDataLimitValues.MAX_VIDEO_DURATION);

				// Reaching the maximum duration ends the recording along the same path as
				// stopVideo, so the file still reaches the callback.
				mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {

					@Override
					public void onInfo(MediaRecorder mr, int what, int extra) {
						if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
							stopVideoRecording();
						}
					}
				});
				mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
					@Override
					public void onError(MediaRecorder mr, int what, int extra) {
						Tracer.e("mr = " + mr + " what = " + what + " extra = " + extra);
					}
				});
				// prepare must precede start; an exception from either is logged and leaves the
				// recorder set but not recording.
				mediaRecorder.prepare();
				mediaRecorder.start();
			} catch (Exception e) {
				Tracer.e(e);
			}
		}
	}

	@WorkerThread
	private static void stopVideoRecording() {
		// Success needs an active recording and a recorder. MediaRecorder.stop throws when no
		// valid data was recorded, for example right after start, and that clears the flag.
		boolean success = mVideoRecording && mediaRecorder != null;
		if (mediaRecorder != null) {
			try {
				mediaRecorder.stop();
			} catch (Exception e) {
				success = false;
				Tracer.e(e);
			}
			// reset, release and lock each sit in their own try so one failure does not skip the
			// rest; relocking hands the camera back for preview and release.
			try {
				mediaRecorder.reset();
			} catch (Exception e) {
				Tracer.e(e);
			}
			try {
				mediaRecorder.release();
			} catch (Exception e) {
				Tracer.e(e);
			}
			if (mCamera != null) {
				try {
					mCamera.lock();
				} catch (Exception e) {
					Tracer.e(e);
				}
			}
		}
		// The path is captured before posting so the main-thread callback is unaffected by the
		// fields being cleared below.
		if (success && videoFile != null && mVideoCallback != null) {
			final Callback<String> callback = mVideoCallback;
			final String path = videoFile.getAbsolutePath();
			MainHandler handler = new MainHandler();
			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.call(path);
				}
			});
		}
		// Cleared on every path, including when no recorder existed, so takeVideo accepts a new
		// request afterwards.
		mediaRecorder = null;
		mVideoCallback = null;
		mVideoRecording = false;
	}

	/**
	 * Opens the camera on the callbacks thread, blocks until that finishes, then configures and
	 * starts the preview. Returns true only when the preview really started.
	 */
	@WorkerThread
	private static boolean startCamera() {
		boolean cameraStarted = false;
		if (mCameraId == null) {
			mCameraId = Util.getDefaultCameraId();
		}
		// A final copy for the inner task, so a later switch cannot change the id while the camera
		// opens.
		final int cameraId = mCameraId;

		waitForCameraCreate = true;
		Tracer.print("waitForCameraCreate = " + waitForCameraCreate);
		threadCameraCallbacks.post(new Runnable() {
			@Override
			public void run() {
				Tracer.print("waitForCameraCreate = " + waitForCameraCreate);
				try {
					// prepare calls stopCapture first, so mCamera is null here and stays null when
					// opening fails or the id is out of range.
					mCamera = OpenCameraHelper.openCamera(cameraId);
				} catch (Exception e) {
					Tracer.e(e);
				}
				waitForCameraCreate = false;
				Tracer.print("waitForCameraCreate = " + waitForCameraCreate);
			}
		});
		Tracer.print("waitForCameraCreate = " + waitForCameraCreate);
		// There is no timeout: the loop ends only when the posted task clears the flag, which it
		// does even when opening throws.
		while (waitForCameraCreate) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Tracer.e(e);
			}
		}
		Tracer.print("waitForCameraCreate = " + waitForCameraCreate);
		if (mCamera == null) {
			Tracer.e("FAILED: open camera " + cameraId);
		} else {
			cameraStarted = runPreview(mCamera.getParameters());
		}
		return cameraStarted;
	}

	/**
	 * Applies the selected size, format and flash mode, installs the frame and error callbacks,
	 * sets the orientation and starts the preview when the holder's texture matches the selected
	 * size. Invalid selection or a rejected setParameters returns false and leaves the wait flag
	 * unchanged.
	 */
	@WorkerThread
	private static boolean runPreview(Camera.Parameters cameraParams) {
		String params = Util.dumpParams(cameraParams, true);
		Tracer.print(isFrontCameraRunned() ? "FRONT CAMERA" : "BACK CAMERA");
		Tracer.print("camera id =" + mCameraId + " params:\n" + params);
		Tracer.print("\n" + Dumper.dump(Util.getAllProfiles(mCameraId)));

		boolean startPreview = false;
		// Reading the camera info first also refreshes mIsFrontCameraRunned, which the selection
		// below records as the facing.
		Camera.CameraInfo info = getCameraInfo();

		PreviewParams captureParams = selectCameraPreviewParams(cameraParams, mIsFrontCameraRunned);

		if (!captureParams.isValid()) {
			String msg = "invalid params = " + captureParams;
			Tracer.e("startCamera " + msg);
		} else {
			List<String> supportedFlashModes = cameraParams.getSupportedFlashModes();
			// Video flash is reported as supported only when torch mode is listed.
			mIsSupportVideoFlashMode = supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);

			cameraParams.setPreviewSize(captureParams.cameraImageSize.width, captureParams.cameraImageSize.height);
			cameraParams.setPreviewFormat(captureParams.cameraImageFormat);
			String flashMode = mCameraFlashlightMode;
			if (flashMode != null && supportedFlashModes != null && supportedFlashModes.contains(flashMode)) {
				cameraParams.setFlashMode(flashMode);
			}
			params = Util.dumpParams(cameraParams, false);
			Tracer.print(isFrontCameraRunned() ? "FRONT CAMERA" : "BACK CAMERA");
			Tracer.print("camera id = " + mCameraId + " params:\n" + params);
			Tracer.print(Dumper.dump(Util.getAllProfiles(mCameraId)));

			try {
				mCamera.setParameters(cameraParams);
			} catch (Exception e) {
				Tracer.e(e);
				CrashlyticsHelper.e(e);
				return startPreview;
			}

			mCamera.setPreviewCallbackWithBuffer(cameraDataHandler);
			mCamera.setErrorCallback(new Camera.ErrorCallback() {
				@Override
				public void onError(int error, Camera camera) {
					Tracer.e("camera error " + error);
					// A dead media server invalidates the selected size and posts a full restart.
					if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
						Tracer.e("Restart camera preview");
						mPreviewParams.set(PreviewParams.INVALID);
						runPreview();
					}
				}
			});
			setDisplayOrientation(info);

			CameraPreviewHolder<?> surfaceTexture = surfaceHolder;
			Tracer.print("surfaceTexture = " + surfaceTexture);
			if (surfaceTexture != null) {
				// The holder is usable only if the layout was made for exactly this preview size.
				// If not, a relayout is posted; onLayout then records the new size and requests
				// the preview again.
				boolean usable = surfaceTexture.isUsable(mPreviewParams.get().cameraImageSize);
				if (usable) {
					// The preview counts as started only if the orientation set above still
					// matches the display, so a rotation in between leaves it waiting for another
					// attempt.
					startPreview = setPreviewTextureAndStart(mCamera, surfaceTexture) && mDisplayOrientation == getPreviewRotation(info);
				} else {
					surfaceTexture.updateAspectRatio();
				}
			}
			// While false, CameraView keeps trying on texture updates; this also holds when no
			// holder is set yet.
			mWaitForCameraStart = startPreview ? false : true;
			mCameraPreviewRunned = startPreview;

			Tracer.print("startPreview. Successfully = " + startPreview);
		}
		return startPreview;
	}

	@WorkerThread
	private static void setDisplayOrientation(Camera.CameraInfo info) {
		int result = getPreviewRotation(info);
		if (mCamera != null) {
			mCamera.setDisplayOrientation(result);
		}
		mDisplayOrientation = result;
	}

	/**
	 * Returns the clockwise degrees for Camera.setDisplayOrientation. Back camera with sensor 90
	 * and display 90 gives (90-90+360)%360 = 0. Front camera with sensor 270 and display 0 gives
	 * 270, then (360-270)%360 = 90, which undoes the mirrored preview.
	 */
	@WorkerThread
	private static int getPreviewRotation(Camera.CameraInfo info) {
		int result = 0;
		if (isNeedCameraDataRotation()) {
			WindowManager wm = (WindowManager) App.get().getSystemService(Context.WINDOW_SERVICE);
			int rotation = wm.getDefaultDisplay().getRotation();
			int degrees = 0;
			switch (rotation) {
				case Surface.ROTATION_0:
					degrees = 0;
					break;
				case Surface.ROTATION_90:
					degrees = 90;
					break;
				case Surface.ROTATION_180:
					degrees = 180;
					break;
				case Surface.ROTATION_270:
					degrees = 270;
					break;
			}
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
				result = (info.orientation + degrees) % 360;
				result = (360 - result) % 360;
			} else {
				result = (info.orientation - degrees + 360) % 360;
			}

			Tracer.print("getDisplayOrientation "+result+" camera " + (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "FRONT" : "BACK")
				+ " camera orientation " + info.orientation + " display rotation "+degrees);
		}
		return result;
	}

	@WorkerThread
	private static Camera.CameraInfo getCameraInfo() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(mCameraId, info);
		mIsFrontCameraRunned = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
		return info;
	}

	/**
	 * Intersects the supported preview, video and picture sizes, picks the best common one, stores
	 * the result in mPreviewParams and returns it. An empty intersection yields INVALID_SIZE, and
	 * the resulting params are invalid, yet still stored.
	 */
	@WorkerThread
	private static PreviewParams selectCameraPreviewParams(Camera.Parameters params, boolean facing) {
		PreviewParams captureParams;
		if (params == null) {
			captureParams = PreviewParams.INVALID;
		} else {
			int bestFormat = Util.getBestFormat(params);
			List<VideoSize> previewSizeList = Util.getPreviewSizeList(params);
			List<VideoSize> videoSizeList = Util.getVideoSizeList(params);
			List<VideoSize> pictureSizeList = Util.getPictureSizeList(params);
			// retainAll relies on VideoSize value equality and keeps the descending order from
			// sortMaxSize.
			previewSizeList.retainAll(videoSizeList);
			previewSizeList.retainAll(pictureSizeList);
			Tracer.print("\ncommon preview sizes: " + Dumper.dump(previewSizeList));
			VideoSize bestSize = Util.getBestSize(previewSizeList);
			PreviewParams oldParams = mPreviewParams.get();
			// Keeping the previous size while it is still offered avoids a new layout cycle when
			// the camera restarts or switches.
			boolean keepOldParams = oldParams.isValid() && previewSizeList.contains(oldParams.cameraImageSize);

			captureParams = new PreviewParams(keepOldParams ? oldParams.cameraImageSize : bestSize, bestFormat, facing);

			mPreviewParams.set(captureParams);
		}
		return captureParams;
	}

	@WorkerThread
	private static boolean prepare() {
		// Every preview request releases the current camera first, so each runPreview opens the
		// device again.
		stopCapture();
		return startCamera();
	}

	@WorkerThread
	private static void switchCamera(int cameraId) {
		mCameraId = cameraId;
		prepare();
	}

	/**
	 * Video stops first because the recorder holds the camera unlocked. The error callback is
	 * removed before release so releasing cannot trigger a restart. An exception skips the
	 * remaining calls, but the fields are cleared anyway.
	 */
	@WorkerThread
	private static void stopCapture() {
		stopVideoRecording();
		if (mCamera != null) {
			try {
				mCamera.stopPreview();
				mCamera.setErrorCallback(null);
				mCamera.release();
			} catch (Exception e) {
				Tracer.e("stopCapture", e);
			}
		}
		mCamera = null;
		mCameraPreviewRunned = false;
	}

	/**
	 * Only a SurfaceTexture is accepted. The texture must be set before startPreview, and any
	 * failure returns false so runPreview keeps waiting.
	 */
	@WorkerThread
	public static boolean setPreviewTextureAndStart(Camera camera, CameraPreviewHolder<?> surfaceTexture) {
		if (surfaceTexture != null) {
			Object texture = surfaceTexture.getPreviewTexture();
			if (texture instanceof SurfaceTexture) {
				try {
					camera.setPreviewTexture((SurfaceTexture) texture);
					camera.startPreview();
					return true;
				} catch (Exception e) {
					Tracer.e(e);
					return false;
				}
			}
		}
		Tracer.e("Impossible start camera preview");
		return false;
	}

	/**
	 * Returns null for any id outside the reported range, including -1 from getDefaultCameraId
	 * when there are no cameras; Camera.open itself may throw, and the caller catches that.
	 */
	private static class OpenCameraHelper {
		public static Camera openCamera(int cameraId) {
			Camera camera = null;
			int numberOfCameras = CameraInfoHelper.getNumberOfCameras();
			if (numberOfCameras <= 0 || cameraId < 0 || cameraId >= numberOfCameras) {
				Tracer.e("FAILED: openCamera number " + cameraId + ". Number of cameras = " + numberOfCameras);
			} else {
				camera = Camera.open(cameraId);
			}
			return camera;
		}
	}

	private static class CameraInfoHelper {
		public static int getNumberOfCameras() {
			return android.hardware.Camera.getNumberOfCameras();
		}

		public static void getCameraInfo(int cameraId, Object cameraInfo) {
			android.hardware.Camera.getCameraInfo(cameraId, (android.hardware.Camera.CameraInfo) cameraInfo);
		}

		@WorkerThread
		public static int getCameraFacing(int cameraId) {
			Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
			try {
				Camera.getCameraInfo(cameraId, info);
			} catch (Exception e) {
				Tracer.e(e);
			}
			return info.facing;
		}

		/**
		 * Returns the first camera with the requested facing, else 0 when any camera exists, else
		 * -1.
		 */
		public static int getFirstCamera(boolean front) {
			int foundCamera = -1;
			int requiredFacing = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
			int numCameras = Camera.getNumberOfCameras();

			for (int i = 0; i < numCameras; i++) {
				if (getCameraFacing(i) == requiredFacing && foundCamera < 0) {
					foundCamera = i;
				}
			}
			if (foundCamera < 0 && numCameras > 0) {
				foundCamera = 0;
			}
			return foundCamera;
		}
	}

	public static class Util {

		/**
		 * Readable names for the log output; formats not listed are shown by their number.
		 */
		public static String convertFormatToString(int format) {
			String str;
			switch (format) {
				case ImageFormat.JPEG:
					str = "JPEG";
					break;
				case ImageFormat.NV16:
					str = "YCbCr (NV16)";
					break;
				case ImageFormat.NV21:
					str = "YCrCb (NV21)";
					break;
				case ImageFormat.YV12:
					str = "YV12";
					break;
				case ImageFormat.RGB_565:
					str = "RGB 565";
					break;
				case ImageFormat.YUY2:
					str = "YUY2";
					break;
				default:
					str = "Default format - " + format;
					break;
			}
			return str;
		}

		public static String dumpFormat(int format) {
			return format + "(" + convertFormatToString(format) + ")";
		}

		@NonNull
		private static List<String> dumpFormats(List<Integer> fps) {
			List<String> cp = new ArrayList<String>();
			for (Integer i : fps) {
				String fmtMsg = dumpFormat(i);
				cp.add(fmtMsg);
			}
			return cp;
		}

		public static String dumpParams(Camera.Parameters p) {
			return dumpParams(p, false);
		}

		/**
		 * With supp true, only the supported values are listed and the block of current settings
		 * is skipped; runPreview uses that before changing the parameters and the full dump after.
		 */
		public static String dumpParams(Camera.Parameters p, boolean supp) {
			StringBuilder sb = new StringBuilder();
			if (p != null) {
				List<int[]> supportedPreviewFpsRange = p.getSupportedPreviewFpsRange();
				sb.append("preview sizes : ").append(Dumper.dump(sortMaxSize(sizeToVideoSize(p.getSupportedPreviewSizes()))));
				sb.append('\n');
				sb.append("preview formats : ").append(dumpFormats(p.getSupportedPreviewFormats()));
				sb.append('\n');
				if (!supp) {
					sb.append("preview size : ");
					Camera.Size previewSize = p.getPreviewSize();
					if (previewSize == null) {
						sb.append(previewSize);
					} else {
						sb.append(previewSize.width).append('x').append(previewSize.height);
						sb.append(" preview aspect ratio : ").append(Dumper.dump(ViewHelper.getAspectRatio(previewSize.width, previewSize.height)));
					}
					sb.append(" format : " + dumpFormat(p.getPreviewFormat()));
					sb.append(" rotation : ").append(p.get("rotation"));
					sb.append(" horizontal view angle : ").append(p.getHorizontalViewAngle());
					sb.append(" vertical view angle : ").append(p.getVerticalViewAngle());
					sb.append(" scene mode : ").append(p.getSceneMode());
					sb.append(" supported scene modes : ").append(p.getSupportedSceneModes());
					sb.append(" exposure compensation : ").append(p.getExposureCompensation());
					sb.append(" exposure compensation step : ").append(p.getExposureCompensationStep());
					sb.append(" max exposure compensation : ").append(p.getMaxExposureCompensation());
					sb.append(" min exposure compensation : ").append(p.getMinExposureCompensation());
					sb.append(" supported flash modes : ").append(p.getSupportedFlashModes());
				}
				sb.append('\n');
				sb.append("supported VideoSizes : ");
				List<VideoSize> supportedSizes;
				// A null video size list means the camera has no separate video stream and records
				// at the preview sizes, so those are shown instead.
				if (p.getSupportedVideoSizes() == null) {
					supportedSizes = sizeToVideoSize(p.getSupportedPreviewSizes());
				} else {
					supportedSizes = sizeToVideoSize(p.getSupportedVideoSizes());
				}
				sb.append(Dumper.dump(sortMaxSize(supportedSizes)));
				sb.append('\n');
				sb.append("supported PictureSizes : ");
				sb.append(Dumper.dump(sortMaxSize(sizeToVideoSize(p.getSupportedPictureSizes()))));
				sb.append('\n');
				sb.append("supported PictureFormats : ");
				sb.append(Dumper.dump(dumpFormats(p.getSupportedPictureFormats())));
				sb.append('\n');
				sb.append("supported fps range : ");
				sb.append(Dumper.dump(supportedPreviewFpsRange));
				sb.append('\n');
			} else {
				sb.append("no valid params");
			}
			return sb.toString();
		}

		public static List<VideoSize> getPreviewSizeList(Camera.Parameters params) {
			List<VideoSize> previewList;
			if (params == null) {
				previewList = new ArrayList<VideoSize>();
			} else {
				previewList = sortMaxSize(sizeToVideoSize(params.getSupportedPreviewSizes()));
			}
			return previewList;
		}

		public static List<VideoSize> getVideoSizeList(Camera.Parameters params) {
			List<VideoSize> videoList;
			if (params == null) {
				videoList = new ArrayList<VideoSize>();
			} else {
				List<Camera.Size> supportedVideoSizes = params.getSupportedVideoSizes();
				if (supportedVideoSizes == null) {
					// The same fallback as in dumpParams: preview sizes stand in when the camera
					// has no separate video sizes.
					supportedVideoSizes = params.getSupportedPreviewSizes();
				}
				videoList = sortMaxSize(sizeToVideoSize(supportedVideoSizes));
			}
			return videoList;
		}

		public static List<VideoSize> getPictureSizeList(Camera.Parameters params) {
			List<VideoSize> pictureList;
			if (params == null) {
				pictureList = new ArrayList<VideoSize>();
			} else {
				pictureList = sortMaxSize(sizeToVideoSize(params.getSupportedPictureSizes()));
			}
			return pictureList;
		}

		@NonNull
		private static List<VideoSize> sizeToVideoSize(List<Camera.Size> sizeList) {
			List<VideoSize> list = new ArrayList<VideoSize>();
			for (int i = 0; i < sizeList.size(); i++) {
				Camera.Size cameraSize = sizeList.get(i);
				VideoSize videoSize = new VideoSize(cameraSize.width, cameraSize.height);
				list.add(videoSize);
			}
			return list;
		}

		/**
		 * Sorts in place, largest width first and height as a tie-break, and returns the same
		 * list: 1920x1080, 1280x960, 1280x720.
		 */
		private static List<VideoSize> sortMaxSize(List<VideoSize> sizes) {
			Collections.sort(sizes, new Comparator<VideoSize>() {
				@Override
				public int compare(VideoSize o1, VideoSize o2) {
					int res = 0;
					res = Integer.compare(o1.width, o2.width);
					if (res == 0) {
						res = Integer.compare(o1.height, o2.height);
					}
					return res * -1;
				}
			});
			return sizes;
		}

		/**
		 * Ranks sizes in place by three keys: aspect-ratio distance to the screen (any distance
		 * below the tolerance counts as 0), then how close the area is to mFrameSquare, then the
		 * larger area. With a frame of 1280x720, both 1280x720 and 1920x1080 inside the tolerance,
		 * 1280x720 comes first with an area difference of 0 against 1152000.
		 */
		private static List<VideoSize> sortBestSize(List<VideoSize> videoSizes, final double screenAspectRatio, final double aspectTolerance) {
			Collections.sort(videoSizes, new Comparator<VideoSize>() {
				@Override
				public int compare(VideoSize o1, VideoSize o2) {
					VideoSize item = o1;
					double aspectRatio1 = ViewHelper.getAspectRatioVal(item.width, item.height);
					double distance1 = ViewHelper.distance(aspectRatio1, screenAspectRatio);
					double square1 = item.width * item.height;
					item = o2;
					double aspectRatio2 = ViewHelper.getAspectRatioVal(item.width, item.height);
					double distance2 = ViewHelper.distance(aspectRatio2, screenAspectRatio);
					double square2 = item.width * item.height;
					if (distance1 < aspectTolerance) {
						distance1 = 0;
					}
					if (distance2 < aspectTolerance) {
						distance2 = 0;
					}
					int res = Double.compare(distance1, distance2);
					if (res == 0) {
						res = Double.compare(Math.abs(square1 - mFrameSquare), Math.abs(square2 - mFrameSquare));
					}
					if (res == 0) {
						res = Double.compare(square1, square2) * -1;
					}
					return res;
				}
			});
			return videoSizes;
		}

		/**
		 * Returns INVALID_SIZE for an empty list, otherwise the first entry after sortBestSize,
		 * which reorders the caller's list.
		 */
		public static VideoSize getBestSize(List<VideoSize> previewSizeList) {
			VideoSize bestSize;
			if (previewSizeList.isEmpty()) {
				bestSize = VideoSize.INVALID_SIZE;
			} else {
				Point screen = ViewHelper.getScreenSize();
				boolean portraitScreen = ViewHelper.isPortraitScreen();
				// The screen is turned landscape when held in portrait so its ratio compares with
				// camera sizes, which are listed landscape.
				Point screenSize = portraitScreen ? new Point(screen.y, screen.x) : screen;
				double screenAspectRatio = ViewHelper.getAspectRatioVal(screenSize);
				Tracer.print(isFrontCameraRunned() ? "FRONT CAMERA" : "BACK CAMERA");
				Tracer.print("screen = " + new VideoSize(screenSize.x, screenSize.y) + " aspectRatio " + screenAspectRatio + " distance "
					+ ViewHelper.distance(screenAspectRatio, screenAspectRatio));
				Tracer.print(Dumper.dump(previewSizeList));
				sortBestSize(previewSizeList, screenAspectRatio, 0.2);
				Tracer.print(Dumper.dump(previewSizeList));
				for (VideoSize vs : previewSizeList) {
					double aspectRatio = ViewHelper.getAspectRatioVal(vs.width, vs.height);
					double distance = ViewHelper.distance(aspectRatio, screenAspectRatio);
					double square = vs.width * vs.height;
					Tracer.print("" + vs + " aspectRatio " + aspectRatio + " distance " + distance + " square " + square);
				}
				bestSize = previewSizeList.get(0);
			}
			return bestSize;
		}

		/**
		 * Picks the first listed preview format. A null parameter object gives 0 and an empty list
		 * gives ImageFormat.UNKNOWN, also 0; PreviewParams treats both as invalid.
		 */
		public static int getBestFormat(Camera.Parameters params) {
			int format = 0;
			if (params != null) {
				List<Integer> previewFormats = params.getSupportedPreviewFormats();
				if (previewFormats.isEmpty()) {
					format = ImageFormat.UNKNOWN;
				} else {
					format = previewFormats.get(0);
					Tracer.print("\n" + dumpFormat(format));
				}
			}
			return format;
		}

		/**
		 * Prefers the first front-facing camera, falls back to id 0 when none faces front, and
		 * returns -1 when the device has no cameras.
		 */
		@WorkerThread
		public static int getDefaultCameraId() {
			int result = -1;
			int numberOfCameras = CameraInfoHelper.getNumberOfCameras();
			for (int i = 0; i < numberOfCameras; i++) {
				int facing = CameraInfoHelper.getCameraFacing(i);
				boolean front = facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
				if (front && result < 0) {
					result = i;
				}
			}
			if (result < 0 && CameraInfoHelper.getNumberOfCameras() > 0) {
				result = 0;
			}
			return result;
		}

		/**
		 * Walks the qualities from QUALITY_HIGH downward and returns the first the camera has, or
		 * null when it has none.
		 */
		@WorkerThread
		public static CamcorderProfile getBestVideoProfile(int cameraId) {
			int[] qualities = { CamcorderProfile.QUALITY_HIGH, CamcorderProfile.QUALITY_1080P, CamcorderProfile.QUALITY_720P, CamcorderProfile.QUALITY_480P,
				CamcorderProfile.QUALITY_CIF, CamcorderProfile.QUALITY_LOW };
			CamcorderProfile profile = null;
			for (int i = 0; i < qualities.length; i++) {
				int quality = qualities[i];
				if (CamcorderProfile.hasProfile(cameraId, quality)) {
					profile = CamcorderProfile.get(cameraId, quality);
					break;
				}
			}
			return profile;
		}

		/**
		 * Collects every available profile in the same order; used only for log output.
		 */
		public static ArrayList<CamcorderProfile> getAllProfiles(int cameraId) {
			int[] qualities = { CamcorderProfile.QUALITY_HIGH, CamcorderProfile.QUALITY_1080P, CamcorderProfile.QUALITY_720P, CamcorderProfile.QUALITY_480P,
				CamcorderProfile.QUALITY_CIF, CamcorderProfile.QUALITY_LOW };
			ArrayList<CamcorderProfile> ps = new ArrayList<CamcorderProfile>();
			for (int i = 0; i < qualities.length; i++) {
				int quality = qualities[i];
				if (CamcorderProfile.hasProfile(cameraId, quality)) {
					ps.add(CamcorderProfile.get(cameraId, quality));
				}
			}
			return ps;
		}

		/**
		 * Turns a raw preview frame into a JPEG file. YuvImage accepts only NV21 and YUY2 data, so
		 * other preview formats throw here. The frame is compressed at quality 100, decoded,
		 * rotated, and saved at quality 90 to a fixed cache file, which each call overwrites.
		 */
		@NonNull
		public static String saveFrame(byte[] data, Camera camera) {
			Profiler.Timing cameraPhotoProfiler = Profiler.get("SAVE_CAMERA_PHOTO");
			cameraPhotoProfiler.start();
			int rotation = mDisplayOrientation;
			if (isFrontCameraRunned()) {
				rotation += 180;
				rotation = rotation % 360;
			}
			Tracer.config().threadInfo().print("rotation " + rotation);

			Camera.Parameters params = camera.getParameters();
			int width = params.getPreviewSize().width;
			int height = params.getPreviewSize().height;
			int format = params.getPreviewFormat();
			Tracer.print("imageRect (" + params.getPreviewSize().width + ";" + params.getPreviewSize().height + ") format = " + dumpFormat(format));

			YuvImage image = new YuvImage(data, params.getPreviewFormat(), width, height, null);

			ByteArrayOutputStream output = new ByteArrayOutputStream();
			output.reset();
			image.compressToJpeg(new Rect(0, 0, width, height), 100, output);
			byte[] imageBytes = output.toByteArray();
			Bitmap cameraBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
			Tracer.print(Dumper.dump(cameraBitmap));
			if (rotation != 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(rotation);
				cameraBitmap = Bitmap.createBitmap(cameraBitmap, 0, 0, cameraBitmap.getWidth(), cameraBitmap.getHeight(), matrix, true);
			}
			Tracer.print(Dumper.dump(cameraBitmap));
			File photoFile = new File(Utils.getAppCacheDir(), "cameraFile.jpg");

			BitmapHelper.saveToFile(cameraBitmap, Bitmap.CompressFormat.JPEG, 90, photoFile);
			String path = photoFile.getAbsolutePath();
			String hr = Dumper.TextHelper.humanReadableByteCount(photoFile.length());
			cameraPhotoProfiler.stop();
			Tracer.config().threadInfo().print("path = " + path + "\n" + hr + "\nsave time = " + cameraPhotoProfiler.getLastDuration());

			return path;
		}

		/**
		 * Decodes the JPEG from takePicture, rotates it by the display orientation (plus 180 on
		 * the front camera, then mirrors it), scales it into a screen-sized box and returns the
		 * scaled bitmap together with a top-left crop. The numbered profiler sections time these
		 * steps.
		 */
		@NonNull
		public static Bitmap[] saveJpg(byte[] data) {
			Profiler.Timing cameraPhotoProfiler = Profiler.get("SAVE_CAMERA_PHOTO");
			cameraPhotoProfiler.get("save time").start();

			cameraPhotoProfiler.get(1).start();
			int rotation = mDisplayOrientation;
			if (isFrontCameraRunned()) {
				rotation += 180;
				rotation = rotation % 360;
			}
			Tracer.config().threadInfo().print("rotation " + rotation);
			cameraPhotoProfiler.get(1).stop();
			cameraPhotoProfiler.get(2).start();
			Bitmap cameraBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			Tracer.print(Dumper.dump(cameraBitmap));
			if (rotation != 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(rotation);
				cameraBitmap = BitmapHelper.clear(cameraBitmap,
					Bitmap.createBitmap(cameraBitmap, 0, 0, cameraBitmap.getWidth(), cameraBitmap.getHeight(), matrix, true));
			}
			if (isFrontCameraRunned()) {
				cameraBitmap = BitmapHelper.clear(cameraBitmap, BitmapHelper.mirrorBitmap(cameraBitmap));
			}

			cameraPhotoProfiler.get(2).stop();
			cameraPhotoProfiler.get(3).start();
			Point screenSize = ViewHelper.getScreenSize();
			// The box is the screen turned to the photo's orientation.
			int longSide = Math.max(screenSize.x, screenSize.y);
			int shortSide = Math.min(screenSize.x, screenSize.y);
			// A portrait photo gets the box short side across, long side down; a landscape one the
			// reverse.
			if (cameraBitmap.getHeight() > cameraBitmap.getWidth()) {
				screenSize.set(shortSide, longSide);
			} else {
				screenSize.set(longSide, shortSide);
			}
			cameraPhotoProfiler.get(3).stop();
			cameraPhotoProfiler.get(4).start();
			Rect dstRect = new Rect(0, 0, cameraBitmap.getWidth(), cameraBitmap.getHeight());
			Rect srcRect = ViewHelper.toRect(screenSize);
			Rect size = ViewHelper.fillInside(srcRect, dstRect);
			cameraBitmap = BitmapHelper.clear(cameraBitmap, BitmapHelper.scaleBitmap(cameraBitmap, ViewHelper.toSize(size)));
			cameraPhotoProfiler.get(4).stop();
			cameraPhotoProfiler.get(5).start();
			Tracer.print(Dumper.dump(cameraBitmap));
			cameraPhotoProfiler.get(5).stop();
			cameraPhotoProfiler.get(6).start();
			cameraPhotoProfiler.get(6).stop();
			cameraPhotoProfiler.get(7).start();
			cameraPhotoProfiler.get(7).stop();
			cameraPhotoProfiler.get(8).start();
			// square crop from the top-left corner
			srcRect = new Rect(0, 0, 1, 1);
			dstRect = new Rect(0, 0, cameraBitmap.getWidth(), cameraBitmap.getHeight());
			Rect dst = ViewHelper.fillInside(dstRect, srcRect);
			Bitmap smallCameraBitmap = Bitmap.createBitmap(cameraBitmap, 0, 0, dst.width(), dst.height());
			cameraPhotoProfiler.get(8).stop();
			cameraPhotoProfiler.get("save time").stop();

			return new Bitmap[] { cameraBitmap, smallCameraBitmap };
		}
	}

	/**
	 * Preview-frame consumer that rotates a small pool of callback buffers. A frame can be saved
	 * as a photo when a photo callback is set. The camera delivers frames only into buffers added
	 * through addCallbackBuffer, so initCameraBuffer must supply the first one.
	 */
	private static class CameraDataHandler implements Camera.PreviewCallback, Camera.ErrorCallback {

		private static final boolean isShowCameraBuffers = false;
		/**
		 * Buffers not yet handed to the camera.
		 */
		private final ConcurrentLinkedQueue<byte[]> mFreeBuffersQueue = new ConcurrentLinkedQueue<byte[]>();
		/**
		 * The latest frame buffer, held back for one callback before it returns to the camera.
		 */
		private final AtomicReference<byte[]> mNotSendedBuffer = new AtomicReference<byte[]>();
		/**
		 * The expected buffer length; data of any other length is not recycled.
		 */
		private final AtomicInteger mBuffersLength = new AtomicInteger(0);
		private final AtomicBoolean mVideoSenderPause = new AtomicBoolean(false);
		private final AtomicBoolean mVideoSenderEnabled = new AtomicBoolean(false);
		private final AtomicReference<ImageView> mFakeVideoReceiverHolder = new AtomicReference<ImageView>(null);
		private final AtomicReference<Bitmap> mTestBitmapHolder = new AtomicReference<Bitmap>(null);
		private final AtomicReference<PreviewParams> mCameraPreviewParams;
		private final AtomicInteger mDisplayOrientation;

		public CameraDataHandler(AtomicReference<PreviewParams> cameraPreviewParams, AtomicInteger displayOrientation) {
			mCameraPreviewParams = cameraPreviewParams;
			mDisplayOrientation = displayOrientation;
		}

		/**
		 * Drains the queue; poll returns null once it is empty.
		 */
		private void clearBuffers() {
			while (mFreeBuffersQueue.poll() != null) {
			}
		}

		/**
		 * Allocates three equally sized buffers from the current params, replaces the pool with
		 * them and hands one to the camera. If any allocation fails, nothing is registered.
		 */
		public void initCameraBuffer(Camera camera) {
			PreviewParams cameraPreviewParams = mCameraPreviewParams.get();
			byte[] cameraBuffer1 = cameraPreviewParams.allocateCameraFrameBuffer();
			byte[] cameraBuffer2 = cameraPreviewParams.allocateCameraFrameBuffer();
			byte[] cameraBuffer3 = cameraPreviewParams.allocateCameraFrameBuffer();
			if (cameraBuffer1 == null || cameraBuffer2 == null || cameraBuffer3 == null) {
				Tracer.e("Buffer not allocated");
				CrashlyticsHelper.e(new Exception("Buffer not allocated"));
			} else if (cameraBuffer1.length != cameraBuffer2.length || cameraBuffer1.length != cameraBuffer3.length) {
				// buffers of different sizes are not registered
			} else {
				mBuffersLength.set(cameraBuffer1.length);
				clearBuffers();
				mNotSendedBuffer.set(null);
				mFreeBuffersQueue.add(cameraBuffer1);
				mFreeBuffersQueue.add(cameraBuffer2);
				mFreeBuffersQueue.add(cameraBuffer3);

				byte[] buffer = getBufferForCapture(null);
				if (buffer != null) {
					camera.addCallbackBuffer(buffer);
				}
			}
		}

		@Override
		public void onPreviewFrame(final byte[] data, final Camera camera) {
			// A stored photo callback makes this frame be saved and delivered on the main thread
			// before the buffer is recycled.
			final Callback<String> callback = mPhotoCallback;
			if (callback != null) {
				takePhoto(data, camera, callback);
			}
			byte[] buffer = getBufferForCapture(data);
			if (buffer != null) {
				camera.addCallbackBuffer(buffer);
			}
		}

		private void takePhoto(final byte[] data, final Camera camera, final Callback<String> callback) {
			Tracer.print();
			final String path = Util.saveFrame(data, camera);
			MainHandler handler = new MainHandler();
			handler.post(new Runnable() {

				@Override
				public void run() {
					callback.call(path);
				}
			});

			// Cleared after posting, so only one frame is saved per request.
			mPhotoCallback = null;
		}

		@Override
		public void onError(int error, Camera camera) {
			Tracer.e("camera error " + error);
			// Same restart as the error callback installed in runPreview; the params reference is
			// the shared mPreviewParams.
			if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
				Tracer.e("Restart camera preview");
				mCameraPreviewParams.set(PreviewParams.INVALID);
				runPreview();
			}
		}

		/**
		 * Resets the sender state and empties the buffer pool; buffers already queued in the
		 * camera stay there.
		 */
		public void clear() {
			mVideoSenderEnabled.set(false);
			clearSender();
		}

		public void clearSender() {
			mBuffersLength.set(0);
			mNotSendedBuffer.set(null);
			clearBuffers();
		}

		/**
		 * Keeps the newest frame and returns the previously kept one, or a pooled buffer when none
		 * is kept. With pool b1,b2,b3: the init call returns b1. A frame in b1 is kept and b2 is
		 * returned. A frame in b2 is kept and b1 comes back, so b1 and b2 alternate and b3 stays
		 * pooled.
		 */
		private byte[] getBufferForCapture(byte[] data) {
			byte[] notsended;
			if (data == null || data.length != mBuffersLength.get()) {
				notsended = null;
			} else {
				notsended = data;
			}
			byte[] oldNotSendedBuffer = mNotSendedBuffer.getAndSet(notsended);
			if (oldNotSendedBuffer == null || oldNotSendedBuffer.length != mBuffersLength.get()) {
				byte[] freeBuffer = mFreeBuffersQueue.poll();
				return freeBuffer;
			} else {
				return oldNotSendedBuffer;
			}
		}
	}

	/**
	 * Immutable preview configuration: size, format, facing and the byte size of one frame.
	 */
	private static class PreviewParams {
		public static final PreviewParams INVALID = new PreviewParams();
		public final VideoSize cameraImageSize;
		public final int cameraImageFormat;
		public final int facing;
		public final int cameraBufferSize;

		/**
		 * Invalid input (a non-positive size, UNKNOWN format or a format without bits per pixel)
		 * logs an error and yields null size with buffer size 0. Otherwise the buffer is
		 * width*height*bits/8; NV21 at 12 bits and 1280x720 gives 1382400 bytes.
		 */
		public PreviewParams(VideoSize cameraImageSize, int cameraImageFormat, boolean facing) {
			int bitsPerPixel = ImageFormat.getBitsPerPixel(cameraImageFormat);
			if (!cameraImageSize.isValidSize() || cameraImageFormat == ImageFormat.UNKNOWN || bitsPerPixel <= 0) {
				String msg = "cameraImageSize = " + cameraImageSize + " cameraImageFormat = " + cameraImageFormat + " bitsPerPixel " + bitsPerPixel;
				Tracer.e(msg);
				CrashlyticsHelper.e(new RuntimeException(msg));
				this.cameraImageSize = null;
				this.cameraImageFormat = ImageFormat.UNKNOWN;
				this.facing = facing ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
				this.cameraBufferSize = 0;
			} else {
				this.cameraImageSize = cameraImageSize;
				this.cameraImageFormat = cameraImageFormat;
				this.facing = facing ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
				this.cameraBufferSize = (cameraImageSize.width * cameraImageSize.height * bitsPerPixel) / 8;
			}
		}

		private PreviewParams() {
			this.cameraImageSize = VideoSize.INVALID_SIZE;
			this.cameraImageFormat = ImageFormat.UNKNOWN;
			this.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
			this.cameraBufferSize = 0;
		}

		/**
		 * INVALID keeps a non-null 0x0 size but its UNKNOWN format (0) fails the second check;
		 * params from the failing constructor branch fail the first.
		 */
		public boolean isValid() {
			return cameraImageSize != null && cameraImageFormat > ImageFormat.UNKNOWN;
		}

		/**
		 * Returns null when the params are invalid, which initCameraBuffer reports as an
		 * allocation failure.
		 */
		public byte[] allocateCameraFrameBuffer() {
			byte[] buffer = null;
			if (cameraBufferSize > 0) {
				buffer = new byte[cameraBufferSize];
				Tracer.print("allocate camera buffer. size = " + buffer.length);
			} else {
				Tracer.print("no valid camera capture params");
			}
			return buffer;
		}

		@Override
		public String toString() {
			return "CameraPreviewParams [format=" + cameraImageFormat + ", previewSize=" + cameraImageSize + "]";
		}
	}

	/**
	 * Holds the texture, the preview size the layout was made for and the owning view, swapped as
	 * one Triple so readers never see a mixed state.
	 */
	private static final class CameraPreviewHolder<T> implements CameraTextureWrapper {

		private final AtomicReference<Triple<T, VideoSize, View>> texture = new AtomicReference<CameraHelper.Triple<T, VideoSize, View>>();

		/**
		 * One shared instance, so updateAspectRatio can remove a pending request before posting it
		 * again and at most one stays queued.
		 */
		private final Runnable requestLayoutAction = new Runnable() {
			@Override
			public void run() {
				Triple<T, VideoSize, View> t = texture.get();
				if (t != null) {
					t.third.requestLayout();
				}
			}
		};

		public void setTexture(Triple<T, VideoSize, View> texture) {
			this.texture.set(texture);
		}

		/**
		 * Returns true only when a different size was stored. compareAndSet compares by reference,
		 * so a concurrent setTexture makes it fail and return false.
		 */
		public boolean updateSize(VideoSize size) {
			boolean hasSetted = false;
			Triple<T, VideoSize, View> triple = texture.get();
			if (size != null && triple != null && !triple.second.equals(size)) {
				Triple<T, VideoSize, View> newTriple = Triple.create(triple.first, size, triple.third);
				hasSetted = texture.compareAndSet(triple, newTriple);
			}
			return hasSetted;
		}

		@Override
		public T getPreviewTexture() {
			Triple<T, VideoSize, View> t = texture.get();
			return t == null ? null : t.first;
		}

		@Override
		public boolean isUsable(VideoSize previewSize) {
			Triple<T, VideoSize, View> t = texture.get();
			return t != null && t.second.equals(previewSize);
		}

		@Override
		public void updateAspectRatio() {
			Triple<T, VideoSize, View> t = texture.get();
			if (t != null) {
				t.third.removeCallbacks(requestLayoutAction);
				t.third.post(requestLayoutAction);
			}
		}

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder("CameraPreviewHolder{");
			sb.append("texture ref =").append(texture);
			try {
				sb.append(" texture = ").append(texture.get());
			} catch (Exception e) {}
			sb.append('}');
			return sb.toString();
		}
	}

	private interface CameraTextureWrapper {
		Object getPreviewTexture();

		boolean isUsable(VideoSize previewSize);

		void updateAspectRatio();
	}

	/**
	 * Value holder whose equality and hash cover all three fields, nulls included.
	 */
	@SuppressWarnings({ "EqualsWhichDoesntCheckParameterClass", "rawtypes" })
	private static class Triple<F, S, T> {

		public final F first;
		public final S second;
		public final T third;

		public Triple(F f, S s, T t) {
			super();
			this.first = f;
			this.second = s;
			this.third = t;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((first == null) ? 0 : first.hashCode());
			result = prime * result + ((second == null) ? 0 : second.hashCode());
			result = prime * result + ((third == null) ? 0 : third.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			@SuppressWarnings("unchecked")
			Triple other = (Triple) obj;
			if (first == null) {
				if (other.first != null)
					return false;
			} else if (!first.equals(other.first))
				return false;
			if (second == null) {
				if (other.second != null)
					return false;
			} else if (!second.equals(other.second))
				return false;
			if (third == null) {
				if (other.third != null)
					return false;
			} else if (!third.equals(other.third))
				return false;
			return true;
		}

		public static <A, B, C> Triple<A, B, C> create(A a, B b, C c) {
			return new Triple<A, B, C>(a, b, c);
		}

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder("Triple{");
			sb.append("first=").append(first);
			sb.append(", second=").append(second);
			sb.append(", third=").append(third);
			sb.append('}');
			return sb.toString();
		}
	}

	/**
	 * Width and height pair with value equality, which the list intersection, contains and
	 * isUsable rely on.
	 */
	private static final class VideoSize {

		public static final VideoSize INVALID_SIZE = new VideoSize(0, 0);

		public final int width;
		public final int height;

		public VideoSize(int width, int height) {
			this.width = width;
			this.height = height;
		}

		/**
		 * Parses "WxH"; anything else stays 0x0. "1280x720" gives 1280x720 and "1280" gives 0x0.
		 * In "1280xab" the width parses before the height throws, giving 1280x0.
		 */
		public VideoSize(String key) {
			int w = 0;
			int h = 0;
			if (key != null) {
				String[] split = key.split("x");
				if (split != null && split.length == 2 && split[0] != null && split[1] != null && split[0].length() > 0 && split[1].length() > 0) {
					try {
						w = Integer.valueOf(split[0]);
						h = Integer.valueOf(split[1]);
					} catch (Exception e) {
					}
				}
			}
			this.width = w;
			this.height = h;

		}

		/**
		 * True only for an exact 3:4 ratio with the long side divisible by 4 and the short by 3:
		 * 1280x960 passes, 1280x720 does not.
		 */
		public static boolean isFourToThreeSize(int longSide, int shortSide) {
			boolean value = false;
			if (longSide > 0 && shortSide > 0 && longSide > shortSide) {
				double a = longSide;
				double b = shortSide;
				if ((double) 3 / 4 == b / a && longSide % 4 == 0 && shortSide % 3 == 0) {
					value = true;
				}
			}
			return value;
		}

		/**
		 * Rounds the long side down to a multiple of 4 and takes three quarters of it: 1283 gives
		 * 1280x960. A long side below 4, or a negative one, yields a non-positive size and null.
		 */
		public static VideoSize getFourToThreeSize(int longSide) {
			// The cast applies before the multiplication, so the height is computed in integer
			// arithmetic; the width is a multiple of 4, so it is exact.
			int correctSize = longSide - (longSide % 4);
			int aspectHeight = (int) ((double) correctSize) * 3 / 4;
			VideoSize videoSize = new VideoSize(correctSize, aspectHeight);
			if (!videoSize.isFourToThreeSize()) {
				videoSize = null;
			}
			return videoSize;
		}

		public boolean isFourToThreeSize() {
			return isFourToThreeSize(width, height);
		}

		public boolean isValidSize() {
			return width > 0 && height > 0;
		}

		@Override
		public String toString() {
			return width + "x" + height;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + height;
			result = prime * result + width;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			VideoSize other = (VideoSize) obj;
			if (height != other.height)
				return false;
			if (width != other.width)
				return false;
			return true;
		}
	}

	public static class SimpleMath {

		/**
		 * Euclid's algorithm: gcd(1920,1080) steps through remainders 840, 240, 120 and 0, giving
		 * 120. gcd(0,0) returns 1 so callers can always divide by it; negative input throws.
		 */
		public static int gcd(int a, int b) {
			if (a < 0 || b < 0) {
				throw new IllegalArgumentException("Negative arguments are not supported");
			}
			while (b > 0) {
				int temp = b;
				b = a % b; // % is remainder
				a = temp;
			}
			return a == 0 ? 1 : a;
		}
	}

	public enum CameraPreviewState {
		FILL_OUTSIDE_FULLSCREEN,
	}

	/**
	 * Hosts one TextureView, sizes it to the preview's aspect ratio across the screen, and asks
	 * CameraHelper for a preview whenever its texture or the preview size changes.
	 */
	public static class CameraView extends ViewGroup implements TextureView.SurfaceTextureListener, View.OnTouchListener {

		private static final boolean isPrintCameraViewStates = false;
		private static final boolean PRINT_TOUCH_LOG = false;
		private static final VideoSize defaultPreviewRatio = new VideoSize(16, 9);
		/**
		 * Static, so every CameraView instance shares the last preview size seen during layout.
		 */
		private static final AtomicReference<VideoSize> mPreviewSize = new AtomicReference<VideoSize>(VideoSize.INVALID_SIZE);
		private TextureView textureView;
		private final CameraPreviewHolder<SurfaceTexture> sw = new CameraPreviewHolder<SurfaceTexture>();
		private final Rect containerRect = new Rect();
		private final Rect rect = new Rect();

		public CameraView(Context context) {
			super(context);
			init();
		}

		public CameraView(Context context, AttributeSet attrs) {
			super(context, attrs);
			init();
		}

		public CameraView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			init();
		}

		private void init() {
			Tracer.print();
			textureView = new TextureView(getContext());
			addView(textureView);
			textureView.setSurfaceTextureListener(this);
		}

		@Override
		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
			Tracer.print();
		}

		@Override
		protected void onDetachedFromWindow() {
			super.onDetachedFromWindow();
			Tracer.print();
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
			int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
			setMeasuredDimension(width, height);
		}

		/**
		 * Lays the texture view out at the preview ratio (16:9 by default), turned upright in
		 * portrait, from a rectangle computed against the full screen rather than the container.
		 * If the recorded preview size changed, the camera is requested again, which ends the
		 * relayout loop started by runPreview.
		 */
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			containerRect.left = l;
			containerRect.top = t;
			containerRect.right = r;
			containerRect.bottom = b;
			if (getChildCount() == 0) {
				return;
			}

			View textView = getChildAt(0);
			boolean portraitScreen = ViewHelper.isPortraitScreen();
			int unsafeWidth = r - l;
			int unsafeHeight = b - t;
			// The zero guards only keep the logged aspect-ratio string from dividing by zero; the
			// layout itself uses the screen size.
			int width = unsafeWidth == 0 ? 1 : unsafeWidth;
			int height = unsafeHeight == 0 ? 1 : unsafeHeight;
			if (unsafeWidth == 0 || unsafeHeight == 0) {
				Tracer.print("onLayout. changed = " + changed + " rect = " + containerRect);
			}

			VideoSize previewRatio = getPreviewRatio();
			if (!previewRatio.isValidSize()) {
				previewRatio = defaultPreviewRatio;
			}
			previewRatio = portraitScreen ? new VideoSize(previewRatio.height, previewRatio.width) : previewRatio;
			CameraPreviewState state = CameraPreviewState.FILL_OUTSIDE_FULLSCREEN;
			Point screen = ViewHelper.getScreenSize();
			Tracer.print("\n portraitScreen = " + portraitScreen + "\n layout = " + Dumper.dump(containerRect) + "\n aspect ratio = "
				+ ViewHelper.getAspectRatioStr(width, height) + "\n screen = " + Dumper.dump(screen) + "\n aspect ratio = "
				+ ViewHelper.getAspectRatioStr(screen.x, screen.y) + "\n previewAspectRatio " + ViewHelper.getAspectRatioStr(previewRatio.width, previewRatio.height));

			switch (state) {
				case FILL_OUTSIDE_FULLSCREEN: {
					rect.set(ViewHelper.fillOutside(new Rect(0, 0, screen.x, screen.y), new Rect(0, 0, previewRatio.width, previewRatio.height)));
					break;
				}
			}
			Tracer.print("\n preview = " + rect + "\n previewAspectRatio = " + ViewHelper.getAspectRatioStr(rect.width(), rect.height()));
			textView.layout(rect.left, rect.top, rect.right, rect.bottom);

			if (sw.updateSize(mPreviewSize.get())) {
				acquireCamera(sw);
			}
		}

		/**
		 * Reduces the selected preview size by its gcd: 1920x1080 gives 16x9. As a side effect it
		 * records the size for the holder. A null size gives INVALID_SIZE; the INVALID params' 0x0
		 * size reduces by gcd 1 to 0x0, also invalid, so onLayout falls back to the default.
		 */
		private VideoSize getPreviewRatio() {
			VideoSize previewRatio;
			VideoSize previewSize = CameraHelper.getCameraPreviewParams().cameraImageSize;
			if (previewSize == null) {
				previewRatio = VideoSize.INVALID_SIZE;
			} else {
				mPreviewSize.set(previewSize);
				int nod = SimpleMath.gcd(previewSize.width, previewSize.height);
				previewRatio = new VideoSize(previewSize.width / nod, previewSize.height / nod);
			}
			return previewRatio;
		}

		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
			// Records the texture with the size known so far; if that differs from the selected
			// size, runPreview asks for a relayout instead of starting.
			sw.setTexture(Triple.create(surface, mPreviewSize.get(), this));
			acquireCameraIfNeed(sw);
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
			requestLayout();
			// Drops all queued camera commands, including pending photo and video requests, before
			// posting the orientation update.
			threadCameraManager.clearAllTasks();
			updateDisplayOrientation();
		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			// The holder is cleared before the texture is released so a later runPreview cannot
			// attach the released texture.
			sw.setTexture(null);
			surface.release();
			return true;
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {
			// Each new frame re-requests the camera while no preview is confirmed; repeated
			// requests collapse through PREVIEW_TASK.
			boolean waitForCameraStart = isWaitForCameraStart();
			if (waitForCameraStart) {
				sw.setTexture(Triple.create(surface, mPreviewSize.get(), this));
				acquireCameraIfNeed(sw);
			}
		}

		private void acquireCameraIfNeed(CameraPreviewHolder<SurfaceTexture> surfaceWrapper) {
			Tracer.print("surfaceWrapper " + surfaceWrapper);
			if (surfaceWrapper != null && surfaceWrapper.getPreviewTexture() != null) {

				if (isWaitForCameraStart()) {
					Tracer.print();
					acquireCamera(surfaceWrapper);
				}
			}
		}

		/**
		 * The holder must be set before posting, because the preview task reads it when it runs.
		 */
		private void acquireCamera(CameraPreviewHolder<SurfaceTexture> surfaceWrapper) {
			Tracer.print();
			setCaptureCallback(surfaceWrapper);
			CameraHelper.runPreview();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return false;
		}

		/**
		 * Computes the touch position normalised to the view size, with zero sizes guarded, and
		 * always returns false, so it never consumes the event.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int deviceId = event.getDeviceId();
			int pointerCount = event.getPointerCount();
			int actionIndex = event.getActionIndex();
			int maskedAction = event.getActionMasked();

			int w = getWidth();
			int h = getHeight();

			w = w == 0 ? 1 : w;
			h = h == 0 ? 1 : h;

			if (maskedAction == MotionEvent.ACTION_MOVE && pointerCount > 1) {
				for (int i = 0; i < pointerCount; i++) {
					int pid = event.getPointerId(i);
					float unw = event.getX(i);
					float unh = event.getY(i);
					float x = unw / w;
					float y = unh / h;
					float prs = event.getPressure(i);
				}
			} else {
				int pid = event.getPointerId(actionIndex);
				float unw = event.getX(actionIndex);
				float unh = event.getY(actionIndex);
				float x = unw / w;
				float y = unh / h;
				float prs = event.getPressure(actionIndex);
			}
			return false;
		}
	}
}
