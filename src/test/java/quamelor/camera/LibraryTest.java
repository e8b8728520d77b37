package quamelor.camera;

import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.view.ViewGroup;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;

import quamelor.R;
import quamelor.activities.MainActivity;
import quamelor.activities.PostActivity;
import quamelor.backend.BackendServer;
import quamelor.backend.Posts;
import quamelor.fragments.CropFragment;
import quamelor.fragments.LibraryFragment;
import quamelor.fragments.PostPublicationFragment;

import static org.junit.Assert.assertEquals;

/** C3: a photo of the device's library, cropped and rotated, then posted. */
public class LibraryTest extends CameraAppTest {

    /** Puts a landscape photo in the device's media store. */
    private static File devicePhoto() throws Exception {
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/sea.jpg");
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        DeviceMediaStore.photos.clear();
        DeviceMediaStore.photos.add(photo.getAbsolutePath());
        Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
        return photo;
    }

    @Test
    public void libraryPhotoIsRotatedAndPosted() throws Exception {
        devicePhoto();
        MainActivity main = openCameraTab("anna");
        click(view(main, R.id.momentsContainer).findViewById(R.id.libraryCameraIV));
        waitUntil("the library", () -> currentFragment(main) instanceof LibraryFragment
                && ((GridView) view(currentFragment(main), R.id.gridView)).getCount() == 2);
        GridView grid = view(currentFragment(main), R.id.gridView);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        PostActivity post = started(PostActivity.class);
        CropFragment crop = find(post, CropFragment.class);
        click(view(crop, R.id.rotateBtnIV));
        click(view(crop, R.id.nextButton));
        click(((ViewGroup) ((TabLayout) view(post, R.id.tabLayout)).getChildAt(0)).getChildAt(0));
        click(view(find(post, PostPublicationFragment.class), R.id.publishPhotoTV));
        waitUntil("the post", post::isFinishing);
        synchronized (server) {
            Posts.Post created = server.posts.last();
            BackendServer.Media image = server.media(created.mediaId);
            assertEquals(600, image.width);
            assertEquals(800, image.height);
        }
    }
}
