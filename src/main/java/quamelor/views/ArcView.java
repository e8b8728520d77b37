package quamelor.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import quamelor.utils.Callback;

/**
 * Ring around an avatar split into one arc per segment (one per moment). runAnimation plays the
 * segments one after another, each for its duration: a segment's callback runs as it starts, its
 * arc fills as its time passes, and after the last one the finish callback runs. While nothing
 * plays (after reset) the ring is not drawn.
 */
public class ArcView extends View {

    private static final float STROKE_WIDTH_DP = 3;
    private static final float GAP_DEGREES = 6;
    private static final int TRACK_ALPHA = 0x55;

    private final List<Segment> segments = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * Index of the segment playing (or the last one played), -1 while idle.
     */
    private int current = -1;
    /**
     * Time played of the current segment, in ms.
     */
    private float timerVal;
    private ObjectAnimator animator;
    private Runnable finishCallback;

    public ArcView(Context context) {
        super(context);
        init();
    }

    public ArcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ArcView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, STROKE_WIDTH_DP,
                getResources().getDisplayMetrics()));
    }

    /**
     * Replaces the segments; any animation is reset first.
     */
    public void setSegments(Segment... segments) {
        clearSegments();
        this.segments.addAll(Arrays.asList(segments));
        invalidate();
    }

    public void addSegment(Segment segment) {
        segments.add(segment);
        invalidate();
    }

    public void clearSegments() {
        reset();
        segments.clear();
    }

    public void setFinishCallback(Runnable finishCallback) {
        this.finishCallback = finishCallback;
    }

    /**
     * Starts playing from the first segment. MomentsFragment runs it again for the page already
     * playing (both its pagers report the selection), after the first moment was marked seen, so
     * the start does not skip the segments shown already.
     */
    public void runAnimation() {
        if (segments.isEmpty()) {
            return;
        }
        startSegment(0);
    }

    /**
     * Skips to the segment after the current one. Returns false, and changes nothing, when the
     * current segment is the last one (or nothing plays).
     */
    public boolean nextSegment() {
        if (current < 0 || current + 1 >= segments.size()) {
            return false;
        }
        startSegment(current + 1);
        return true;
    }

    public void pauseAnimation() {
        if (animator != null) {
            animator.pause();
        }
    }

    public void resumeAnimation() {
        if (animator != null) {
            animator.resume();
        }
    }

    /**
     * Stops the animation without running any callback and clears the ring.
     */
    public void reset() {
        stopAnimator();
        current = -1;
        timerVal = 0;
        invalidate();
    }

    public float getTimerVal() {
        return timerVal;
    }

    /**
     * Driven by the animator (by name, "timerVal").
     */
    public void setTimerVal(float timerVal) {
        this.timerVal = timerVal;
        invalidate();
    }

    private void startSegment(final int index) {
        stopAnimator();
        current = index;
        timerVal = 0;
        final Segment segment = segments.get(index);

        animator = ObjectAnimator.ofFloat(this, "timerVal", 0, segment.durationMs);
        animator.setDuration(segment.durationMs);
        animator.setInterpolator(new LinearInterpolator());
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean isCancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                isCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!isCancelled) {
                    onSegmentEnd(index);
                }
            }
        });
        animator.start();
        invalidate();

        // Runs after the start, so a callback may pause the animation at once.
        if (segment.callback != null) {
            segment.callback.call(segment);
        }
    }

    private void onSegmentEnd(int index) {
        animator = null;
        if (index + 1 < segments.size()) {
            startSegment(index + 1);
        } else if (finishCallback != null) {
            finishCallback.run();
        }
    }

    private void stopAnimator() {
        if (animator != null) {
            ObjectAnimator a = animator;
            animator = null;
            a.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = segments.size();
        if (current < 0 || count == 0) {
            return;
        }

        float half = paint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2 + half;
        float top = (getHeight() - size) / 2 + half;
        oval.set(left, top, left + size - 2 * half, top + size - 2 * half);

        float gap = count > 1 ? GAP_DEGREES : 0;
        float sweep = 360f / count - gap;
        for (int i = 0; i < count; i++) {
            Segment segment = segments.get(i);
            float startAngle = -90 + i * 360f / count + gap / 2;
            if (i < current) {
                drawArc(canvas, segment.color, 0xFF, startAngle, sweep);
            } else {
                drawArc(canvas, segment.color, TRACK_ALPHA, startAngle, sweep);
                if (i == current) {
                    float part = segment.durationMs > 0 ? Math.min(1f, timerVal / segment.durationMs) : 1f;
                    drawArc(canvas, segment.color, 0xFF, startAngle, sweep * part);
                }
            }
        }
    }

    private void drawArc(Canvas canvas, int color, int alpha, float startAngle, float sweep) {
        paint.setColor(color);
        paint.setAlpha(alpha);
        canvas.drawArc(oval, startAngle, sweep, false, paint);
    }

    /**
     * One arc of the ring: its colour, whether it was shown already, how long it plays, and what
     * to do when it starts.
     */
    public static class Segment {

        private static final int[] COLORS = {
                Color.parseColor("#FF9800"),
                Color.parseColor("#F44336"),
                Color.parseColor("#E91E63"),
                Color.parseColor("#9C27B0"),
                Color.parseColor("#3F51B5"),
                Color.parseColor("#03A9F4")
        };

        public final int color;
        public boolean shown;
        public final long durationMs;
        private final Callback<Segment> callback;

        public Segment(int color, boolean seen, long durationMs, Callback<Segment> callback) {
            this.color = color;
            this.shown = seen;
            this.durationMs = durationMs;
            this.callback = callback;
        }

        /**
         * The colour of the segment at this position; the colours repeat in order.
         */
        public static int getColor(int index) {
            return COLORS[index % COLORS.length];
        }
    }
}
