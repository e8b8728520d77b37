package quamelor.explore;

import android.os.Environment;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.imageio.ImageIO;

import quamelor.R;
import quamelor.activities.DetailPostActivity;
import quamelor.backend.Posts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A post's photo saved to the device's pictures, with the watermark at its bottom left. On
 * Robolectric's default mdpi screen: the stand-in's photo is 64x48 px, which the watermark (sized
 * in dp) covers whole at the phone screen's xhdpi.
 */
@Config(qualifiers = "mdpi")
public class SaveMediaTest extends ExploreScreens {

    @Test
    public void photoOfAPostIsSavedWithWatermark() throws Exception {
        Posts.Post post = server.posts.add(server.users.add("bob", "+79990000002", "secret1"), null, "sea", false);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DetailPostActivity detail = openFirstPost(startSignedIn("anna"));
        click(view(detail, R.id.postMoreIV));
        tapItem(detail.getString(R.string.save_photo));
        waitUntil("the photo saved", () -> detail.getString(R.string.photo_saved).equals(latestToast()));

        assertEquals(1, ShadowMediaScannerConnection.getSavedPaths().size());
        File file = new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Quamelor"),
                file.getParentFile());
        BufferedImage saved = ImageIO.read(file);
        BufferedImage original = ImageIO.read(new ByteArrayInputStream(server.media(post.mediaId).bytes));
        assertEquals(original.getWidth(), saved.getWidth());
        assertEquals(original.getHeight(), saved.getHeight());
        int w = saved.getWidth();
        int h = saved.getHeight();
        // the photo (one colour) shows at the top right, the watermark covers the bottom left
        assertTrue(distance(original.getRGB(0, 0), saved.getRGB(w - 3, 2)) < 30);
        int marked = 0;
        for (int x = 0; x < w / 2; x++) {
            for (int y = h / 2; y < h; y++) {
                marked += distance(original.getRGB(0, 0), saved.getRGB(x, y)) > 60 ? 1 : 0;
            }
        }
        assertTrue(marked > w * h / 16);
    }

    private static int distance(int a, int b) {
        return Math.abs((a >> 16 & 255) - (b >> 16 & 255)) + Math.abs((a >> 8 & 255) - (b >> 8 & 255)) + Math.abs((a & 255) - (b & 255));
    }
}
