/*
 * Builds multipart POST uploads to fixed absolute URLs instead of Backend.HOST. A Bitmap goes to
 * the image endpoint as part "image" named pic.jpg with type image/jpeg. A File or a byte array
 * goes to the video endpoint as part "video" named video.mp4 with type video/mp4.
 */
package quamelor.models.request.feed;

import android.graphics.Bitmap;

import java.io.File;

import quamelor.models.apimodels.DetailPostImageContainer;
import quamelor.utils.server.Method;
import quamelor.utils.server.Request;

public class UploadFile extends Request<DetailPostImageContainer> {
    public UploadFile(Bitmap bmp) {
        super(Method.POST, "https://api-v1.upload.example/black/api/posts/upload_image");
        setMultipartData(bmp, "image", "pic.jpg");
        setMultipartContentType("image/jpeg");
    }

    public UploadFile(File file) {
        super(Method.POST, "https://api-v1.upload.example/black/api/posts/upload_video");
        setMultipartData(file, "video", "video.mp4");
        setMultipartContentType("video/mp4");
    }

    public UploadFile(byte[] data) {
        super(Method.POST, "https://api-v1.upload.example/black/api/posts/upload_video");
        setMultipartData(data, "video", "video.mp4");
        setMultipartContentType("video/mp4");
    }
}
