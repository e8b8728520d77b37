/*
 * Cross-fades a post image from a blurred bitmap to a sharp one inside an ImageView, and shrinks a
 * timer TextView from the centre of its container to the top-right corner. Callers supply the two
 * bitmaps, the views and the container size. setTransitionDrawable then builds a two-layer
 * TransitionDrawable and puts the timer back into its start, running or finished state according
 * to the stored Animation. When the Post requests an unblur, it also starts the delayed cross-fade
 * and the scale animation. The drawable, the Animation and the transition flag persist across
 * calls, so later calls can re-apply the state to the views. Layout and animation calls expect the
 * UI thread.
 */
package quamelor.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.Serializable;

import quamelor.Constants;
import quamelor.R;
import quamelor.activities.BaseActivity;
import quamelor.models.apimodels.Post;
import quamelor.utils.helpers.ViewHelper;

public class TransitionDrawableForBlur implements Serializable {

    private Post post;
    private BaseActivity ctx;
    private Bitmap blurBitmap = null;
    private Bitmap bitmap = null;
    /**
     * Built lazily from blurBitmap (layer 0) and bitmap (layer 1). It is reset to null whenever
     * either bitmap changes, so the next setTransitionDrawable rebuilds it.
     */
    private TransitionDrawable td = null;
    private ImageView imageView;
    /**
     * Timer scale animation, created once on the first unblur and then reused. Its hasStarted and
     * hasEnded state decides where setTransitionDrawable places the timer.
     */
    private Animation anim;
    /**
     * Set once the forward transition has been started, so a later reverseTransition only runs on
     * a drawable that was faded forward.
     */
    private boolean isStartedTransition;
    /**
     * Created in the constructor, so it posts to the Looper of the thread that built this object;
     * it delays the start of the cross-fade.
     */
    private Handler handler;
    private TextView timerTV;
    /**
     * Container size taken from setImageView and used to compute the scale pivot. It must be
     * non-zero before the animation is created, or the pivot fractions become infinite or NaN.
     */
    private int timerContainerW;
    private int timerContainerH;

    public TransitionDrawableForBlur(Post post, BaseActivity ctx) {
        this.post = post;
        this.ctx = ctx;
        this.isStartedTransition = false;
        this.handler = new Handler();
    }

    private Animation createTimerAnimation() {
        int margin = ctx.getResources().getDimensionPixelSize(R.dimen.moment_timer_margin);
        int timerStartH = ctx.getResources().getDimensionPixelSize(R.dimen.moment_timer_start_h)
                + margin * 2;//take value which contains 'margin' value

        // Pivot Y is a negative fraction of the parent height, which places the pivot above the
        // view. For example, container height 1000 and a start height plus margins of 200 give
        // -(800/1000) = -0.8.
        float pivotYValue = -((float)(timerContainerH - timerStartH)/timerContainerH);

        int margin2x = 2 * margin;
        // Pivot X is the container width minus both margins, taken as a fraction of the width:
        // width 1000 and margin 10 give 980/1000 = 0.98.
        float pivotXValue = (float) (timerContainerW - margin2x) / timerContainerW;

        // Halves both axes around that pivot. Fill-after keeps the shrunken look until
        // onAnimationEnd replaces it with the real end layout.
        Animation scale = new ScaleAnimation(1.0f, 0.5f, 1.0f, 0.5f, Animation.RELATIVE_TO_PARENT, pivotXValue, Animation.RELATIVE_TO_PARENT, pivotYValue);
        scale.setFillAfter(true);
        // Uses the same offset as the delayed startTransition in setTransitionDrawable, so the
        // shrink and the cross-fade begin together.
        scale.setStartOffset(Constants.Data.IMAGE_BLUR_ANIMATION_DELAY);
        scale.setDuration(Constants.Data.IMAGE_BLUR_ANIMATION_DURATION);
        scale.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setEndMomentTimerPosition();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        return scale;
    }

    /**
     * Binds the target views and the container size. Call this before setTransitionDrawable, which
     * does nothing while imageView or timerTV is null.
     */
    public void setImageView(ImageView iv, TextView timerTV, int timerContainerW, int timerContainerH) {
        ViewHelper.assertUiThread();
        this.imageView = iv;
        this.timerTV = timerTV;
        this.timerContainerH = timerContainerH;
        this.timerContainerW = timerContainerW;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // Dropping td forces a rebuild with the new bitmap on the next setTransitionDrawable.
        td = null;
    }

    public void setBlurBitmap(Bitmap blurBitmap) {
        this.blurBitmap = blurBitmap;
        td = null;
    }

    /**
     * Does nothing unless the argument and all stored bitmaps, views and the post are non-null.
     * The ctx argument only supplies resources for the BitmapDrawables; dimensions come from the
     * activity field.
     */
    public void setTransitionDrawable(Context ctx) {
        ViewHelper.assertUiThread();
        if (!(ctx == null || bitmap == null || blurBitmap == null || imageView == null || post == null || timerTV == null)) {
            if (td == null) {
                // Layer 0 is the blurred bitmap, which a TransitionDrawable shows first.
                // startTransition fades to the sharp layer 1, and reverseTransition fades back.
                Drawable[] payers = {
                        new BitmapDrawable(ctx.getResources(), blurBitmap),
                        new BitmapDrawable(ctx.getResources(), bitmap)
                };
                td = new TransitionDrawable(payers);
            }

            boolean isAnimNeedToStart = false;

            // Re-applies the timer layout from the animation state. An animation never created
            // gives the start position, a running one is flagged for restart below, and a finished
            // one gives the end position.
            if(anim == null) {
                setStartMomentTimerPosition();
            }else if (anim.hasStarted() && !anim.hasEnded()) {
                isAnimNeedToStart = true;
            }else if(anim.hasEnded()){
                setEndMomentTimerPosition();
            }

            imageView.setImageDrawable(td);
            // The post's unblur request is one-shot: it is cleared before acting, so later calls
            // do not repeat the effect.
            boolean isNeedStartUnBlur = post.isNeedStartUnBlur();
            if (isNeedStartUnBlur) {
                post.setNeedStartUnBlur(false);
                // If the moment is already shown, the image is faded back to blur, but only when
                // this object started the forward transition.
                if (post.isMomentShown()) {
                    if (isStartedTransition) {
                        td.reverseTransition(Constants.Data.IMAGE_BLUR_ANIMATION_DURATION);
                    }
                } else {
                    post.setMomentAnimationStarted(true);
                    // The cross-fade starts after IMAGE_BLUR_ANIMATION_DELAY, matching the timer
                    // animation's start offset.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            td.startTransition(Constants.Data.IMAGE_BLUR_ANIMATION_DURATION);
                        }
                    }, Constants.Data.IMAGE_BLUR_ANIMATION_DELAY);
                    setStartMomentTimerPosition();
                    if(anim == null){
                        anim = createTimerAnimation();
                    }
                    timerTV.startAnimation(anim);
                    // The animation was just started here, so the restart step below is skipped.
                    isAnimNeedToStart = false;
                    isStartedTransition = true;
                }
            }

            if (isAnimNeedToStart){
                setStartMomentTimerPosition();
                // Restarts only when the view no longer holds this animation, so an animation that
                // is already attached is not rewound to its beginning.
                if (timerTV.getAnimation() != anim) {//if old animation removed do it again
                    timerTV.startAnimation(anim);
                }
            }
        }
    }

    /**
     * Final timer layout: top-right in the parent at the regular timer size, with half the bottom
     * padding and half the start font size to match the 0.5 scale. The view animation and any
     * ViewPropertyAnimator are cleared first, so the fill-after transform is not applied on top of
     * the new layout.
     */
    private void setEndMomentTimerPosition() {
        ViewHelper.assertUiThread();
        if (timerTV != null) {
            timerTV.clearAnimation();
            timerTV.animate().cancel();
            int timerH = ctx.getResources().getDimensionPixelSize(R.dimen.moment_timer_h);
            int timerW = ctx.getResources().getDimensionPixelSize(R.dimen.moment_timer_w);
            int momentTimerMargin = ctx.getResources().getDimensionPixelSize(R.dimen.moment_timer_margin);
            int momentTimerBottomPadding = ctx.getResources().getDimensionPixelSize(R.dimen.moment_timer_bottom_pading) / 2;

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(timerW, timerH);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.setMargins(momentTimerMargin, momentTimerMargin, momentTimerMargin, momentTimerMargin);
            timerTV.setLayoutParams(params);
            timerTV.setPadding(0, 0, 0, momentTimerBottomPadding);
            float fontSize = ctx.getResources().getDimensionPixelSize(R.dimen.moment_timer_start_font_size);
            timerTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize / 2);
        }
    }

    /**
     * Centred start layout at the start size, with full padding and font. It is only called from
     * setTransitionDrawable after its null checks, so timerTV is non-null here.
     */
    private void setStartMomentTimerPosition(){
        ViewHelper.assertUiThread();
        int timerH = ctx.getResources().getDimensionPixelSize(R.dimen.moment_timer_start_h);
        int timerW = ctx.getResources().getDimensionPixelSize(R.dimen.moment_timer_start_w);
        int momentTimerMargin = ctx.getResources().getDimensionPixelSize(R.dimen.moment_timer_margin);
        int momentTimerBottomPadding = ctx.getResources().getDimensionPixelSize(R.dimen.moment_timer_bottom_pading);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(timerW, timerH);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        params.setMargins(momentTimerMargin, momentTimerMargin, momentTimerMargin, momentTimerMargin);
        timerTV.setLayoutParams(params);
        timerTV.setPadding(0, 0, 0, momentTimerBottomPadding);
        float fontSize = ctx.getResources().getDimensionPixelSize(R.dimen.moment_timer_start_font_size);
        timerTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
