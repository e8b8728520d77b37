/*
 * Holds the path and capture details of one picture in public fields, which the constructor sets
 * once without checking any value.
 */
package quamelor.models;

public class CameraPicture {
    public String imagePath;
    public boolean isCameraPhoto;
    /**
     * The degrees are stored exactly as passed, and no range is enforced here.
     */
    public int cameraDisplayOrientationDegrees;
    public boolean isCheckRotation;
    public long captureTime;
    public int topMargin;
    public int bottomMargin;

    public CameraPicture(String imagePath, boolean isCameraPhoto, int cameraDisplayOrientationDegrees, boolean isCheckRotation, long captureTime, int topMargin, int bottomMargin) {
        this.imagePath = imagePath;
        this.isCameraPhoto = isCameraPhoto;
        this.cameraDisplayOrientationDegrees = cameraDisplayOrientationDegrees;
        this.isCheckRotation = isCheckRotation;
        this.captureTime = captureTime;
        this.topMargin = topMargin;
        this.bottomMargin = bottomMargin;
    }
}
