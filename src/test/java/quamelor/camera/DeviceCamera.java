package quamelor.camera;

import android.graphics.Bitmap;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * The device camera for the camera tests: Robolectric's ShadowCamera, whose shot also answers the
 * four-callback takePicture the app calls, with a JPEG frame of the picture size, and whose
 * parameters carry the view angles.
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {

    @RealObject
    private Camera camera;

    /** ShadowCamera's parameters, with the view angles every device reports. */
    @Override
    @Implementation
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        if (parameters.get("horizontal-view-angle") == null) {
            parameters.set("horizontal-view-angle", "60.0");
            parameters.set("vertical-view-angle", "45.0");
        }
        return parameters;
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
        if (shutter != null) {
            shutter.onShutter();
        }
        if (jpeg != null) {
            Camera.Size size = camera.getParameters().getPictureSize();
            Bitmap frame = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }
}
