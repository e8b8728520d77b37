package quamelor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;
import quamelor.activities.MainActivity;
import quamelor.backend.BackendServer;
import quamelor.backend.Posts;
import quamelor.backend.Users;
import quamelor.fragments.BandListFragment;
import quamelor.fragments.BandProfileFragment;
import quamelor.fragments.NotificationsViewPagerFragment;
import quamelor.fragments.PreferencesFragment;
import quamelor.fragments.ProfileFragment;
import quamelor.managers.SharedPreferencesManager;
import quamelor.models.apimodels.SignedServerUser;
import quamelor.services.ChatService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: a fresh backend stand-in per test, the app pointed at it through the
 * quamelor.backend setting, activities started as the app starts them and torn down after, and
 * no subscriber left on the app's event bus.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected BackendServer server;
    /** The ChatService the app started, once runChatService has created it. */
    protected ChatService chatService;
    private int chatServiceStarts;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        rearmEventBus();
        server = new BackendServer();
        server.verbose = false;
        System.setProperty("quamelor.backend", server.start(0));
    }

    @After
    public void tearDown() throws Exception {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            try {
                controllers.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished or destroyed by the app itself
            }
        }
        // subscribers the test left registered (services, dialogs) leave the app's one bus
        Field subscribers = EventBus.class.getDeclaredField("typesBySubscriber");
        subscribers.setAccessible(true);
        for (Object subscriber : new ArrayList<>(((Map<?, ?>) subscribers.get(EventBus.getDefault())).keySet())) {
            EventBus.getDefault().unregister(subscriber);
        }
        server.stop();
    }

    /**
     * Robolectric drops the main looper's queue between tests; a main-thread event the bus had
     * queued then never runs and its poster stays busy, delivering no main-thread event again.
     * The poster is emptied and rearmed before each test.
     */
    private static void rearmEventBus() throws Exception {
        Field posterField = EventBus.class.getDeclaredField("mainThreadPoster");
        posterField.setAccessible(true);
        Object poster = posterField.get(EventBus.getDefault());
        Field queueField = poster.getClass().getDeclaredField("queue");
        queueField.setAccessible(true);
        Object queue = queueField.get(poster);
        synchronized (poster) {
            for (String name : new String[]{"head", "tail"}) {
                Field end = queue.getClass().getDeclaredField(name);
                end.setAccessible(true);
                end.set(queue, null);
            }
            Field active = poster.getClass().getDeclaredField("handlerActive");
            active.setAccessible(true);
            active.setBoolean(poster, false);
        }
    }

    /** A new stand-in user of the nick, with a phone made from it and the password secret1. */
    protected Users.User user(String nick) {
        return server.users.add(nick, "+7999" + String.format("%07d", Math.abs(nick.hashCode()) % 10000000), "secret1");
    }

    /** Saves the session of a stand-in user as the app does after a login. */
    protected SignedServerUser signIn(Users.User user) {
        SignedServerUser signed = new SignedServerUser();
        signed.setId(user.id);
        signed.setNick(user.nick);
        signed.setPhone(user.phone);
        signed.setApiToken(server.users.issueToken(user));
        SharedPreferencesManager.setCurrentUser(App.get(), signed);
        App.get().setUserApiKey(signed.getApiToken());
        App.get().setCurrentUser(signed);
        return signed;
    }

    protected <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        controllers.add(controller);
        controller.setup();
        idle();
        return controller.get();
    }

    /** The activity is paused and resumed, as when a screen opened over it closes. */
    protected void pauseAndResume(Activity activity) {
        for (ActivityController<?> controller : controllers) {
            if (controller.get() == activity) {
                controller.pause().resume();
            }
        }
        idle();
    }

    /** The app's start: the launcher activity. */
    protected Activity start() {
        return launch(quamelor.activities.LoginActivity.class, null);
    }

    /**
     * Starts the activity of the given class the app asked for next (earlier asks are used up),
     * with a parcelled copy of the intent, as Android hands it over, not the sender's objects.
     */
    protected <T extends Activity> T next(Class<T> cls) {
        Intent intent = nextIntent(cls);
        if (intent == null) {
            fail("the app started no " + cls.getSimpleName());
        }
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return launch(cls, copy);
    }

    /** The app's next request to start an activity of the class, or null (earlier ones are used up). */
    protected static Intent nextIntent(Class<?> cls) {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && (intent.getComponent() == null
                || !intent.getComponent().getClassName().equals(cls.getName())));
        return intent;
    }

    /** Signs in a new stand-in user and starts the app: the main screen on its feed tab. */
    protected MainActivity startSignedIn(String nick) throws Exception {
        signIn(user(nick));
        start();
        MainActivity main = next(MainActivity.class);
        waitUntil("the main screen", () -> currentFragment(main) != null);
        return main;
    }

    /** PROFILE tab: the own profile. */
    protected static ProfileFragment openOwnProfile(MainActivity main) throws Exception {
        click(view(main, R.id.profileTabBtn));
        waitUntil("the own profile", () -> currentFragment(main) instanceof ProfileFragment
                && currentFragment(main).getView() != null);
        ProfileFragment profile = (ProfileFragment) currentFragment(main);
        waitUntilRefreshed(profile);
        return profile;
    }

    /**
     * Waits for a profile's own first refresh, which replaces the peer it was opened with; it
     * fills or hides the placeholder under the header.
     */
    protected static void waitUntilRefreshed(ProfileFragment profile) throws Exception {
        waitUntil("the profile's refresh", () -> {
            ViewGroup placeholder = view(profile, R.id.placeholderContainer);
            return placeholder.getVisibility() == View.GONE || placeholder.getChildCount() > 0;
        });
    }

    /** PROFILE tab, then the own profile's settings button. */
    protected static PreferencesFragment openPreferences(MainActivity main) throws Exception {
        ProfileFragment profile = openOwnProfile(main);
        waitUntil("the settings button", () -> profile.getView().findViewById(R.id.settingsButton) != null);
        click(view(profile, R.id.settingsButton));
        waitUntil("the settings", () -> currentFragment(main) instanceof PreferencesFragment);
        return (PreferencesFragment) currentFragment(main);
    }

    /** PROFILE tab, then the own profile's notifications button. */
    protected static NotificationsViewPagerFragment openNotifications(MainActivity main) throws Exception {
        click(view(openOwnProfile(main), R.id.profileChatIV));
        waitUntil("the notifications", () -> currentFragment(main) instanceof NotificationsViewPagerFragment);
        return (NotificationsViewPagerFragment) currentFragment(main);
    }

    /** PROFILE tab, then its bands counter: the own bands list. */
    protected static BandListFragment openMyBands(MainActivity main) throws Exception {
        click(view(openOwnProfile(main), R.id.profileRoomsLL));
        waitUntil("the bands list", () -> currentFragment(main) instanceof BandListFragment);
        return (BandListFragment) currentFragment(main);
    }

    /** From the own bands list, the band's page. */
    protected static BandProfileFragment openBand(MainActivity main, String nick) throws Exception {
        BandListFragment list = openMyBands(main);
        click(in(row(view(list, R.id.list), "@" + nick), R.id.itemLikedLL));
        waitUntil("the band's page", () -> currentFragment(main) instanceof BandProfileFragment);
        BandProfileFragment band = (BandProfileFragment) currentFragment(main);
        waitUntil("the band's header", () -> texts(band.getView()).contains("@" + nick));
        return band;
    }

    /**
     * Hands the service starts the app asked for to one ChatService, created at the first, as
     * Android does (starts of other services are left out); returns the intents handed over.
     */
    protected List<Intent> runChatService() {
        List<Intent> handed = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() == null || !ChatService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            if (chatService == null) {
                chatService = Robolectric.buildService(ChatService.class, intent).create().startCommand(0, ++chatServiceStarts).get();
            } else {
                chatService.onStartCommand(intent, 0, ++chatServiceStarts);
            }
            handed.add(intent);
        }
        idle();
        return handed;
    }

    /** A call to the stand-in as another user's app makes it (a like, a comment ...); returns the answer. */
    protected String callAs(Users.User user, String method, String path) throws Exception {
        return callAs(user, method, path, null, null);
    }

    /** A call as another user's app makes it, with a body of the given content type; checks it succeeds. */
    protected String callAs(Users.User user, String method, String path, String type, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + path
                + (path.contains("?") ? "&" : "?") + "api_key=" + server.users.tokenOf(user)).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            c.getOutputStream().write(body);
        }
        assertEquals(path, 200, c.getResponseCode());
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return in.hasNext() ? in.next() : "";
        }
    }

    /** A POST to the stand-in as another user's app makes it (a like, comment, invitation ...), with the named values. */
    protected void act(Users.User user, String path, String... params) throws Exception {
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            query.append(i == 0 ? '?' : '&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        callAs(user, "POST", path + query);
    }

    /** Points the app at a port nothing listens on: its requests fail as without a network. */
    protected static void backendUnreachable() {
        System.setProperty("quamelor.backend", "http://127.0.0.1:1");
    }

    /** Points the app at the stand-in again. */
    protected void backendReachable() {
        System.setProperty("quamelor.backend", server.getBaseUrl());
    }

    /** Waits for a condition on the stand-in's state, read under its lock as the app acts. */
    protected void waitForServer(String what, Callable<Boolean> condition) throws Exception {
        waitUntil(what, () -> {
            synchronized (server) {
                return condition.call();
            }
        });
    }

    /** The view of the id below the parent (the parent included); fails when there is none. */
    protected static <V extends View> V in(View parent, int id) {
        V v = parent.findViewById(id);
        assertNotNull(v);
        return v;
    }

    protected static <V extends View> V view(Activity activity, int id) {
        V view = activity.findViewById(id);
        if (view == null) {
            fail("no view " + activity.getResources().getResourceEntryName(id) + " on the screen");
        }
        return view;
    }

    protected static <V extends View> V view(Fragment fragment, int id) {
        V view = fragment.getView().findViewById(id);
        if (view == null) {
            fail("no view " + fragment.getResources().getResourceEntryName(id) + " in " + fragment);
        }
        return view;
    }

    protected static void click(View view) {
        view.performClick();
        idle();
    }

    protected static void type(TextView field, String text) {
        field.setText(text);
        idle();
    }

    protected static String latestToast() {
        idle();
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    protected static android.app.Dialog latestDialog() {
        idle();
        return org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    /** Lets the main looper's clock run on, for delayed taps, animations and short delays. */
    protected static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected static void idle() {
        ShadowLooper.idleMainLooper();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until ServerHelper's requests are all answered, and runs the callbacks they posted. */
    protected static void waitForServerHelper() throws Exception {
        java.util.concurrent.ThreadPoolExecutor pool = ReflectionHelpers.getStaticField(
                quamelor.utils.helpers.ServerHelper.class, "msSimpleThreadPool");
        waitUntil("the app's requests", () -> pool.getCompletedTaskCount() == pool.getTaskCount());
        idle();
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.nanoTime() + 20_000_000_000L;
        while (System.nanoTime() < end) {
            idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    protected static Fragment currentFragment(FragmentActivity activity) {
        return ((quamelor.activities.BaseActivity) activity).getCurrentFragment();
    }

    /** Taps the item with the text in the list of the dialog shown last (e.g. a ContextDialog). */
    protected static void tapItem(String text) {
        ListView list = dialogList();
        for (int i = 0; i < list.getCount(); i++) {
            if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
                idle();
                return;
            }
        }
        fail("no item " + text + " in the dialog");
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

    /** The list of the dialog shown last. */
    protected static ListView dialogList() {
        return findView(latestDialog().getWindow().getDecorView(), ListView.class);
    }

    /** Taps the dialog's button showing the text; the styled dialogs' buttons have no ids. */
    protected static void clickButton(Dialog dialog, String text) {
        click(textView(dialog.getWindow().getDecorView(), text));
    }

    protected static void clickButton(Dialog dialog, int textId) {
        clickButton(dialog, dialog.getContext().getString(textId));
    }

    /**
     * A finger pulling the list down from its top past the refresh distance and letting go, on
     * the SwipeRefreshLayout that is the view or holds it; then the refresh the pull starts.
     */
    protected static void pullToRefresh(View view) {
        while (!(view instanceof SwipeRefreshLayout)) {
            view = (View) view.getParent();
        }
        SwipeRefreshLayout layout = (SwipeRefreshLayout) view;
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        float step = layout.getResources().getDisplayMetrics().density * 40;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, 10 + i * step, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, 10 + 10 * step, 0));
        assertTrue("the pull starts the spinner", layout.isRefreshing());
        refresh(layout);
    }

    /**
     * Calls the refresh listener the app set on the layout, as the end of a pull's spinner
     * animation does: Robolectric draws no frames, so that animation never ends by itself.
     */
    protected static void refresh(SwipeRefreshLayout layout) {
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
        idle();
    }

    /** Answers the photo chooser the app opened last with a picture from the gallery, as Android does. */
    protected static void pickPicture(Activity activity) throws IOException {
        File picture = new File(activity.getCacheDir(), "gallery.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(Posts.samplePicture());
        }
        pickPicture(activity, picture);
    }

    /**
     * Answers the photo chooser the app opened last with the picture file: the activity is paused
     * under the chooser, gets the result and is resumed. Returns the chooser's intent.
     */
    protected static Intent pickPicture(Activity activity, File picture) {
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        idle();
        return chooser;
    }

    /** The visible TextView below the view showing exactly the text; fails when there is none. */
    protected static TextView textView(View root, String text) {
        TextView found = findText(root, text);
        if (found == null) {
            fail("no \"" + text + "\" on the screen");
        }
        return found;
    }

    /** The visible TextView below the view showing exactly the text, or null. */
    protected static TextView findText(View root, String text) {
        return findText(root, text, false);
    }

    /** The visible TextView below the view whose text contains the part, or null. */
    protected static TextView findTextContaining(View root, String part) {
        return findText(root, part, true);
    }

    private static TextView findText(View view, String text, boolean part) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView) {
            String shown = ((TextView) view).getText().toString();
            if (part ? shown.contains(text) : shown.equals(text)) {
                return (TextView) view;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text, part);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first view of the class below the root (the root included); fails when there is none. */
    protected static <V extends View> V findView(View root, Class<V> cls) {
        V found = findViewOrNull(root, cls);
        if (found == null) {
            fail("no " + cls.getSimpleName() + " below " + root);
        }
        return found;
    }

    private static <V extends View> V findViewOrNull(View view, Class<V> cls) {
        if (cls.isInstance(view)) {
            return cls.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = findViewOrNull(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The row of the list that has a visible TextView showing exactly the text (waits for it to load). */
    protected static View row(RecyclerView list, String text) throws Exception {
        View[] found = new View[1];
        waitUntil("a row with " + text, () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (findText(list.getChildAt(i), text) != null) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Every visible TextView's text below the view, one per line, to check what a screen shows. */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
