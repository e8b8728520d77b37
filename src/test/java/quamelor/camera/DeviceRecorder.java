package quamelor.camera;

import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The device recorder for the camera tests: Robolectric's ShadowMediaRecorder, which on stop
 * leaves a video file of the set size at the output path, as a recorder does. The last one
 * started is kept so that a test can let the device report the maximum duration reached.
 */
@Implements(MediaRecorder.class)
public class DeviceRecorder extends ShadowMediaRecorder {

    static volatile DeviceRecorder last;

    @RealObject
    MediaRecorder recorder;

    @Override
    @Implementation
    protected void start() {
        super.start();
        last = this;
    }

    @Override
    @Implementation
    protected void stop() {
        super.stop();
        String path = getOutputPath();
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(new byte[16 * 1024]);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (DataSource source : new DataSource[]{DataSource.toDataSource(path),
                DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse("file://" + path))}) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + getVideoWidth());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + getVideoHeight());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        }
    }

    /** The recorder reports that the maximum duration it was given is reached. */
    void reachMaxDuration() {
        getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
    }
}
