/*
 * Stand-in for com.theartofdev.edmodo:android-image-cropper (CropImageView), which Maven Central
 * does not serve. Only the members the app calls: it shows a bitmap, turns it by rotateImage,
 * keeps a crop rectangle in bitmap pixels and cuts that region out in getCroppedImage. The
 * rectangle is set by code only; there are no drag handles.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * A frame whose only child is the ImageView that shows the bitmap (fit-centre). The field
 * {@code mBitmap} holds the bitmap as currently shown, rotation included, and the crop rectangle
 * is kept in its pixel coordinates. The area outside the rectangle is dimmed and the rectangle is
 * outlined.
 */
public class CropImageView extends FrameLayout {

    private final ImageView mImageView;
    private Bitmap mBitmap;
    private final Rect mCropRect = new Rect();

    private final Paint mMaskPaint = new Paint();
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mMaskPaint.setColor(Color.argb(119, 0, 0, 0));
        mBorderPaint.setColor(Color.argb(170, 255, 255, 255));
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                context.getResources().getDisplayMetrics()));

        setWillNotDraw(false);
    }

    /**
     * Shows the bitmap; the crop rectangle becomes the whole bitmap.
     */
    public void setImageBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        mImageView.setImageBitmap(bitmap);
        if (bitmap != null) {
            mCropRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        } else {
            mCropRect.setEmpty();
        }
        invalidate();
    }

    /**
     * Turns the shown bitmap clockwise by the given degrees (a whole turn leaves it as it is). The
     * turned bitmap replaces the old one and the crop rectangle is reset to all of it.
     */
    public void rotateImage(int degrees) {
        if (mBitmap == null || degrees % 360 == 0) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        setImageBitmap(Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true));
    }

    /**
     * Sets the crop rectangle in bitmap pixels. It is clipped to the bitmap; a rectangle wholly
     * outside it is ignored.
     */
    public void setCropRect(Rect rect) {
        if (mBitmap == null || rect == null) {
            return;
        }
        Rect clipped = new Rect(rect);
        if (clipped.intersect(0, 0, mBitmap.getWidth(), mBitmap.getHeight())) {
            mCropRect.set(clipped);
            invalidate();
        }
    }

    /**
     * Returns the part of the shown bitmap inside the crop rectangle, or null when there is no
     * bitmap.
     */
    public Bitmap getCroppedImage() {
        if (mBitmap == null || mCropRect.isEmpty()) {
            return null;
        }
        return Bitmap.createBitmap(mBitmap, mCropRect.left, mCropRect.top, mCropRect.width(), mCropRect.height());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mBitmap == null || mCropRect.isEmpty()) {
            return;
        }

        // Map the rectangle from bitmap pixels to this view through the ImageView's own matrix.
        RectF shown = new RectF(mCropRect);
        Matrix matrix = new Matrix(mImageView.getImageMatrix());
        matrix.postTranslate(mImageView.getLeft() + mImageView.getPaddingLeft(),
                mImageView.getTop() + mImageView.getPaddingTop());
        matrix.mapRect(shown);

        float width = getWidth();
        float height = getHeight();
        canvas.drawRect(0, 0, width, shown.top, mMaskPaint);
        canvas.drawRect(0, shown.bottom, width, height, mMaskPaint);
        canvas.drawRect(0, shown.top, shown.left, shown.bottom, mMaskPaint);
        canvas.drawRect(shown.right, shown.top, width, shown.bottom, mMaskPaint);
        canvas.drawRect(shown, mBorderPaint);
    }
}
