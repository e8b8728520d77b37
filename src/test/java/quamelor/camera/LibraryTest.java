/*
 * Takes a photo from the device's library through the camera tab into the posting screen, then
 * rotates, tags, targets or shares it. devicePhoto writes an 800 by 600 JPEG and lists it in
 * DeviceMediaStore, deviceAt sets the GPS last known location, and cropLibraryPhoto chains the
 * photo, the camera tab and a pick from the library grid, returning the PostActivity that shows
 * CropFragment. Each test then leaves the crop screen with nextButton, works on the publication
 * tab and checks the backend record under the server's lock.
 */
package quamelor.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.vk.sdk.VKServiceActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;

import quamelor.R;
import quamelor.activities.MainActivity;
import quamelor.activities.PostActivity;
import quamelor.backend.BackendServer;
import quamelor.backend.Bands;
import quamelor.backend.Posts;
import quamelor.fragments.CropFragment;
import quamelor.fragments.LibraryFragment;
import quamelor.fragments.LocationFragment;
import quamelor.fragments.PostPublicationFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A photo of the device's library, cropped and rotated, posted with a venue or to
 * a band, or shared.
 */
public class LibraryTest extends CameraAppTest {

    /** Puts a landscape photo in the device's media store. */
    private static void devicePhoto() throws Exception {
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/sea.jpg");
        // The DCIM folder must exist before the stream can create the file.
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // 800 wide by 600 high, so a quarter turn shows up as swapped dimensions on the
            // upload.
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The list is static, so an earlier test's paths are removed and the store holds exactly
        // this photo.
        DeviceMediaStore.photos.clear();
        DeviceMediaStore.photos.add(photo.getAbsolutePath());
        // Registering under MediaStore.AUTHORITY makes the app's media queries reach
        // DeviceMediaStore.
        Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
    }

    /** Puts the device at the place, as its GPS last knew it. */
    private static void deviceAt(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) quamelor.App.get().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** From the camera tab's library to the crop screen of the device's photo. */
    private PostActivity cropLibraryPhoto() throws Exception {
        devicePhoto();
        MainActivity main = openCameraTab("anna");
        click(view(main, R.id.momentsContainer).findViewById(R.id.libraryCameraIV));
        // The wait requires both the library screen and its grid filled to two cells; the click
        // below picks the cell at position 0 as the photo.
        waitUntil("the library", () -> currentFragment(main) instanceof LibraryFragment
                && ((GridView) view(currentFragment(main), R.id.gridView)).getCount() == 2);
        GridView grid = view(currentFragment(main), R.id.gridView);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        return started(PostActivity.class);
    }

    @Test
    public void libraryPhotoIsRotatedAndPosted() throws Exception {
        PostActivity post = cropLibraryPhoto();
        CropFragment crop = find(post, CropFragment.class);
        // One rotation turns the 800 by 600 photo into the 600 wide, 800 high image checked on the
        // backend.
        click(view(crop, R.id.rotateBtnIV));
        click(view(crop, R.id.nextButton));
        click(view(publication(post), R.id.publishPhotoTV));
        waitUntil("the post", post::isFinishing);
        synchronized (server) {
            Posts.Post created = server.posts.last();
            BackendServer.Media image = server.media(created.mediaId);
            assertEquals(600, image.width);
            assertEquals(800, image.height);
        }
    }

    @Test
    public void postIsTaggedWithPickedVenue() throws Exception {
        PostActivity post = cropLibraryPhoto();
        // The location is set after the crop screen opens but before the venue screen, which reads
        // it when it searches.
        deviceAt(55.8045, 37.5901);
        click(view(find(post, CropFragment.class), R.id.nextButton));
        PostPublicationFragment publication = publication(post);
        click(view(publication, R.id.locationLL));
        waitUntil("the venues", () -> {
            LocationFragment location = find(post, LocationFragment.class);
            return location != null && location.getView().findViewById(R.id.itemSearchLL) != null;
        });
        LocationFragment location = find(post, LocationFragment.class);
        // The first venue listed is the nearest result for that location.
        assertEquals("Dmitrovskaya Coffee", ((TextView) view(location, R.id.nameTV)).getText().toString());
        click(view(location, R.id.itemSearchLL));
        // Choosing a venue closes the venue screen and writes its name into the publication.
        assertNull(find(post, LocationFragment.class));
        assertEquals("Dmitrovskaya Coffee", ((TextView) view(publication, R.id.locationTV)).getText().toString());
        click(view(publication, R.id.publishPhotoTV));
        waitUntil("the post", post::isFinishing);
        synchronized (server) {
            assertEquals("Dmitrovskaya Coffee", server.posts.last().locationName);
            // 55.8073 is not the device's 55.8045, so the post carries the venue's latitude rather
            // than the device's, within 0.0001.
            assertEquals(55.8073, server.posts.last().latitude, 0.0001);
        }
    }

    @Test
    public void venueSearchLooksForTheTypedTextNearTheDevice() throws Exception {
        PostActivity post = cropLibraryPhoto();
        deviceAt(55.7539, 37.6208);
        click(view(find(post, CropFragment.class), R.id.nextButton));
        click(view(publication(post), R.id.locationLL));
        LocationFragment location = find(post, LocationFragment.class);
        waitUntil("the venues", () -> location.getView().findViewById(R.id.itemSearchLL) != null);
        assertEquals("Red Square", ((TextView) view(location, R.id.nameTV)).getText().toString());
        // search_src_text is the SearchView's text field; the wait needs Gorky Park present and
        // Red Square gone, so the results replace the nearby list rather than add to it.
        type(view(location, R.id.search_src_text), "park");
        waitUntil("the parks", () -> texts(view(location, R.id.list)).contains("Gorky Park")
                && !texts(view(location, R.id.list)).contains("Red Square"));
    }

    @Test
    public void leavingTheVenueSearchBeforeItsEmptyAnswerKeepsTheApp() throws Exception {
        PostActivity post = cropLibraryPhoto();
        click(view(find(post, CropFragment.class), R.id.nextButton));
        // With no venues and the lock held, the search waits unanswered while back closes the
        // venue screen, so the empty answer arrives after its fragment has left.
        synchronized (server) {
            server.misc.venues.clear();
            click(view(publication(post), R.id.locationLL));
            post.onBackPressed();
            idle();
        }
        waitForServer("the search", () -> server.lastRequest("venues/search") != null);
        // Twenty-five rounds of a 20 ms sleep and an idle, about half a second, let the late
        // answer reach the main thread; the app must neither crash nor bring the venue screen
        // back.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            idle();
        }
        assertNull(find(post, LocationFragment.class));
    }

    @Test
    public void photoGoesToChosenBand() throws Exception {
        PostActivity post = cropLibraryPhoto();
        // The band is added before the publication tab opens, so its band list loads it.
        Bands.Band band = server.bands.add(server.users.byNick("anna"), "surfers", "Surfers", "");
        click(view(find(post, CropFragment.class), R.id.nextButton));
        PostPublicationFragment publication = publication(post);
        RecyclerView bands = view(publication, R.id.list);
        // The band ends up at position 3 of 4; scrolling there makes the row laid out so that row
        // can find its text.
        waitUntil("the bands", () -> bands.getAdapter().getItemCount() == 4);
        bands.scrollToPosition(3);
        idle();
        // The click goes to the row of id itemLikedLL that holds the @surfers text, not to the
        // text view alone.
        click(row(publication.getView(), "@surfers", R.id.itemLikedLL));
        click(view(publication, R.id.publishPhotoTV));
        waitUntil("the post", post::isFinishing);
        synchronized (server) {
            // The chosen band's id is sent as band_id with the create request and stored on the
            // post.
            assertEquals(band.id, server.lastRequest("bands/posts/create").params.get("band_id"));
            assertEquals(band.id, server.posts.last().bandId);
        }
    }

    @Test
    public void photoSharesThroughVkLogin() throws Exception {
        PostActivity post = cropLibraryPhoto();
        click(view(find(post, CropFragment.class), R.id.nextButton));
        PostPublicationFragment publication = publication(post);
        // the real Facebook SDK offers its photo share only with the Facebook app on the device
        assertEquals(View.GONE, view(publication, R.id.fbIV).getVisibility());
        type(view(publication, R.id.commentET), "Sea");
        click(view(publication, R.id.vkIV));
        // The VK icon starts the SDK's login activity for a result instead of sharing at once.
        Intent login = shadowOf(post).getNextStartedActivityForResult().intent;
        assertEquals(VKServiceActivity.class.getName(), login.getComponent().getClassName());
        // the SDK's login activity takes the token that VK's login page hands back, and answers
        VKServiceActivity vk = Robolectric.buildActivity(VKServiceActivity.class, login).setup().get();
        // The token extra is delivered as the authorization result, the way a completed login
        // would hand it over.
        vk.onActivityResultPublic(VKServiceActivity.VKServiceType.Authorization.getOuterCode(), Activity.RESULT_OK,
                new Intent().putExtra("extra-token-data", "access_token=vk1&user_id=7&expires_in=0"));
        // The login activity's result is passed back to the posting screen, which then opens the
        // share dialog.
        shadowOf(post).receiveResult(login, shadowOf(vk).getResultCode(), shadowOf(vk).getResultIntent());
        idle();
        DialogFragment share = (DialogFragment) post.getSupportFragmentManager().findFragmentByTag("VK_SHARE_DIALOG");
        EditText text = share.getDialog().findViewById(com.vk.sdk.R.id.shareText);
        // The share text is the typed comment with a newline and #Quamelor added.
        assertEquals("Sea\n#Quamelor", text.getText().toString());
        ViewGroup images = share.getDialog().findViewById(com.vk.sdk.R.id.imagesContainer);
        // Exactly one image, the post's photo, is attached to the share.
        assertEquals(1, images.getChildCount());
    }

    @Test
    public void withoutNetworkPostStaysAndVenueSearchRetries() throws Exception {
        PostActivity post = cropLibraryPhoto();
        deviceAt(55.7539, 37.6208);
        click(view(find(post, CropFragment.class), R.id.nextButton));
        PostPublicationFragment publication = publication(post);
        backendUnreachable();
        try {
            click(view(publication, R.id.publishPhotoTV));
            waitUntil("the failure", () -> post.getString(R.string.has_error_occurred_when_sending_post).equals(latestToast()));
            // A failed publish keeps the posting screen open with the publish button enabled, so
            // the post can be sent again.
            assertFalse(post.isFinishing());
            assertTrue("the post can be sent again", view(publication, R.id.publishPhotoTV).isEnabled());
            click(view(publication, R.id.locationLL));
            View placeholder = view(find(post, LocationFragment.class), R.id.placeholderContainer);
            waitUntil("the network problem", () -> texts(placeholder).contains(post.getString(R.string.network_problems_msg)));
            // The placeholder's current child is kept so the wait below can tell that the offline
            // search for park replaced it with a new failure view.
            View shown = ((ViewGroup) placeholder).getChildAt(0);
            type(view(find(post, LocationFragment.class), R.id.search_src_text), "park");
            waitUntil("the failed search", () -> ((ViewGroup) placeholder).getChildAt(0) != shown);
        } finally {
            backendReachable();
        }
        // With the backend back, tapping the placeholder retries the search.
        click(view(find(post, LocationFragment.class), R.id.placeholderContainer));
        waitUntil("the venues", () -> find(post, LocationFragment.class).getView().findViewById(R.id.itemSearchLL) != null);
        // The retry searches for the typed park, so the unfiltered nearby result Red Square stays
        // absent.
        assertFalse("the retry keeps the typed text", texts(view(find(post, LocationFragment.class), R.id.list)).contains("Red Square"));
        synchronized (server) {
            // No post exists: the failed publish created none and nothing sent it again.
            assertTrue(server.posts.byId.isEmpty());
        }
    }
}
