/*
 * Shows the photo from PostActivity.getImage() in a cropping view, lets the user turn it in
 * 270-degree steps and hands the cropped result to the host activity. onCreate reads the arguments
 * and init copies them into fields. setViews then loads the image, and for camera shots loadImage
 * first rotates the bitmap by the stored orientation and cuts a square starting topMargin pixels
 * down. Each load or turn fits the crop rectangle into the allowed aspect-ratio range, and the
 * next button checks the crop against the same range before calling onPhotoCropped. isImageLoaded
 * keeps rotate and next inert until loadImage has finished.
 */
package quamelor.fragments;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.theartofdev.edmodo.cropper.CropImageView;

import quamelor.Constants;
import quamelor.R;
import quamelor.activities.PostActivity;
import quamelor.interfaces.CropAndSendPhotoInterface;
import quamelor.managers.AnalyticHelper;
import quamelor.utils.helpers.AlertHelper;
import quamelor.utils.helpers.Dumper;
import quamelor.utils.helpers.ViewHelper;

public class CropFragment extends BaseMainScreenFragment {

    private static final int ROTATE_DEGREES = 270;

    private int maxImageContainerToLoadSize;
    /**
     * Total degrees added by the rotate button since init set it to 0. loadImage replays it, so a
     * rebuilt view keeps the turn.
     */
    private int rotation;

    private CropImageView cropImageIV;
    private ImageView rotateBtnIV;

    private boolean isCameraPhoto;
    private boolean isCheckRotation;
    private long captureTime;
    private int cameraDisplayOrientationDegrees;
    private boolean isImageLoaded;
    private int topMargin;
    private int bottomMargin;
    private Toolbar toolbar;

    public static Fragment newInstance(Bundle bundle) {
        CropFragment cropFragment = new CropFragment();
        if (bundle != null) cropFragment.setArguments(new Bundle(bundle));
        return cropFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();

        // Missing keys fall back to false or 0, so a gallery photo needs no extras.
        boolean isCameraPhoto = bundle.getBoolean("IS_CAMERA_PHOTO", false);
        boolean isCheckRotation = bundle.getBoolean("IS_CHECK_ROTATION", false);
        int cameraDisplayOrientationDegrees = bundle.getInt("CAMERA_DEGREES", 0);
        long captureTime = bundle.getLong("CAPTURE_TIME", 0);
        int topMargin = bundle.getInt("TOP_MARGIN", 0);
        int bottomMargin = bundle.getInt("BOTTOM_MARGIN", 0);

        init(isCameraPhoto, cameraDisplayOrientationDegrees, isCheckRotation, captureTime, topMargin, bottomMargin);
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticHelper.trackScreen("\u042d\u043a\u0440\u0430\u043d \u043a\u0440\u043e\u043f\u0430");
    }

    /**
     * Sets rotation back to 0, so calling this after the user has turned the image drops that turn
     * on the next load.
     */
    public void init(boolean isCameraPhoto, int cameraDisplayOrientationDegrees, boolean isCheckRotation, long captureTime, int topMargin, int bottomMargin) {
        this.isCameraPhoto = isCameraPhoto;
        this.rotation = 0;
        this.isCheckRotation = isCheckRotation;
        this.captureTime = captureTime;
        this.cameraDisplayOrientationDegrees = cameraDisplayOrientationDegrees;
        this.topMargin = topMargin;
        this.bottomMargin = bottomMargin;
    }

    @Override
    protected int getViewId() {
        return R.layout.fragment_crop;
    }

    @Override
    protected void setViews(View fragmentView) {
        //get top status bar padding
        ViewHelper.addStatusBarPadding(fragmentView.findViewById(R.id.topLayout));

        maxImageContainerToLoadSize = 2 * ViewHelper.getScreenHeight();
        cropImageIV = (CropImageView) fragmentView.findViewById(R.id.cropImageIV);
        rotateBtnIV = (ImageView) fragmentView.findViewById(R.id.rotateBtnIV);

        toolbar = (Toolbar) fragmentView.findViewById(R.id.toolbar);
        ViewHelper.setToolbar(getActivity(), toolbar);  //set toolbar instead of actionbar
        ViewHelper.showToolbarBackButton(toolbar, R.drawable.ic_action_bar_arrow_left);

        View nextButton = fragmentView.findViewById(R.id.nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickNextInActionBar();
            }
        });

        // Cleared before loading so that the rotate and next handlers stay inert until loadImage
        // reaches its last step.
        isImageLoaded = false;
        loadImage();
    }

    private void loadImage() {
        //в зависимости от того, была ли фотка сделана на камеру или загружена с галереи,
        // поворачиваем ее, чтобы она стояла ровно, либо делаем ее квадратной
        Bitmap loadedImage = PostActivity.getImage();
        if(isCameraPhoto) {
            loadedImage = createSquareBitmap(loadedImage, cameraDisplayOrientationDegrees, topMargin);
        }

        cropImageIV.setImageBitmap(loadedImage);
        // Replays the stored turn after the bitmap is set. It is 0 on first load and, for example,
        // 540 after two presses.
        cropImageIV.rotateImage(rotation);
        // Must follow setImageBitmap because the rectangle is sized from the drawable that call
        // installs.
        setCropRect();

        isImageLoaded = true;
    }

    /**
     * Forces FIT_CENTER on the view's first child and sizes the crop rect from its drawable's
     * intrinsic size. The rect covers the whole image when the width/height ratio is within
     * limits, and otherwise the largest centred band that meets the broken limit.
     */
    private void setCropRect() {
        if (cropImageIV.getChildCount() > 0) {
            View child = cropImageIV.getChildAt(0);
            if (child instanceof ImageView) {
                ((ImageView) child).setScaleType(ImageView.ScaleType.FIT_CENTER);
                Drawable drawable = ((ImageView) child).getDrawable();

                int w = drawable.getIntrinsicWidth();
                int h = drawable.getIntrinsicHeight();

                int left = 0;
                int top = 0;
                int right = w;
                int bottom = h;
                float userAspectRatio = (float)w / (float)h;

                //if superhigh image, adapt to it with coeff as top and botton guards
                if (userAspectRatio < Constants.Data.CorrectDataLimitValues.MIN_PHOTO_ASPECT_RATIO) {
                    bottom = (int) (w/Constants.Data.CorrectDataLimitValues.MIN_PHOTO_ASPECT_RATIO);
                    top = (h-bottom)/2;
                    bottom += top;
                }
                //if superlong image, adapt it with coeff as left and right guards
                else if (userAspectRatio > Constants.Data.CorrectDataLimitValues.MAX_PHOTO_ASPECT_RATIO) {
                    right = (int) (h*Constants.Data.CorrectDataLimitValues.MAX_PHOTO_ASPECT_RATIO);
                    left = (w-right)/2;
                    right += left;
                }

                Rect rect = new Rect(left, top, right, bottom);
                cropImageIV.setCropRect(rect);
            }
        }
    }

    /**
     * Rotates the frame by the given degrees, then cuts a square whose side is the shorter side
     * measured before rotation, starting at x 0, y topMargin. Example: a 1920x1080 frame at 90
     * degrees becomes 1080x1920, and topMargin 100 takes rows 100 to 1179. createBitmap throws
     * IllegalArgumentException if topMargin plus the side exceeds the rotated height.
     */
    public static Bitmap createSquareBitmap(Bitmap loadedImage, int cameraDisplayOrientationDegrees, int topMargin) {
        int originWidth = loadedImage.getWidth();
        int originHeight = loadedImage.getHeight();
        int originSquare = originWidth > originHeight ? originHeight : originWidth;

        if (cameraDisplayOrientationDegrees != 0) {

            // create matrix and postRotate cameraDisplayOrientationDegrees
            Matrix m = new Matrix();
            m.postRotate(cameraDisplayOrientationDegrees);

            //rotate bitmap by matrix
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(loadedImage, originWidth, originHeight, true);
            // With 90 or 270 degrees the matrix swaps width and height.
            loadedImage = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), m, true);
        }

        Bitmap cropImg = Bitmap.createBitmap(loadedImage, 0, topMargin, originSquare, originSquare);
        return cropImg;
    }

    @Override
    protected void setActions() {
        if (rotateBtnIV != null && cropImageIV != null) {
            rotateBtnIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignores presses until loading is done. Each press turns the view, adds 270
                    // to the replayed total and recomputes the crop rect for the turned image.
                    if (isImageLoaded) {
                        cropImageIV.rotateImage(ROTATE_DEGREES);
                        rotation += ROTATE_DEGREES;
                        setCropRect();
                    }
                }
            });
        }
    }

    @Override
    public void onClickNextInActionBar() {
        if (cropImageIV != null && isImageLoaded) {
            Bitmap croppedImage = cropImageIV.getCroppedImage();
            //хранить две битмапы получается жуткий перерасход памяти, но делать здесь обертку для каждой фотки - стрёмно
            Bitmap originImage = (Bitmap) Dumper.ReflectionHelper.getField(cropImageIV, "mBitmap");
            // The host activity must implement CropAndSendPhotoInterface, or the cast throws
            // ClassCastException.
            if (checkValidAspectRatio(croppedImage)) {
                ((CropAndSendPhotoInterface) getActivity()).onPhotoCropped(croppedImage, originImage);
            }
        }
    }

    /**
     * A null crop or a ratio outside the limits gives a toast and false, while a ratio exactly at
     * a limit passes. A 300x100 crop has ratio 3.0.
     */
    private boolean checkValidAspectRatio(Bitmap croppedImage) {
        if (croppedImage == null) {
            AlertHelper.toast(R.string.has_error_occurred);
            return false;
        }

        float userAspectRatio = (float) croppedImage.getWidth() / croppedImage.getHeight();

        if (userAspectRatio < Constants.Data.CorrectDataLimitValues.MIN_PHOTO_ASPECT_RATIO
                ||
                userAspectRatio > Constants.Data.CorrectDataLimitValues.MAX_PHOTO_ASPECT_RATIO) {

            AlertHelper.toast(R.string.set_aspect_ratio);
            return false;
        }

        return true;
    }

    @Override
    public int getActionBarType() {
        return Constants.UI.ActionBarType.GREY_ACTION_BAR_WITH_EXIT_AND_NEXT;
    }

    @Override
    public String getActivityTitle() {
        // getString needs an attached activity, so a detached fragment returns null instead.
        if (!isAdded()) return null;

        return getString(R.string.crop);
    }

    @Override
    public boolean isTopTabsNeeded() {
        return false;
    }
}
