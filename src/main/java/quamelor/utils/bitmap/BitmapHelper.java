package quamelor.utils.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Shader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import quamelor.utils.helpers.Tracer;

/**
 * Bitmap operations: scaling, mirroring, circle crop, watermarking, JPEG encoding and file I/O.
 * Methods that make a new bitmap leave the source as it is; clear recycles a replaced one.
 */
public class BitmapHelper {

    private static final int JPEG_QUALITY = 90;

    /**
     * Recycles oldBitmap when it was replaced by a different newBitmap, and returns newBitmap.
     * Used as bitmap = clear(bitmap, transform(bitmap)).
     */
    public static Bitmap clear(Bitmap oldBitmap, Bitmap newBitmap) {
        if (oldBitmap != null && oldBitmap != newBitmap && !oldBitmap.isRecycled()) {
            oldBitmap.recycle();
        }
        return newBitmap;
    }

    /**
     * A circle of the largest centred square of the source, transparent outside the circle.
     */
    public static Bitmap circle(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        if (x != 0 || y != 0) {
            Matrix matrix = new Matrix();
            matrix.setTranslate(-x, -y);
            shader.setLocalMatrix(matrix);
        }
        paint.setShader(shader);
        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, paint);
        return result;
    }

    /**
     * The bitmap mirrored left to right.
     */
    public static Bitmap mirrorBitmap(Bitmap source) {
        Matrix matrix = new Matrix();
        matrix.preScale(-1, 1);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Scaled to exactly size.x by size.y pixels (at least 1 each), with filtering.
     */
    public static Bitmap scaleBitmap(Bitmap source, Point size) {
        return Bitmap.createScaledBitmap(source, Math.max(1, size.x), Math.max(1, size.y), true);
    }

    /**
     * Both sides multiplied by scale. Example: 200x100 with 0.75 gives 150x75.
     */
    public static Bitmap scaleBitmap(Bitmap source, float scale) {
        return scaleBitmap(source, new Point(Math.round(source.getWidth() * scale), Math.round(source.getHeight() * scale)));
    }

    /**
     * A copy of image with label drawn over its bottom-left corner. The label keeps its size and
     * is cut off if it is larger than the image.
     */
    public static Bitmap joinBitmapsLeftBottomLabel(Bitmap image, Bitmap label) {
        Bitmap result = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(image, 0, 0, null);
        canvas.drawBitmap(label, 0, image.getHeight() - label.getHeight(), new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    /**
     * JPEG bytes at quality 90; null for a null bitmap.
     */
    public static byte[] getJPEGImageBytes(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        return out.toByteArray();
    }

    /**
     * Decodes the image file at path; null when it is missing or not an image.
     */
    public static Bitmap loadFromFile(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Writes the bitmap to file in the given format and quality, replacing the file. False when
     * writing fails.
     */
    public static boolean saveToFile(Bitmap bitmap, Bitmap.CompressFormat format, int quality, File file) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            boolean result = bitmap.compress(format, quality, out);
            out.flush();
            return result;
        } catch (IOException e) {
            Tracer.e(e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }
}
