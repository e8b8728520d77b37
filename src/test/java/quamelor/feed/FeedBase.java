package quamelor.feed;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;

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
import static org.robolectric.Shadows.shadowOf;

/**
 * Steps the feed tests share: the signed-in start on the feed tab, rows, gestures. The screen is a
 * phone's (as the start command's); Robolectric's default one leaves a feed row no room for its photo.
 */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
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

    /** Waits for a condition on the stand-in's state, read under its lock as the app acts. */
    protected void waitForServer(String what, Callable<Boolean> condition) throws Exception {
        waitUntil(what, () -> {
            synchronized (server) {
                return condition.call();
            }
        });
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
        Intent intent = nextIntent(DetailPostActivity.class);
        assertTrue("the app opens the post", intent != null);
        // Android hands the new activity a parcelled copy of the intent, not the sender's objects
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        DetailPostActivity detail = launch(DetailPostActivity.class, Intent.CREATOR.createFromParcel(parcel));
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

    /** Taps the link (a clickable span) of the text view that covers exactly the text. */
    protected static void tapLink(TextView view, String link) {
        Spanned text = (Spanned) view.getText();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            if (link.equals(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString())) {
                span.onClick(view);
                idle();
                return;
            }
        }
        fail("no link " + link + " in " + text);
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

    /** The app's next request to start an activity of the class, or null (earlier ones are used up). */
    protected static Intent nextIntent(Class<?> cls) {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && (intent.getComponent() == null || !intent.getComponent().getClassName().equals(cls.getName())));
        return intent;
    }

    /** The texts of a list scrolled to its end. */
    protected static String bottomTexts(ListView list) {
        list.setSelection(list.getCount() - 1);
        idle();
        return texts(list);
    }

    /** The visible TextView below the view showing exactly the text. */
    protected static TextView textView(View root, String text) {
        TextView found = find(root, text);
        if (found == null) {
            fail("no \"" + text + "\" on the screen");
        }
        return found;
    }

    private static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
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

    /** A finger pulling the list down from its top: pull to refresh. */
    protected static void pullToRefresh(SwipeRefreshLayout layout) {
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        for (int y = 25; y <= 605; y += 20) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, 605, 0));
        assertTrue("the pull starts the spinner", layout.isRefreshing());
        // Robolectric's legacy graphics draw no frames, so the spinner's view animation never ends
        // by itself; its end is what hands the pull on to the app's listener
        Animation.AnimationListener spinnerEnd = ReflectionHelpers.getField(layout, "mRefreshListener");
        spinnerEnd.onAnimationEnd(null);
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

    /** Another user calls the stand-in himself (e.g. likes a post from his own phone). */
    protected String callAs(Users.User user, String method, String path) throws Exception {
        return callAs(user, method, path, null, null);
    }

    protected String callAs(Users.User user, String method, String path, String type, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + path
                + (path.contains("?") ? "&" : "?") + "api_key=" + server.users.tokenOf(user)).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            c.getOutputStream().write(body);
        }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return in.hasNext() ? in.next() : "";
        }
    }

    /** Lets the main looper's clock run on, for delayed taps and animations. */
    protected static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
