/*
 * A Glide transformation that turns each bitmap into a circle with BitmapHelper, passing null
 * through unchanged.
 */
package quamelor.utils.bitmap.glide;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import quamelor.utils.bitmap.BitmapHelper;

public class CircleTransformation extends Transformation {

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        return (toTransform == null) ? null : BitmapHelper.circle(toTransform);
    }

    @Override
    public String getId() {
        return getClass().getName();
    }
}
