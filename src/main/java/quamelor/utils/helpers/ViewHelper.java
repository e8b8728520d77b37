/*
 * Static Android helpers for screen metrics, system bars, toolbars, padding and margins, rectangle
 * fitting, fragment arguments, video metadata, compound drawables and text spans. They reach
 * resources, inflaters and colours through the application context from App.get(), not through any
 * activity. State lives outside the class: a view tag keyed by R.id.url records an ImageView's
 * URL, the plain view tag holds a TextView's current TextWatcher, fragment argument bundles carry
 * the tab under "ARG_TAB", and CommonStorage holds a pending selected-image URI with its caller.
 * The geometry helpers chain as fillInside/fillOutside → fillWidth/fillHeight → scale, and each
 * checks that its rectangles cover the origin.
 */
package quamelor.utils.helpers;

import android.animation.Animator;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.AnyRes;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.DimenRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import quamelor.App;
import quamelor.R;
import quamelor.activities.MainActivity;
import quamelor.models.apimodels.Peer;
import quamelor.storage.CommonStorage;
import quamelor.utils.Callback;
import quamelor.utils.MainHandler;
import quamelor.utils.bitmap.BitmapHelper;
import quamelor.views.ArcView;
import quamelor.views.SimpleTextWatcher;

/**
 * All public helpers are static and share no fields, so they can be called from anywhere that has
 * the application set up, given the thread rules on the view and retriever methods.
 */
public class ViewHelper {

    /**
     * Every resource lookup in this class goes through this application context, so values reflect
     * the application's configuration and theme rather than a particular activity's.
     */
    private static Context getContext() {
        return App.get();
    }

    private static Resources getResources() {
        return getContext().getResources();
    }

    /**
     * Multiplies by display density and rounds to the nearest pixel, e.g. 10.3 dp at density 2.0
     * gives 20.6, then 21 px.
     */
    public static int dpToPx(float dp){
        float scale = getContext().getResources().getDisplayMetrics().density;
        return Math.round(dp * scale);
    }

    /**
     * getDimensionPixelOffset truncates the scaled dimension to an int instead of rounding it as
     * getDimensionPixelSize does.
     */
    public static int dimenToPx(@DimenRes int id){
        return getContext().getResources().getDimensionPixelOffset(id);
    }

    /**
     * Divides by density and rounds, e.g. 5 px at density 3.0 gives 1.67, then 2 dp.
     */
    public static int pxToDp(float px){
        float scale = getContext().getResources().getDisplayMetrics().density;
        return Math.round(px / scale);
    }

    /**
     * Converts each coordinate on its own through pxToDp(float).
     */
    public static Point pxToDp(Point size) {
        float density = getContext().getResources().getDisplayMetrics().density;
        return new Point(pxToDp(size.x), pxToDp(size.y));
    }

    /**
     * Each edge is rounded separately, so the result's width can differ from the rounded width: at
     * density 3, left 1 and right 5 become 0 and 2, width 2, while 4 px is about 1.3 dp.
     */
    public static Rect pxToDp(Rect pxRect) {
        Rect rect = new Rect();
        rect.left = pxToDp(pxRect.left);
        rect.top = pxToDp(pxRect.top);
        rect.right = pxToDp(pxRect.right);
        rect.bottom = pxToDp(pxRect.bottom);
        return rect;
    }

    /**
     * Starts from the content frame and climbs to the topmost view of the window, which is the
     * view KeyboardHelper receives in setToolbar.
     */
    public static View getRootView(Activity activity) {
        return activity.findViewById(android.R.id.content).getRootView();
    }

    /**
     * A null or empty fragment list is replaced by an immutable empty list, so callers can loop
     * without a null check but must not add to the result.
     */
    public static List<Fragment> getAllFragments(FragmentActivity activity){
        List<Fragment> allFragments = activity.getSupportFragmentManager().getFragments();
        if (allFragments == null || allFragments.isEmpty()){
            allFragments = Collections.emptyList();
        }
        return allFragments;
    }

    /**
     * Keeps only fragments whose isVisible() is true: added, not hidden, and with an attached,
     * visible view.
     */
    public static List<Fragment> getVisibleFragments(FragmentActivity activity){
        List<Fragment> allFragments = getAllFragments(activity);
        List<Fragment> visibleFragments = new ArrayList<>();
        for (Fragment fragment : allFragments) {
            if (fragment.isVisible()){
                visibleFragments.add(fragment);
            }
        }
        return visibleFragments;
    }

    /**
     * Looks up the platform dimension "status_bar_height" by name; getIdentifier returns 0 when it
     * is absent, and the height then stays 0.
     */
    public static int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * On API 21 and later the window stops drawing its own system-bar background;
     * FLAG_TRANSLUCENT_STATUS then lets content run under the status bar, which is what
     * addStatusBarPadding compensates for.
     */
    public static void setTransparentStatusBar(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    public static void hideNavigationBar(final Activity activity) {
        hideNavigationBar(activity.getWindow());
    }

    public static void hideNavigationBar(final Dialog dialog) {
        hideNavigationBar(dialog.getWindow());
    }

    /**
     * Does nothing below API 19. Otherwise it hides the navigation bar in sticky immersive mode
     * and installs a listener that replaces any earlier one on the decor view.
     */
    public static void hideNavigationBar(final Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            final View decorView = window.getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // The flags set here don't include SYSTEM_UI_FLAG_FULLSCREEN, so this test
                    // passes on every visibility change and the hide flags are applied again each
                    // time.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                    }
                }
            });
        }
    }

    private static boolean isNavigationHidden(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        return isNavigationHidden(decorView);
    }

    private static boolean isNavigationHidden(Dialog dialog) {
        View decorView = dialog.getWindow().getDecorView();
        return isNavigationHidden(decorView);
    }

    /**
     * Reports hidden only when both the hide-navigation and the sticky-immersive bits are set, the
     * pair that hideNavigationBar applies.
     */
    private static boolean isNavigationHidden(View decorView) {
        return (decorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0
                &&
                (decorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0;
    }


    /**
     * The back arrow first hides the soft keyboard for the whole window, then runs the activity's
     * normal back handling; any exception from either step is swallowed and the click has no
     * further effect.
     */
    public static void setToolbar(final Activity activity, Toolbar toolbar) {
        setToolbar(toolbar, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    KeyboardHelper.hideKeyboard(getRootView(activity));
                    activity.onBackPressed();
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * A null toolbar is ignored, so screens without a toolbar can call this without checks.
     */
    public static void setToolbar(Toolbar toolbar, View.OnClickListener onBackClickListener) {
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.ic_action_bar_arrow_left_white);
            toolbar.setNavigationOnClickListener(onBackClickListener);
        }
    }

    /**
     * Passing false clears the navigation icon, which also removes the navigation button; the
     * click listener set earlier stays in place.
     */
    public static void showToolbarBackButton(Toolbar toolbar, boolean show) {
        if (toolbar != null) {
            if (show) {
                toolbar.setNavigationIcon(R.drawable.ic_action_bar_arrow_left_white);
            } else {
                toolbar.setNavigationIcon(null);
            }
        }
    }

    public static void showToolbarBackButton(Toolbar toolbar) {
        showToolbarBackButton(toolbar, true);
    }

    public static void hideToolbarBackButton(Toolbar toolbar) {
        showToolbarBackButton(toolbar, false);
    }

    /**
     * Replaces only the icon; the navigation click listener is left as it was.
     */
    public static void showToolbarBackButton(Toolbar toolbar, @DrawableRes int resId) {
        if (toolbar != null) {
            toolbar.setNavigationIcon(resId);
        }
    }

    /**
     * getScreenWidth/getDisplayWidth and getScreenHeight/getDisplayHeight read the same display
     * metrics, so each pair returns the same value.
     */
    public static int getScreenWidth(){
        return getContext().getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(){
        return getContext().getResources().getDisplayMetrics().heightPixels;
    }

    public static Point getScreenSize() {
        return new Point(getDisplayWidth(), getDisplayHeight());
    }

    public static int getDisplayWidth() {
        return getContext().getResources().getDisplayMetrics().widthPixels;
    }
    public static int getDisplayHeight() {
        return getContext().getResources().getDisplayMetrics().heightPixels;
    }

    public static Point getDisplaySize() {
        return new Point(getDisplayWidth(), getDisplayHeight());
    }

    /**
     * Fills the rectangle with the part of the window not covered by system decorations such as
     * the status bar or soft keyboard, in screen coordinates.
     */
    public static Rect getVisibleRect(View view) {
        Rect visibleRect = new Rect();
        view.getWindowVisibleDisplayFrame(visibleRect);
        return visibleRect;
    }

    /**
     * Landscape, square and undefined orientations all return false.
     */
    public static boolean isPortraitScreen() {
        int orientation = getContext().getResources().getConfiguration().orientation;
        return orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Reduces the display size by its greatest common divisor, e.g. 1080×1920 → gcd 120 → 9:16.
     */
    public static Point getDisplayAspectRatio() {
        return getAspectRatio(getDisplayWidth(), getDisplayHeight());
    }

    /**
     * Euclid's algorithm, e.g. (1080, 1920): remainders 1080, 840, 240, 120, 0 give 120. Two zeros
     * return 1 instead of 0, so the division in getAspectRatio can't divide by zero.
     */
    private static int gcd(int a, int b) {
        if ((a < 0) || (b < 0)) {
            throw new IllegalArgumentException("Negative arguments are not supported");
        }
        int c;
        while (b > 0) {
            c = a % b;
            a = b;
            b = c;
        }
        return (a == 0) ? 1 : a;
    }

    /**
     * Plain absolute difference, e.g. 0.3 and 0.5 give 0.2.
     */
    public static double distance(double a, double b) {
        return Math.abs(a - b);
    }


    public static Point getAspectRatio(Point size){
        return getAspectRatio(size.x, size.y);
    }

    /**
     * (0, 0) gives (0, 0) because gcd returns 1; (0, 5) gives (0, 1). Negative sizes throw
     * IllegalArgumentException from gcd.
     */
    public static Point getAspectRatio(int x, int y){
        int gcd = gcd(x, y);
        return new Point(x / gcd, y / gcd);
    }

    /**
     * Combines the reduced ratio text from Dumper with the decimal ratio, e.g. 1920×1080 reduces
     * to 16:9 and the decimal is about 1.778.
     */
    public static String getAspectRatioStr(int x, int y){
        Point point = getAspectRatio(x, y);
        return Dumper.dump(point) + " decimal " + getAspectRatioVal(x, y);
    }

    public static double getAspectRatioVal(Point size){
        return getAspectRatioVal(size.x, size.y);
    }

    /**
     * Uses double division, so y = 0 gives Infinity (or NaN when x is also 0) instead of throwing.
     */
    public static double getAspectRatioVal(int x, int y){
        return (double)x / (double)y;
    }

    /**
     * On the main thread the runnable runs at once, before this method returns; from any other
     * thread it is queued on the main looper and runs later. A null runnable is ignored.
     */
    public static void runOnUiThread(final Runnable runnable) {
        if (runnable != null) {
            if (isUiThread()) {
                runnable.run();
            } else {
                new Handler(Looper.getMainLooper()).post(runnable);
            }
        }
    }

    /**
     * True only when the calling thread's looper is the main looper; threads without a looper
     * return false.
     */
    public static boolean isUiThread(){
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * If the thread's interrupt flag is set, sleep throws at once and clears the flag; the
     * exception is swallowed, so the call returns with the flag reset. Otherwise it just blocks
     * for about 10 ms.
     */
    public static void consumeInterrupt(){
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {

        }
    }

    /**
     * The body doesn't read the type argument; the value is cast unchecked to T, so a stored
     * object of another class fails only where the caller uses it. A null intent or a missing key
     * yields defaultVal.
     */
    public static <T> T getExtra(Intent intent, String key, Type type, T defaultVal) {
        T val = intent == null ? null : (T) intent.getSerializableExtra(key);
        return val != null ? val : defaultVal;
    }

    /**
     * Same lookup as the Intent version but reads a Bundle; a null bundle or a missing key returns
     * defaultVal.
     */
    public static <T> T getExtra(Bundle bundle, String key, Type type, T defaultVal) {
        T val = bundle == null ? null : (T) bundle.getSerializable(key);
        return val != null ? val : defaultVal;
    }

    public static <T> T getExtra(Intent intent, String key, Type type) {
        return getExtra(intent, key, type, null);
    }

    public static <T> T getExtra(Bundle bundle, String key, Type type) {
        return getExtra(bundle, key, type, null);
    }

    /**
     * Stores the value as Serializable so that getExtra can read it back with
     * getSerializableExtra.
     */
    public static <T> void putExtra(Intent intent, String key, Serializable val) {
        intent.putExtra(key, val);
    }

    public static <T> void putExtra(Bundle bundle, String key, Serializable val) {
        bundle.putSerializable(key, val);
    }

    /**
     * Adds to the existing top padding, so calling it twice on the same view adds the status-bar
     * height twice.
     */
    public static void addStatusBarPadding(View viewForPadding){
        addPaddingTop(viewForPadding, getStatusBarHeight());
    }

    /**
     * Relative to the current top padding, e.g. 8 px plus 24 px gives 32 px.
     */
    public static void addPaddingTop(View view, int padding){
        setPaddingTop(view, padding + view.getPaddingTop());
    }

    /**
     * Each padding setter reads all four sides and rewrites them with only one side replaced,
     * because View.setPadding always sets all four.
     */
    public static void setPaddingLeft(View view, int padding){
        int left = view.getPaddingLeft();
        int top = view.getPaddingTop();
        int right = view.getPaddingRight();
        int bottom = view.getPaddingBottom();

        left = padding;
        view.setPadding(left, top, right, bottom);
    }

    public static void setPaddingTop(View view, int padding){
        int left = view.getPaddingLeft();
        int top = view.getPaddingTop();
        int right = view.getPaddingRight();
        int bottom = view.getPaddingBottom();

        top = padding;
        view.setPadding(left, top, right, bottom);
    }

    public static void setPaddingRight(View view, int padding){
        int left = view.getPaddingLeft();
        int top = view.getPaddingTop();
        int right = view.getPaddingRight();
        int bottom = view.getPaddingBottom();

        right = padding;
        view.setPadding(left, top, right, bottom);
    }

    public static void setPaddingBottom(View view, int padding){
        int left = view.getPaddingLeft();
        int top = view.getPaddingTop();
        int right = view.getPaddingRight();
        int bottom = view.getPaddingBottom();

        bottom = padding;
        view.setPadding(left, top, right, bottom);
    }

    /**
     * The cast requires the view's layout params to be MarginLayoutParams, so the view must sit in
     * a parent that supplies them; a view without params throws NullPointerException. The other
     * three margins are kept.
     */
    public static void setMarginLeft(View view, int margin){
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        int left = params.leftMargin;
        int top = params.topMargin;
        int right = params.rightMargin;
        int bottom = params.bottomMargin;

        left = margin;
        params.setMargins(left, top, right, bottom);
        // Setting the params again and requesting layout makes the parent re-measure with the new
        // margin; changing the fields alone does not trigger a new pass.
        view.setLayoutParams(params);
        view.requestLayout();
    }

    /**
     * Only works for children of a LinearLayout, since the params are cast to
     * LinearLayout.LayoutParams; other parents throw ClassCastException.
     */
    public static void setLayoutGravity(View view, int gravity){
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.gravity = gravity;
        view.setLayoutParams(params);
        view.requestLayout();
    }


    public static void setMarginTop(View view, int margin){
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        int left = params.leftMargin;
        int top = params.topMargin;
        int right = params.rightMargin;
        int bottom = params.bottomMargin;

        top = margin;
        params.setMargins(left, top, right, bottom);
        view.setLayoutParams(params);
        view.requestLayout();
    }

    public static void setMarginRight(View view, int margin){
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        int left = params.leftMargin;
        int top = params.topMargin;
        int right = params.rightMargin;
        int bottom = params.bottomMargin;

        right = margin;
        params.setMargins(left, top, right, bottom);
        view.setLayoutParams(params);
        view.requestLayout();
    }

    public static void setMarginBottom(View view, int margin){
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        int left = params.leftMargin;
        int top = params.topMargin;
        int right = params.rightMargin;
        int bottom = params.bottomMargin;

        bottom = margin;
        params.setMargins(left, top, right, bottom);
        view.setLayoutParams(params);
        view.requestLayout();
    }

    /**
     * Keeps only width and height, so a rectangle's offset is dropped, e.g. (10,10,110,60) gives
     * (100, 50).
     */
    public static Point toSize(Rect size) {
        return new Point(size.width(), size.height());
    }

    public static Rect toRect(Point point) {
        return new Rect(0, 0, point.x, point.y);
    }

    /**
     * The int casts truncate toward zero, e.g. 1.9 becomes 1 and -1.9 becomes -1, so the rectangle
     * can shrink by up to a pixel per edge.
     */
    public static Rect toRect(RectF rectF) {
        return new Rect((int)rectF.left, (int)rectF.top, (int)rectF.right, (int)rectF.bottom);
    }

    private static RectF toRectF(Rect rect) {
        return new RectF(rect.left, rect.top, rect.right, rect.bottom);
    }

    /**
     *
     * @param origin original rect, stay unchanged
     * @param scale, eq 1 - origin, more 1 bigger, less 1 smaller,
     *                 between 0 and 1 is zoom down, more than 1 is zoom up.
     * @return scaled rect
     */
    public static Rect scale(Rect origin, double scale) {
        // Scales every edge about the origin (0,0), not about the rectangle's centre, so a
        // rectangle away from the origin also moves; e.g. (10,20,110,220) at 0.5 gives
        // (5,10,55,110).
        Rect rect = new Rect(origin);
        if (scale != 1.0) {
            // Adding 0.5 before the int cast rounds half up for non-negative values; negative
            // coordinates are truncated toward zero instead.
            rect.left = (int)(rect.left * scale + 0.5);
            rect.top = (int)(rect.top * scale + 0.5);
            rect.right = (int)(rect.right * scale + 0.5);
            rect.bottom = (int)(rect.bottom * scale + 0.5);
        }
        return rect;
    }


    /**
     * True when the selected page index is greater than the page the pager reports as scrolling.
     */
    public static boolean isPageScrollLeft(int selectedPosition, int scrollPagePosition){
        return selectedPosition > scrollPagePosition;
    }

    /**
     * With gap 0.1, offset 0.5, selected 3 and scroll page 2, the result is LEFT; with offset 0.05
     * it is CENTER because the pager is still near a page boundary.
     */
    public static int getScrollDirection(int selectedPosition, int scrollPagePosition, float positionOffset, float gap){
        if (isPageScroll(positionOffset, gap)){
            if (isPageScrollLeft(selectedPosition, scrollPagePosition)) {
                return Gravity.LEFT;
            } else {
                return Gravity.RIGHT;
            }
        } else {
            return Gravity.CENTER;
        }
    }

    /**
     * Offsets within gap of either end (0 or 1) count as settled rather than scrolling, e.g. gap
     * 0.1 accepts only 0.1 to 0.9.
     */
    public static boolean isPageScroll(float positionOffset, float gap){
        return positionOffset >= gap && positionOffset <= 1 - gap;
    }


    /**
     * Adds the scaleX and scaleY animators only when at least one axis differs from the target,
     * and both are added together; the caller must play the list, since nothing is started here.
     */
    public static void addScaleAnimation(ArrayList<Animator> animatorList, float finalScale, View view) {
        if (view != null) {
            if (view.getScaleX() != finalScale || view.getScaleY() != finalScale) {
                animatorList.add(ObjectAnimator.ofFloat(view, "scaleX", view.getScaleX(), finalScale));
                animatorList.add(ObjectAnimator.ofFloat(view, "scaleY", view.getScaleY(), finalScale));
            }
        }
    }

    /**
     * ObjectAnimator drives "timerVal" through the view's matching setter. The check compares the
     * current value with finalTime, not startTime, so the animation is skipped only when the view
     * is already at the end value.
     */
    public static void addTimerAnimation(ArrayList<Animator> animatorList, float startTime, float finalTime, ArcView view) {
        if (view != null) {
            if (view.getTimerVal() != finalTime) {
                animatorList.add(ObjectAnimator.ofFloat(view, "timerVal", startTime, finalTime));
            }
        }
    }

    /**
     * Layout id 0 just empties the container and returns null. Otherwise the layout is inflated
     * with the container as parent, so its root layout params are resolved, but not attached until
     * setView adds it. The container must be a ViewGroup.
     */
    public static View setView(View container, @LayoutRes int layout) {
        View view = null;
        if (layout == 0) {
            setView(container, null);
        } else {
            view = getLayoutInflater().inflate(layout, (ViewGroup) container, false);
            setView(container, view);
        }
        return view;
    }

    /**
     * Removing all children first ensures the container ends up holding only the given view, or
     * nothing when it is null.
     */
    public static void setView(View container, View view) {
        ((ViewGroup) container).removeAllViews();
        if (view != null) {
            ((ViewGroup) container).addView(view);
        }
    }

    /**
     * Inflates with the application context, so inflated views get the application theme, not an
     * activity theme.
     */
    public static LayoutInflater getLayoutInflater() {
        return LayoutInflater.from(getContext());
    }

    /**
     * Both thread assertions throw IllegalStateException without a message when called from the
     * wrong thread.
     */
    public static void assertUiThread() {
        if (!isUiThread()) {
            throw new IllegalStateException();
        }
    }
    public static void assertBackgroundThread() {
        if (isUiThread()) {
            throw new IllegalStateException();
        }
    }

    /**
     * Reuses the fragment's existing bundle when present, so other arguments survive, and stores
     * the tab under "ARG_TAB", the key read by getTabArgument and updateTabArgument.
     */
    public static void addTabArgument(Fragment fragment, MainActivity.Tab tab){
        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putSerializable("ARG_TAB", tab);
        fragment.setArguments(args);
    }

    /**
     * Missing arguments, a missing key or a value of another type all give CAMERA, so the result
     * is never null.
     */
    @NonNull
    public static MainActivity.Tab getTabArgument(Fragment fragment) {
        MainActivity.Tab tab = null;
        try {
            tab = ((MainActivity.Tab) fragment.getArguments().getSerializable("ARG_TAB"));
        } catch (Exception e) {

        }
        return tab == null ? MainActivity.Tab.CAMERA : tab;
    }

    /**
     * The tab is taken from the fragment's own arguments, then from prevFragment's, then defaults
     * to CAMERA. The result is written back, so later getTabArgument calls on this fragment return
     * the same tab.
     */
    public static void updateTabArgument(Fragment fragment, Fragment prevFragment) {
        MainActivity.Tab tab = null;
        try {
            tab = ((MainActivity.Tab) fragment.getArguments().getSerializable("ARG_TAB"));
        } catch (Exception e) {

        }

        if (tab == null) {
            try {
                tab = ((MainActivity.Tab) prevFragment.getArguments().getSerializable("ARG_TAB"));
            } catch (Exception e) {

            }
        }

        tab = tab == null ? MainActivity.Tab.CAMERA : tab;

        addTabArgument(fragment, tab);
    }

    /**
     * Like addTabArgument, it keeps any existing bundle and adds or overwrites only the given key.
     */
    public static void setBooleanArgument(Fragment fragment, String key, boolean arg) {
        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putBoolean(key, arg);
        fragment.setArguments(args);
    }

    /**
     * A fragment without arguments, or a missing key, yields false.
     */
    public static boolean getBooleanArgument(Fragment fragment, String key) {
        boolean arg = false;
        try {
            arg = fragment.getArguments().getBoolean(key);
        } catch (Exception ignore) {

        }
        return arg;
    }

    /**
     * Source-retained marker for gravity parameters of align; it declares no allowed values, so no
     * tool checks them.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface RectGravity {}

    /**
     * Passes as soon as one argument is non-null; all nulls, or no arguments at all, throw
     * IllegalArgumentException.
     */
    public static void assertHasItem(Object... items){
        for (Object item : items) {
            if (item != null) {
                return;
            }
        }
        throw new IllegalArgumentException("All items is null");
    }

    public static void assertNotNull(Object item){
        if (item == null){
            throw new IllegalArgumentException("Item is null");
        }
    }

    /**
     * Uses the Resources.getDrawable overload without a theme, so theme attributes inside the
     * drawable aren't resolved.
     */
    public static Drawable getDrawable(@DrawableRes int id) {
        return getResources().getDrawable(id);
    }

    private static BitmapDrawable getDrawable(Bitmap icon){
        return new BitmapDrawable(icon);
    }

    public static int getDimensionPixelSize(int resourceId){
        return getResources().getDimensionPixelSize(resourceId);
    }

    public static int getInteger(int id){
        return getResources().getInteger(id);
    }

    /**
     * Coordinates are relative to the window, not the screen, taken from the two-element array
     * filled by getLocationInWindow.
     */
    public static Point getLocationInWindow(View view){
        int [] location = new int[2];
        view.getLocationInWindow(location);
        return new Point(location[0], location[1]);
    }

    /**
     * Clears the bitmap only when the URL differs from the one recorded under R.id.url, so a
     * reused ImageView shows no stale image while the new one loads; the tag is updated either
     * way.
     */
    public static void dropOldImage(ImageView image, String url){
        if (!isSameImage(image, url)){
            image.setImageBitmap(null);
        }
        image.setTag(R.id.url, url);
    }

    /**
     * TextUtils.equals treats two nulls as equal, so a fresh ImageView matches a null URL. The
     * cast needs the tag to be a CharSequence.
     */
    public static boolean isSameImage(ImageView image, String url){
        return TextUtils.equals((CharSequence)image.getTag(R.id.url), url);
    }

    /**
     * move item to align origin border item, without changing size
     */
    public static Rect align(Rect container, Rect item, @RectGravity int gravity) {
        // Returns null when the item doesn't lie entirely inside the container. Only TOP and LEFT
        // are accepted; any other gravity throws UnsupportedOperationException. Both edges on the
        // chosen axis shift by the same amount, so the size is kept.
        Rect item1;
        if (!container.contains(item)) {
            item1 = null;
        } else {
            item1 = new Rect(item);
            Rect offsets = new Rect();
            offsets.left   = container.left - item1.left;
            offsets.top    = container.top - item1.top;
            offsets.right  = container.right - item1.right;
            offsets.bottom = container.bottom - item1.bottom;
            switch (gravity) {
                case Gravity.TOP:
                    item1.top -= offsets.top;
                    item1.bottom -= offsets.top;
                    break;
                case Gravity.LEFT:
                    item1.left -= offsets.left;
                    item1.right -= offsets.left;
                    break;
                default:
                    throw new UnsupportedOperationException();

            }
        }
        return item1;
    }

    /**
     * Rect.contains(0,0) needs left ≤ 0 < right and top ≤ 0 < bottom, so an empty rectangle fails,
     * (0,0,100,50) passes, and (10,0,110,50) throws.
     */
    private static void checkZeroStart(Rect... rects) {
        for (Rect rect : rects) {
            if (!rect.contains(0, 0)) {
                throw new IllegalArgumentException(rect + ". Only (0;0) start allowed");
            }
        }
    }

    /**
     * Scales by container width over item width, e.g. container 1080 wide and item 540×960 give
     * factor 2.0 and 1080×1920. An item of zero width fails the zero-start check first.
     */
    public static Rect fillWidth(Rect container, Rect item) {
        checkZeroStart(container, item);
        double scaleFactor = (double)container.width() / (double)item.width();
        return scale(item, scaleFactor);
    }

    /**
     * Same as fillWidth but matches heights, e.g. container 1920 high and item 540×960 give factor
     * 2.0.
     */
    public static Rect fillHeight(Rect container, Rect item) {
        checkZeroStart(container, item);
        double scaleFactor = (double)container.height() / (double)item.height();
        return scale(item, scaleFactor);
    }

    /**
     * Point version: wraps both sizes as origin-based rectangles, fits them, and returns only the
     * resulting width and height.
     */
    public static Point fillInside(Point container, Point item) {
        Rect containerSize = toRect(container);
        Rect itemSize = toRect(item);
        Rect size = fillInside(containerSize, itemSize);
        return toSize(size);
    }

    /**
     * simulate ImageView.ScaleType.FIT_CENTER scale
     * ---   inside empty space   ---
     */
    public static Rect fillInside(Rect container, Rect item) {
        // Container 1080×1920 and item 1920×1080: fillWidth gives 1080×608, which fits and is
        // returned; fillHeight would give 3413×1920. The result is anchored at the origin, not
        // centred.
        checkZeroStart(container, item);
        Rect fillWidth = fillWidth(container, item);
        Rect fillHeight = fillHeight(container, item);

        if (container.contains(fillWidth)) {
            return fillWidth;
        } else if (container.contains(fillHeight)) {
            return fillHeight;
        } else {
            // Reached only if neither candidate fits, for example after rounding pushes an edge
            // one pixel past the container; the message lists all four rectangles.
            throw new IllegalStateException("container = " + container + " item = " + item + " fillWidth = " + fillWidth + " fillHeight = " + fillHeight);
        }
    }

    /**
     * overlay inside container
     * ---            cropped          ---
     */
    public static Rect fillOutside(Rect container, Rect item) {
        // Returns the first candidate that covers the container. For container 1080×1920 and item
        // 1920×1080, fillWidth (1080×608) doesn't cover it, so fillHeight (3413×1920) is returned,
        // anchored at the origin.
        checkZeroStart(container, item);
        Rect fillWidth = fillWidth(container, item);
        Rect fillHeight = fillHeight(container, item);

        if (fillWidth.contains(container)) {
            return fillWidth;
        } else if (fillHeight.contains(container)) {
            return fillHeight;
        } else {
            throw new IllegalStateException("container = " + container + " item = " + item + " fillWidth = " + fillWidth + " fillHeight = " + fillHeight);
        }
    }

    /**
     * Works on a copy and returns the axis-aligned bounds of the rotated corners, e.g.
     * (0,0,100,50) turned 90° about (0,0) gives (-50,0,0,100).
     */
    public static RectF rotate(RectF r, float degrees, float px, float py) {
        RectF r1 = new RectF(r);
        Matrix m = new Matrix();
        m.setRotate(degrees, px, py);
        m.mapRect(r1);
        return r1;

    }

    /**
     * Converts through RectF, so the rotated bounds are truncated back to ints by toRect.
     */
    public static Rect rotate(Rect rect, float degrees, float px, float py) {
        RectF rectF = toRectF(rect);
        RectF rotated = rotate(rectF, degrees, px, py);
        return toRect(rotated);
    }

    @NonNull
    public static String getVideoFileInfoWithPath(File file) {
        // Puts the absolute path on the first line, followed by the lines from getVideoFileInfo.
        return file.getAbsolutePath() + "\n" + getVideoFileInfo(file);
    }

    @NonNull
    public static String getVideoFileInfo(File file) {
        // Builds one line of size, dimensions and duration in seconds to one decimal (12345 ms
        // prints as "12.3s"), then one line per track. Each probe fails on its own, giving null
        // size, 0 duration or no tracks.
        String info = Dumper.TextHelper.humanReadableByteCount(file.length());
        info += " " + Dumper.dump(getVideoSize(file));
        info += " " + String.format(Locale.US, "%.1f", (double) getVideoDuration(file) / 1000) + "s";
        for (String s : ViewHelper.getTracksInfo(file)) {
            info += "\n" + s;
        }
        return info;
    }

    public static Point getVideoSize(File file) {
        return getVideoSize(Uri.parse("file://" + file.getAbsolutePath()));
    }
    /**
     * URIs matching the web URL pattern are opened as network sources with no extra headers;
     * others go through the context so content and resource URIs work. Missing or unparsable
     * metadata makes parsing throw, so the method returns null.
     */
    public static Point getVideoSize(Uri uri){
        Point point = null;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            if (Patterns.WEB_URL.matcher(uri.toString()).matches()) {
                mmr.setDataSource(uri.toString(), new HashMap<String, String>());
            } else {
                mmr.setDataSource(getContext(), uri);
            }
            String height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            int xHeight = (int)Float.parseFloat(height);
            int xWidth = (int)Float.parseFloat(width);
            point = new Point(xWidth, xHeight);
        } catch (Exception e) {
        } finally {
            // The retriever is released in finally, on success and on failure alike;
            // releaseRetriever swallows errors so this step can't replace the result with an
            // exception.
            releaseRetriever(mmr);
        }
        return point;
    }

    public static long getVideoDuration(File file) {
        return getVideoDuration(Uri.parse("file://" + file.getAbsolutePath()));
    }
    /**
     * Duration in milliseconds as reported by the retriever; any failure, including a missing
     * value, returns 0.
     */
    public static long getVideoDuration(Uri uri) {
        long l = 0;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            if (Patterns.WEB_URL.matcher(uri.toString()).matches()) {
                mmr.setDataSource(uri.toString(), new HashMap<String, String>());
            } else {
                mmr.setDataSource(getContext(), uri);
            }
            String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            l = Long.parseLong(duration);
        } catch (Exception e) {
        } finally {
            releaseRetriever(mmr);
        }
        return l;
    }

    public static int getVideoBitrate(File file) {
        return getVideoBitrate(Uri.parse("file://" + file.getAbsolutePath()));
    }
    /**
     * Bitrate in bits per second; returns 0 when it can't be read.
     */
    public static int getVideoBitrate(Uri uri) {
        int result = 0;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            if (Patterns.WEB_URL.matcher(uri.toString()).matches()) {
                mmr.setDataSource(uri.toString(), new HashMap<String, String>());
            } else {
                mmr.setDataSource(getContext(), uri);
            }
            String bitrate = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            result = Integer.parseInt(bitrate);
        } catch (Exception e) {
        } finally {
            releaseRetriever(mmr);
        }
        return result;
    }

    /**
     * Rotation in degrees, parsed as a float and truncated; the raw string is logged, and failures
     * return 0.
     */
    public static int getVideoRotation(Uri uri) {
        int result = 0;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            if (Patterns.WEB_URL.matcher(uri.toString()).matches()) {
                mmr.setDataSource(uri.toString(), new HashMap<String, String>());
            } else {
                mmr.setDataSource(getContext(), uri);
            }
            String rotation = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            Tracer.print("rotation " + rotation);
            result = (int) Float.parseFloat(rotation);
        } catch (Exception e) {
        } finally {
            releaseRetriever(mmr);
        }
        return result;
    }


    /**
     * The time is in microseconds and, with this overload, the retriever picks a nearby sync frame
     * rather than the exact frame. Any failure returns null.
     */
    public static Bitmap getVideoFrame(Uri uri, long time) {
        Bitmap frameAtTime;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            if (Patterns.WEB_URL.matcher(uri.toString()).matches()) {
                mmr.setDataSource(uri.toString(), new HashMap<String, String>());
            } else {
                mmr.setDataSource(getContext(), uri);
            }

            frameAtTime = mmr.getFrameAtTime(time);
            Tracer.print("frame " + Dumper.dump(frameAtTime));
        } catch (Exception e) {
            frameAtTime = null;
        } finally {
            releaseRetriever(mmr);
        }
        return frameAtTime;
    }

    private static void releaseRetriever(MediaMetadataRetriever mmr) {
        try {
            mmr.release();
        } catch (Exception ignore) {
        }
    }

    /**
     * If the data source can't be set, the exception is swallowed and the loop below works on
     * whatever track count the extractor then reports.
     */
    public static ArrayList<String> getTracksInfo(File videoFile) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(videoFile.getAbsolutePath());
        }
        catch(Exception ex)
        {

        }

        ArrayList<String> list = new ArrayList<>();
        for(int i=0; i<extractor.getTrackCount(); i++) {
            try {
                MediaFormat format =  extractor.getTrackFormat(i);
                // KEY_DURATION is in microseconds; dividing by 1000 here and again in the format
                // gives seconds, e.g. 5,432,100 µs becomes 5432 ms and "5.4s". A track without a
                // duration throws, is logged and left out.
                long durationMs = format.getLong(MediaFormat.KEY_DURATION) / 1000;
                String type = format.getString(MediaFormat.KEY_MIME);
                list.add("track " + i + " " + type + " " + String.format(Locale.US, "%.1f", (double) durationMs / 1000) + "s");
            } catch (Exception e) {
                Tracer.e(e);
            }
        }

        // Release errors are only logged, so the collected list is still returned.
        try {
            extractor.release();
        } catch (Exception e) {
            Tracer.e(e);
        }

        return list;
    }

    /**
     * Needs the view to have layout params already; the value is in pixels or one of the
     * MATCH_PARENT/WRAP_CONTENT constants, and requestLayout applies it.
     */
    public static void setHeight(final View view, int value) {
        view.getLayoutParams().height = value;
        view.requestLayout();
    }

    public static void setWidth(final View view, int value) {
        view.getLayoutParams().width = value;
        view.requestLayout();
    }

    /**
     * ContextCompat resolves the colour against the application context's theme where the platform
     * supports it.
     */
    @ColorInt
    public static int getColor(@ColorRes int id){
        return ContextCompat.getColor(getContext(), id);
    }

    public static ColorStateList getColorStateList(@ColorRes int id){
        return ContextCompat.getColorStateList(getContext(), id);
    }

    /**
     * Center-crop: when the drawable is relatively wider (dwidth·vheight > vwidth·dheight) it is
     * scaled to the view's height and centred horizontally, otherwise to the width and centred
     * vertically. E.g. drawable 200×100 in view 100×100 gives scale 1.0 and dx = -50.
     */
    @NonNull
    private Matrix getCenterCropMatrix(float dwidth, float dheight, float vwidth, float vheight) {
        float scale;
        float dx = 0, dy = 0;

        if (dwidth * vheight > vwidth * dheight) {
            scale = vheight / dheight;
            dx = (vwidth - dwidth * scale) * 0.5f;
        } else {
            scale = vwidth / dwidth;
            dy = (vheight - dheight * scale) * 0.5f;
        }

        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);

        // The translation is rounded to whole pixels, so the centred image lands on a pixel
        // boundary.
        matrix.postTranslate(Math.round(dx), Math.round(dy));

        Tracer.print("scale = " + scale);
        Tracer.print("tx = " + Math.round(dx) + " ty = " + Math.round(dy));
        return matrix;
    }

    /**
     * A view that hasn't been laid out is measured with UNSPECIFIED specs so it takes its natural
     * size, then laid out at the origin; getViewBitmap needs this to draw views that were never
     * attached.
     */
    public static void fixViewSize(View v) {
        if (v.getWidth() == 0 || v.getHeight() == 0) {
            v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        }

        // Views created in code may have no layout params; WRAP_CONTENT params are given so later
        // code that reads them doesn't find null.
        if (v.getLayoutParams() == null) {
            v.setLayoutParams(getDefaultLayoutParams());
        }
    }

    /**
     * Inflates a separate custom view from the same layout for every tab; null tabs are skipped.
     */
    public static void setCustomTabView(TabLayout tabLayout, @LayoutRes int layoutRes) {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setCustomView(layoutRes);
            }
        }
    }

    /**
     * Reads the same "listView.index" and "listView.top" keys that saveListPosition writes; index
     * -1 means nothing was saved.
     */
    public static void restoreListPosition(AbsListView listView, Bundle savedInstanceState) {
        Tracer.print();
        if (savedInstanceState != null) {
            // Read the current list position
            int index = savedInstanceState.getInt("listView.index", -1);
            int top = savedInstanceState.getInt("listView.top", 0);

            // Restore it in the view
            if (index != -1) {
                // On API 21 and later setSelectionFromTop exists on AbsListView; earlier only
                // ListView has it, so other list types are silently skipped when the cast fails.
                if (OsVersionHelper.have(21)) {
                    listView.setSelectionFromTop(index, top);
                } else {
                    try {
                        ((ListView) listView).setSelectionFromTop(index, top);
                    } catch (Exception ignore) {

                    }
                }
            }
        }
    }


    /**
     * Saves the first visible position and its child's top offset, which is negative when that row
     * is partly scrolled off; an empty list saves top 0.
     */
    public static void saveListPosition(AbsListView listView, Bundle outState) {
        Tracer.print();
        // Save the listView position
        int index = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        outState.putInt("listView.index", index);
        outState.putInt("listView.top", top);

    }
    /**
     * Uses measured sizes, so the view must have been measured. E.g. rate 0.25 on a 400 px tall
     * view gives offset 100 and rect (0,100,width,400).
     */
    public static Rect getViewRectWithoutTop(View view, float rate) {
        int offset = Math.round(view.getMeasuredHeight() * rate);
        Rect rect = new Rect(0, offset, view.getMeasuredWidth(), view.getMeasuredHeight());
        return rect;
    }

    /**
     * The view is rendered into a bitmap and that bitmap becomes the drawable, so later changes to
     * the view don't show up.
     */
    public static void setDrawableLeft(TextView textView, View view){
        setDrawableLeft(textView, getViewDrawable(view));
    }
    
    /**
     * Resource id 0 clears that side. The same holds for the top, right and bottom variants.
     */
    public static void setDrawableLeft(TextView textView, @DrawableRes int imageRes){
        setDrawableLeft(textView, imageRes == 0 ? null : textView.getResources().getDrawable(imageRes));
    }

    /**
     * getCompoundDrawables returns left, top, right, bottom; the other three are passed back
     * unchanged and the intrinsic-bounds setter sizes each drawable itself.
     */
    public static void setDrawableLeft(TextView textView, Drawable drawable){
        Drawable[] drawables = textView.getCompoundDrawables();
        textView.setCompoundDrawablesWithIntrinsicBounds(drawable, drawables[1], drawables[2], drawables[3]);
    }

    public static void setDrawableTop(TextView textView, View view){
        setDrawableTop(textView, getViewDrawable(view));
    }

    public static void setDrawableTop(TextView textView, @DrawableRes int imageRes){
        setDrawableTop(textView, imageRes == 0 ? null : textView.getResources().getDrawable(imageRes));
    }

    public static void setDrawableTop(TextView textView, Drawable drawable){
        Drawable[] drawables = textView.getCompoundDrawables();
        textView.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawable, drawables[2], drawables[3]);
    }

    public static void setDrawableRight(TextView textView, View right){
        setDrawableRight(textView, getViewDrawable(right));
    }

    public static void setDrawableRight(TextView textView, @DrawableRes int imageRes){
        setDrawableRight(textView, imageRes == 0 ? null : textView.getResources().getDrawable(imageRes));
    }

    public static void setDrawableRight(TextView textView, Drawable right){
        Drawable[] drawables = textView.getCompoundDrawables();
        textView.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], right, drawables[3]);
    }

    public static void setDrawableBottom(TextView textView, View bottom){
        setDrawableBottom(textView, getViewDrawable(bottom));
    }

    public static void setDrawableBottom(TextView textView, @DrawableRes int imageRes){
        setDrawableBottom(textView, imageRes == 0 ? null : textView.getResources().getDrawable(imageRes));
    }

    public static void setDrawableBottom(TextView textView, Drawable bottom){
        Drawable[] drawables = textView.getCompoundDrawables();
        textView.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], bottom);
    }

    public static Drawable getDrawableLeft(TextView textView){
        return textView.getCompoundDrawables()[0];
    }

    public static Drawable getDrawableTop(TextView textView) {
        return textView.getCompoundDrawables()[1];
    }

    public static Drawable getDrawableRight(TextView textView) {
        return textView.getCompoundDrawables()[2];
    }

    public static Drawable getDrawableBottom(TextView textView){
        return textView.getCompoundDrawables()[3];
    }

    /**
     * Returns null when the view still has zero width or height after fixViewSize.
     */
    public static Drawable getViewDrawable(View v) {
        Bitmap bitmap = getViewBitmap(v);
        return bitmap == null ? null : new BitmapDrawable(v.getResources(), bitmap);
    }

    /**
     * fixViewSize runs first so a detached view gets a size. The ARGB_8888 bitmap matches the
     * view's current size and draw renders the view with its children.
     */
    public static Bitmap getViewBitmap(View v) {
        fixViewSize(v);

        Bitmap bitmap;
        if (Math.min(v.getWidth(), v.getHeight()) == 0) {
            bitmap = null;
        } else {
            bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            v.draw(canvas);
        }
        return bitmap;
    }

    /**
     * VIP users get the rating icon on the right of the nickname; a null user or a non-VIP passes
     * 0, which clears the right drawable.
     */
    public static void showVip(TextView nickTV, Peer user){
        if (nickTV != null) {
            ViewHelper.setDrawableRight(nickTV, user != null && user.isVip() ? R.drawable.ic_rating : 0);
        }
    }

    public static Uri getResourceUri(@AnyRes int resId) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                "://" + App.get().getPackageName() + "/" + resId);
    }

    /**
     * Opens the resource through the content resolver; a URI that can't be opened throws
     * FileNotFoundException to the caller.
     */
    public static InputStream getResourceStream(@AnyRes int resId) throws FileNotFoundException {
        return App.get().getContentResolver().openInputStream(getResourceUri(resId));
    }

    /**
     * getIdentifier returns 0 when no resource with that name and type exists.
     */
    public static int getResId(String name, String defType, String defPackage){
        return App.get().getResources().getIdentifier(name , defType, defPackage);
    }

    public static @AnyRes int getResId(String name, String defType){
        return getResId(name, defType, App.get().getPackageName());
    }

    /**
     * A default LayoutTransition animates children being added, removed or changing visibility in
     * this group.
     */
    public static void enableTransitionAnimation(ViewGroup viewGroup) {
        viewGroup.setLayoutTransition(new LayoutTransition());
    }

    public static void animate(){

    }

    /**
     * Draws number + 1 padded with spaces, so 0 shows " 1 ", as 16 dp black text into a bitmap.
     * Setting gravity on the BitmapDrawable keeps the bitmap at its own size, at the right edge
     * and centred vertically, instead of stretching it over the item.
     */
    public static void setLineNumberBackground(View item, int number) {
        TextView textView = new TextView(App.get());
        textView.setLayoutParams(ViewHelper.getDefaultLayoutParams());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setTextColor(getColor(R.color.black));
        textView.setText(" " + (number + 1) + " ");
        BitmapDrawable d = (BitmapDrawable) ViewHelper.getViewDrawable(textView);
        d.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

        item.setBackground(d);
    }

    /**
     * Renders a white 24 dp label with the launcher icon on its left, scales it to 75% and joins
     * it at the bottom-left of the image through BitmapHelper.
     */
    public static Bitmap addWaterMark(Bitmap bitmap) {
        TextView textView = new TextView(App.get());
        textView.setLayoutParams(ViewHelper.getDefaultLayoutParams());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        textView.setTextColor(getColor(R.color.white_color));
        textView.setText("Quamelor");
        textView.setGravity(Gravity.CENTER);
        ViewHelper.setDrawableLeft(textView, R.drawable.ic_launcher);
        BitmapDrawable d = (BitmapDrawable) ViewHelper.getViewDrawable(textView);

        try {
            Bitmap waterMark = BitmapHelper.scaleBitmap(d.getBitmap(), 0.75f);
            bitmap = BitmapHelper.joinBitmapsLeftBottomLabel(bitmap, waterMark);
        } catch (Exception e) {
            Tracer.e(e);
            CrashlyticsHelper.e(e);
            return bitmap;
        }
        return bitmap;
    }

    /**
     * WRAP_CONTENT both ways lets fixViewSize's measurement decide the size.
     */
    @NonNull
    private static ViewGroup.LayoutParams getDefaultLayoutParams() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * The wrapper only forwards clicks, so a null onClick makes the range clickable but inert.
     * Underlining follows the flag, and EXCLUSIVE_EXCLUSIVE keeps text inserted at either end out
     * of the span.
     */
    public static void setOnClick(SpannableString full, final int start, final int end,
                                  final boolean underlineText, final ClickableSpan onClick) {
        full.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                if (onClick != null) {
                    onClick.onClick(textView);
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(underlineText);
            }
        }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }


    /**
     * The span covers only the first occurrence of text; if the text isn't found, indexOf returns
     * -1 and setSpan throws. The range is drawn in the paint's link colour without underline.
     */
    public static void setOnClick(SpannableString full, final String text, @ColorInt final int color, final ClickableSpan onClick) {
        final int start = full.toString().indexOf(text);
        full.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                if (onClick != null) {
                    onClick.onClick(textView);
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(ds.linkColor);
                ds.setUnderlineText(false);
            }
        }, start, start + text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Colours only the first occurrence; text that isn't present gives start -1 and setSpan
     * throws.
     */
    public static void setColor(SpannableString full, final String text, @ColorInt final int color) {
        final int start = full.toString().indexOf(text);
        full.setSpan(new ForegroundColorSpan(color)
                , start, start + text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public static Spanned getColoredText(String text , @ColorInt int color){
        // The mask drops alpha so %06X prints six hex digits, e.g. 0xFF336699 gives "#336699";
        // htmlEncode makes markup in text show literally.
        String htmlString = String.format("<font color='#%06X'>%s</font>", 0xFFFFFF & color, TextUtils.htmlEncode(text));
        return Html.fromHtml(htmlString);
    }

    /**
     * CommonStorage holds a selected image URI together with the class string of the caller that
     * asked for it. Only the same class gets the URI, and only when it is non-empty.
     */
    public static void checkNewSelectedImage(final Object caller, final Callback<String> callback) {
        final String uriString = CommonStorage.getSelectedImageUri();
        String oldCaller = CommonStorage.getSelectImageCaller();
        String currentCaller = caller.getClass().toString();
        if (!TextUtils.isEmpty(uriString) && TextUtils.equals(oldCaller, currentCaller)) {
            // Deliver the selected image after a short delay
            long someDelay = 200;
            // The callback runs 200 ms later on the main handler and the stored URI is cleared
            // afterwards, so each selection is delivered once; an exception in the callback leaves
            // it stored.
            new MainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    callback.call(uriString);
                    CommonStorage.saveSelectedImageUri(null);
                }
            }, someDelay);
        }
    }

    /**
     * Reads the string resource with its styling spans and wraps it through the factory below.
     */
    public static Spannable getSpannable(@StringRes int resId){
        return getSpannable(getContext().getText(resId));
    }

    /**
     * The default factory copies the text into a new SpannableString, so spans added later don't
     * change the source.
     */
    public static Spannable getSpannable(CharSequence text){
        return Spannable.Factory.getInstance().newSpannable(text);
    }

    /**
     * The cast selects the TextWatcher overload instead of calling this method again.
     */
    public static void setTextChangedListener(TextView textView, SimpleTextWatcher textWatcher) {
        setTextChangedListener(textView, (TextWatcher) textWatcher);
    }

    /**
     * The current watcher is kept in the view's plain tag and removed before the new one is added,
     * so at most one watcher set this way is active. Any other object stored in that tag makes the
     * cast throw.
     */
    public static void setTextChangedListener(TextView textView, TextWatcher textWatcher) {
        Object tag = textView.getTag();
        if (tag != null) {
            textView.removeTextChangedListener((TextWatcher)tag);
        }
        textView.setTag(textWatcher);
        textView.addTextChangedListener(textWatcher);
    }

}
