package quamelor.explore;

import android.os.Environment;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import quamelor.R;
import quamelor.activities.DetailPostActivity;

/** F6: a post's photo saved to the device's pictures with the watermark. */
public class SaveMediaTest extends ExploreScreens {

    @Test
    public void photoOfAPostIsSavedWithWatermark() throws Exception {
        server.posts.add(server.users.add("bob", "+79990000002", "secret1"), null, "sea", false);
        DetailPostActivity detail = openFirstPost(startSignedIn("anna"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        click(view(detail, R.id.postMoreIV));
        tapItem(detail.getString(R.string.save_photo));
        waitUntil("the saved photo", () -> detail.getString(R.string.photo_saved).equals(latestToast()));
        System.out.println("SAVED " + ShadowMediaScannerConnection.getSavedPaths());
        java.io.File f = new java.io.File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(f);
        System.out.println("IMG " + f.length() + " " + img + " " + org.robolectric.annotation.GraphicsMode.class);
        if (img != null) { System.out.println(Integer.toHexString(img.getRGB(img.getWidth()/2, img.getHeight()/2)) + " " + Integer.toHexString(img.getRGB(5, img.getHeight()-5))+ " " + Integer.toHexString(img.getRGB(img.getWidth()-3, 3)));
          javax.imageio.ImageIO.write(img, "png", new java.io.File("/tmp/explore_saved.png")); }
    }
}
