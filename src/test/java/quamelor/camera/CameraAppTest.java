package quamelor.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Environment;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;


import quamelor.App;
import quamelor.AppTest;
import quamelor.R;
import quamelor.activities.MainActivity;
import quamelor.activities.PostActivity;
import quamelor.backend.Users;
import quamelor.fragments.HistoryFragment;
import quamelor.fragments.MomentsFragment;
import quamelor.fragments.PostPublicationFragment;
import quamelor.managers.CameraHelper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Camera tests start on the camera tab of a signed-in user whose device has a back camera and
 * mounted storage, and who has allowed what the main screen asks for; the preview surface comes
 * up as a device's display brings it.
 */
@Config(shadows = {DeviceCamera.class, DeviceRecorder.class, DeviceFilter.class})
public abstract class CameraAppTest extends AppTest {

    /** A new user's main screen on the camera tab, the camera preview running. */
    protected MainActivity openCameraTab(String nick) throws Exception {
        return openCameraTab(user(nick));
    }

    /** The user's main screen on the camera tab, signed in, the camera preview running. */
    protected MainActivity openCameraTab(Users.User user) throws Exception {
        DeviceRecorder.last = null;
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_HIGH, 30, 2, 2000000, 30, 640, 480, 3, 96000, 44100, 1));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(App.get()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.LOCATION_HARDWARE, Manifest.permission.ACCESS_FINE_LOCATION);
        signIn(user);
        start();
        MainActivity main = next(MainActivity.class);
        click(view(main, R.id.cameraTabBtn));
        waitUntil("the camera tab", () -> currentFragment(main) instanceof MomentsFragment);
        ViewGroup cameraView = (ViewGroup) ((ViewGroup) view(main, R.id.cameraViewContainer)).getChildAt(0);
        TextureView texture = (TextureView) cameraView.getChildAt(0);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 480);
        waitUntil("the camera preview", CameraHelper::isCameraPreviewRunned);
        // the camera tab loads the histories again (MomentsFragment.resumeVideos): its pages are the ones to use
        waitForServerHelper();
        return main;
    }

    /** Taps the avatar of the first history in the strip under the camera button. */
    protected static HistoryFragment openFirstHistory(MainActivity main) throws Exception {
        View avatar = view(main, R.id.momentsContainer).findViewById(R.id.userAvatar);
        View strip = view(main, R.id.momentsContainer).findViewById(R.id.avatarViewPager);
        while (avatar.getParent() != strip) {
            avatar = (View) avatar.getParent();
        }
        click(avatar);
        Fragment moments = main.getSupportFragmentManager().findFragmentById(R.id.momentsContainer);
        for (Fragment page : moments.getChildFragmentManager().getFragments()) {
            if (page instanceof HistoryFragment && !page.isDetached()) {
                return (HistoryFragment) page;
            }
        }
        throw new AssertionError("no history shown");
    }

    /** The camera button of the camera tab. */
    protected static View shutter(MainActivity main) {
        return view(main, R.id.momentsContainer).findViewById(R.id.takePictureIV);
    }

    /** Opens the feed tab of the posting screen: the publication. */
    protected static PostPublicationFragment publication(PostActivity post) {
        click(((ViewGroup) ((TabLayout) view(post, R.id.tabLayout)).getChildAt(0)).getChildAt(0));
        return find(post, PostPublicationFragment.class);
    }

    /** The fragment of the given class somewhere on the activity's screen, or null. */
    protected static <F extends Fragment> F find(FragmentActivity activity, Class<F> cls) {
        return find(activity.getSupportFragmentManager(), cls);
    }

    @SuppressWarnings("unchecked")
    private static <F extends Fragment> F find(FragmentManager manager, Class<F> cls) {
        for (Fragment f : manager.getFragments()) {
            if (cls.isInstance(f)) {
                return (F) f;
            }
            F inner = f == null || !f.isAdded() ? null : find(f.getChildFragmentManager(), cls);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** Waits until the app has asked to start an activity of the given class, and starts it. */
    protected <T extends Activity> T started(Class<T> cls) throws Exception {
        waitUntil("a " + cls.getSimpleName(), () -> {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName());
        });
        return next(cls);
    }

    /** The row (the ancestor with the given id) of the view that shows the text. */
    protected static View row(View root, String text, int rowId) {
        View view = findText(root, text);
        while (view != null && view.getId() != rowId) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** A short tap: down and up before the main looper runs on. */
    protected static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
    }

    /**
     * A press held down for two seconds of the looper's clock and over one second of the wall
     * clock, which the camera button measures the hold by.
     */
    protected static void press(View view) throws Exception {
        long t = SystemClock.uptimeMillis();
        long wall = System.currentTimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        later(2000);
        waitUntil("a held press", () -> System.currentTimeMillis() - wall > 1200);
    }

    protected static void release(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
    }
}
