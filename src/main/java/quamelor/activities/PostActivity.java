/*
 * Drives the posting flow. Depending on the "NEED_CROP" extra, it starts either in crop mode or
 * directly in PostFragment. Once a crop finishes, it switches to PostFragment with the cropped
 * bitmap kept in static fields that other screens reach through the static accessors. It also
 * keeps a location listener running only while the activity is resumed. Activity results go to
 * each PostPublicationFragment nested inside the posting pager's tabs.
 */
package quamelor.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import quamelor.R;
import quamelor.fragments.CropFragment;
import quamelor.fragments.PostFragment;
import quamelor.fragments.PostPublicationFragment;
import quamelor.interfaces.CropAndSendPhotoInterface;
import quamelor.managers.AppLocationListener;
import quamelor.utils.helpers.Debuger;
import quamelor.utils.helpers.Dumper;
import quamelor.utils.helpers.Tracer;
import quamelor.utils.helpers.ViewHelper;

public class PostActivity extends DialogActivity implements CropAndSendPhotoInterface {

    /**
     * Static, so the images outlive this activity and are shared with any code that calls the
     * accessors. Volatile makes a write on one thread visible to reads on others.
     */
    private static volatile Bitmap mBitmap;
    private static volatile Bitmap mCroppedBitmap;

    /**
     * Created in onCreate, which runs before the first onResume, so listen is never called on
     * null.
     */
    private AppLocationListener locationListener;

    public static Bitmap getImage() {
        return mBitmap;
    }

    public static void setImage(Bitmap image) {
        mBitmap = image;
        setCroppedImage(null); // When edit origin image must reset cropped image
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listening starts on each resume and stops on each pause, so location updates only arrive
        // while the screen is in the foreground.
        locationListener.listen(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        locationListener.cancel();
    }

    public static Bitmap getCroppedBitmap() {
        return mCroppedBitmap;
    }

    public static void setCroppedImage(Bitmap image) {
        mCroppedBitmap = image;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewHelper.setTransparentStatusBar(this);
        setContentView(R.layout.activity_posting);
        ViewHelper.setTransparentStatusBar(this);
        ViewHelper.hideNavigationBar(this);
        locationListener = new AppLocationListener();

        Tracer.print(Dumper.dump(getIntent().getExtras()));

        // getExtras must return non-null here, or this line throws. A missing "NEED_CROP" key
        // reads as false, which selects posting mode.
        boolean needCrop = getIntent().getExtras().getBoolean("NEED_CROP");

        if (needCrop)
            openCropMode();
        else
            openPostingMode();

    }

    private void openPostingMode() {
        Fragment postFragment = PostFragment.newInstance(getIntent().getExtras());
        // The fragment replaces the container without a back stack entry. Committing while
        // allowing state loss lets it run even after the state has been saved.
        Debuger.wrap(getSupportFragmentManager()).beginTransaction().replace(R.id.container, postFragment).commitAllowingStateLoss();
    }

    private void openCropMode() {
        Bundle bundle = getIntent().getExtras();
        CropFragment cropFragment = (CropFragment) CropFragment.newInstance(bundle);
        Debuger.wrap(getSupportFragmentManager()).beginTransaction().replace(R.id.container, cropFragment).commitAllowingStateLoss();
    }

    /**
     * The VK login is started from this activity, so its result comes here: it goes on to the
     * publication in the posting pager, as BaseActivity hands results to its screens.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment posting = getSupportFragmentManager().findFragmentById(R.id.container);
        if (posting instanceof PostFragment) {
            // The results go two levels down. First the posting fragment's child fragments are
            // checked, which are its tabs. Then inside each tab, the fragment held in tabContainer
            // gets the result if it is a PostPublicationFragment.
            for (Fragment tab : posting.getChildFragmentManager().getFragments()) {
                Fragment publication = tab.getChildFragmentManager().findFragmentById(R.id.tabContainer);
                if (publication instanceof PostPublicationFragment) {
                    publication.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    @Override
    public void onPhotoCropped(Bitmap croppedBitmap, Bitmap bitmap) {
        openPostingMode(croppedBitmap, bitmap);
    }

    /**
     * The cropped bitmap is stored as the main image through setImage, which also sets the cropped
     * image to null. Tab 0 is requested.
     */
    private void openPostingMode(Bitmap croppedBitmap, Bitmap bitmap) {
        setImage(croppedBitmap);
        Bundle args = new Bundle();
        args.putBoolean("IS_IMAGE", true);
        args.putInt("TAB_FOR_OPEN", 0);
        Fragment postFragment = PostFragment.newInstance(args);
        // Unlike the first entry, this is added to the back stack, so back returns to the crop
        // screen.
        Debuger.wrap(getSupportFragmentManager()).beginTransaction().replace(R.id.container, postFragment).addToBackStack(PostFragment.class.getSimpleName()).commitAllowingStateLoss();
    }
}
