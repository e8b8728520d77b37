package quamelor.feed;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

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
        android.content.Intent intent;
        do {
            intent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertTrue("the app opens the post", intent != null);
        } while (!DetailPostActivity.class.getName().equals(intent.getComponent().getClassName()));
        // Android hands the new activity a parcelled copy of the intent, not the sender's objects
        android.os.Parcel parcel = android.os.Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        android.content.Intent delivered = android.content.Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return launch(DetailPostActivity.class, delivered);
    }

    /**
     * The activity's window is shown and has the input focus, as the front window on a device
     * (Robolectric leaves it without either; a dropdown shows only in such a window).
     */
    protected static void inFront(android.app.Activity activity) {
        Object root = activity.getWindow().getDecorView().getViewRootImpl();
        ReflectionHelpers.callInstanceMethod(root, "dispatchAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        idle();
        org.robolectric.shadows.ShadowViewRootImpl shadowRoot = org.robolectric.shadow.api.Shadow.extract(root);
        shadowRoot.callWindowFocusChanged(true);
        idle();
    }

    /** Taps the link (a clickable span) of the text view that covers exactly the text. */
    protected static void tapLink(TextView view, String link) {
        android.text.Spanned text = (android.text.Spanned) view.getText();
        for (android.text.style.ClickableSpan span : text.getSpans(0, text.length(), android.text.style.ClickableSpan.class)) {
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

    /** Whether the app has asked to start an activity of the class (the asks are used up). */
    protected static boolean started(Class<?> cls) {
        android.content.Intent intent;
        while ((intent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
                return true;
            }
        }
        return false;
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

    /** The user leaves the app and comes back to it: the activity is stopped and started again. */
    protected static void leaveAndReturn(android.app.Activity activity) {
        android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        instrumentation.callActivityOnRestart(activity);
        instrumentation.callActivityOnStart(activity);
        instrumentation.callActivityOnResume(activity);
        idle();
    }

    /** Another user calls the stand-in himself (e.g. likes a post from his own phone). */
    protected String callAs(Users.User user, String method, String path) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.getBaseUrl() + path
                + (path.contains("?") ? "&" : "?") + "api_key=" + server.users.tokenOf(user)).openConnection();
        c.setRequestMethod(method);
        try (java.util.Scanner in = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return in.hasNext() ? in.next() : "";
        }
    }

    /** The user publishes a video post from his own phone: uploads the file, then creates the post. */
    protected String publishVideoAs(Users.User user, byte[] mp4, String description) throws Exception {
        String boundary = "b0undary";
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.getBaseUrl()
                + "/black/api/posts/upload_video?api_key=" + server.users.tokenOf(user)).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (java.io.OutputStream out = c.getOutputStream()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"video\"; filename=\"video.mp4\"\r\n"
                    + "Content-Type: video/mp4\r\n\r\n").getBytes("UTF-8"));
            out.write(mp4);
            out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        }
        String uploaded;
        try (java.util.Scanner in = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            uploaded = in.next();
        }
        String mediaId = new com.google.gson.JsonParser().parse(uploaded).getAsJsonObject().get("id").getAsString();
        callAs(user, "POST", "/black/api/posts/create?image_id=" + mediaId + "&description="
                + java.net.URLEncoder.encode(description, "UTF-8"));
        return server.mediaUrl(server.media(mediaId));
    }

    /** A tiny MP4 file (ftyp and moov/mvhd boxes) of the given length. */
    protected static byte[] mp4(int seconds) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(16 + 8 + 108);
        b.putInt(16).put("ftypisom".getBytes()).putInt(0x200);
        b.putInt(8 + 108).put("moov".getBytes());
        b.putInt(108).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(seconds * 1000);
        return b.array();
    }

    /** Lets the main looper's clock run on, for delayed taps and animations. */
    protected static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
