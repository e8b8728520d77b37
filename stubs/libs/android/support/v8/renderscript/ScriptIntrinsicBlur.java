/*
 * Stand-in for android.support.v8.renderscript.ScriptIntrinsicBlur (support RenderScript, not
 * served by Maven Central). The Gaussian blur is done in plain Java: one horizontal and one
 * vertical pass over each of the four channels, edges clamped.
 */
package android.support.v8.renderscript;

/**
 * Gaussian blur of an input allocation into an output allocation of the same size. The radius is
 * in pixels, in (0, 25]; the kernel's sigma follows it as 0.4 * radius + 0.6.
 */
public class ScriptIntrinsicBlur {

    private float radius = 5f;
    private Allocation input;

    private ScriptIntrinsicBlur() {
    }

    public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
        return new ScriptIntrinsicBlur();
    }

    public void setRadius(float radius) {
        if (radius <= 0 || radius > 25) {
            throw new IllegalArgumentException("Radius out of range (0 < r <= 25).");
        }
        this.radius = radius;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void forEach(Allocation output) {
        if (input == null) {
            throw new IllegalStateException("Input not set");
        }
        if (output.width != input.width || output.height != input.height) {
            throw new IllegalArgumentException("Input and output sizes differ");
        }

        float[] kernel = kernel();
        int width = input.width;
        int height = input.height;
        int[] rows = new int[width * height];
        blurPass(input.pixels, rows, width, height, kernel, true);
        blurPass(rows, output.pixels, width, height, kernel, false);
    }

    /**
     * Normalised weights for offsets -r..r, where r is the radius rounded up.
     */
    private float[] kernel() {
        int r = (int) Math.ceil(radius);
        float sigma = 0.4f * radius + 0.6f;
        float[] kernel = new float[2 * r + 1];
        float sum = 0;
        for (int i = -r; i <= r; i++) {
            float weight = (float) Math.exp(-(i * i) / (2.0 * sigma * sigma));
            kernel[i + r] = weight;
            sum += weight;
        }
        for (int i = 0; i < kernel.length; i++) {
            kernel[i] /= sum;
        }
        return kernel;
    }

    private static void blurPass(int[] src, int[] dst, int width, int height, float[] kernel, boolean horizontal) {
        int r = kernel.length / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float a = 0, red = 0, green = 0, blue = 0;
                for (int k = -r; k <= r; k++) {
                    int sx = horizontal ? clamp(x + k, width) : x;
                    int sy = horizontal ? y : clamp(y + k, height);
                    int pixel = src[sy * width + sx];
                    float weight = kernel[k + r];
                    a += weight * (pixel >>> 24);
                    red += weight * ((pixel >> 16) & 0xff);
                    green += weight * ((pixel >> 8) & 0xff);
                    blue += weight * (pixel & 0xff);
                }
                dst[y * width + x] = (channel(a) << 24) | (channel(red) << 16) | (channel(green) << 8) | channel(blue);
            }
        }
    }

    private static int clamp(int value, int size) {
        return value < 0 ? 0 : (value >= size ? size - 1 : value);
    }

    private static int channel(float value) {
        int v = Math.round(value);
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    /**
     * Frees nothing: the script holds no native resources.
     */
    public void destroy() {
    }
}
