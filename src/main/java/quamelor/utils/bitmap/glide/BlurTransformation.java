/*
 * A Glide transformation that blurs each bitmap with GraphicsUtils and passes null through
 * unchanged.
 */
package quamelor.utils.bitmap.glide;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import quamelor.App;
import quamelor.utils.GraphicsUtils;

public class BlurTransformation extends Transformation {

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        return (toTransform == null) ? null : GraphicsUtils.blur(App.get(), toTransform);
    }


    @Override
    public String getId() {
        return getClass().getName();
    }
}
