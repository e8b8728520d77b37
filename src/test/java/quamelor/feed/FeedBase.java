package quamelor.feed;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;


import androidx.test.platform.app.InstrumentationRegistry;

import quamelor.AppTest;
import quamelor.R;
import quamelor.activities.DetailPostActivity;
import quamelor.activities.MainActivity;
import quamelor.adapters.FeedAdapter;
import quamelor.backend.Users;
import quamelor.fragments.FeedFragment;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Steps the feed tests share: the signed-in start on the feed tab, rows, gestures. */
abstract class FeedBase extends AppTest {

    /** Signs the stand-in user in and starts the app on its feed tab, its first page shown. */
    protected MainActivity openFeed(Users.User user) throws Exception {
        signIn(user);
        start();
        MainActivity main = next(MainActivity.class);
        waitUntil("the feed", () -> currentFragment(main) instanceof FeedFragment
                && feedAdapter(main) != null && !server.requestsTo("/posts/tuples").isEmpty());
        waitUntil("the first page", () -> feedList(main).getChildCount() > 0);
        return main;
    }

    protected static RecyclerView feedList(MainActivity main) {
        return view(currentFragment(main), R.id.list);
    }

    protected static FeedAdapter feedAdapter(MainActivity main) {
        return (FeedAdapter) feedList(main).getAdapter();
    }

    /** Scrolls the feed to the adapter position and returns its row view. */
    protected static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle();
        View row = list.getLayoutManager().findViewByPosition(position);
        if (row == null) {
            fail("no row " + position);
        }
        return row;
    }

    /** Opens the first post of the feed's first row with a tap on its photo. */
    protected DetailPostActivity openFirstPost(MainActivity main) throws Exception {
        RecyclerView posts = row(feedList(main), 1).findViewById(R.id.postsRV);
        click(posts.getChildAt(0).findViewById(R.id.postPhotoIV));
        later(300);
        DetailPostActivity detail = next(DetailPostActivity.class);
        // the post covers the main screen, which the system pauses and stops
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(main);
        idle();
        return detail;
    }

    /**
     * The activity's window is shown and has the input focus, as the front window on a device
     * (Robolectric leaves it without either; a dropdown shows only in such a window).
     */
    protected static void inFront(Activity activity) {
        Object root = activity.getWindow().getDecorView().getViewRootImpl();
        ReflectionHelpers.callInstanceMethod(root, "dispatchAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        idle();
        ((ShadowViewRootImpl) Shadow.extract(root)).callWindowFocusChanged(true);
        idle();
    }

    /** Keys typed one by one at the cursor, as a keyboard types them. */
    protected static void typeKeys(EditText field, String keys) {
        field.requestFocus();
        for (char c : keys.toCharArray()) {
            field.getText().insert(field.getSelectionStart(), String.valueOf(c));
        }
        idle();
    }

    /** Taps the row of a list (on the screen, in a dialog or a dropdown) showing the text. */
    protected static void tapRow(View root, String text) {
        View row = textView(root, text);
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    /** The texts of a list scrolled to its end. */
    protected static String bottomTexts(ListView list) {
        list.setSelection(list.getCount() - 1);
        idle();
        return texts(list);
    }

    /** A finger dragging across the view by dx, dy (a swipe, without a fling). */
    protected static void drag(View view, int dx, int dy) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10f, y + dy * i / 10f, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        idle();
    }

    /** The back key on a post opened from the main screen: the post closes, the main screen returns. */
    protected static void back(Activity activity, MainActivity main) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnRestart(main);
        instrumentation.callActivityOnStart(main);
        instrumentation.callActivityOnResume(main);
        instrumentation.callActivityOnStop(activity);
        idle();
    }

    /** The user leaves the app and comes back to it: the activity is stopped and started again. */
    protected static void leaveAndReturn(Activity activity) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        instrumentation.callActivityOnRestart(activity);
        instrumentation.callActivityOnStart(activity);
        instrumentation.callActivityOnResume(activity);
        idle();
    }
}
