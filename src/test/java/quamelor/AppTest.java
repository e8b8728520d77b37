package quamelor;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;
import quamelor.backend.BackendServer;
import quamelor.managers.SharedPreferencesManager;
import quamelor.models.apimodels.SignedServerUser;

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

    /** Saves the session of a stand-in user as the app does after a login. */
    protected SignedServerUser signIn(quamelor.backend.Users.User user) {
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

    /** The app's start: the launcher activity. */
    protected Activity start() {
        return launch(quamelor.activities.LoginActivity.class, null);
    }

    /** Starts the activity the app asked for last, and checks that it is of the given class. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T next(Class<T> cls) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (intent != null && (intent.getComponent() == null
                || !intent.getComponent().getClassName().equals(cls.getName()))) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (intent == null) {
            fail("the app started no " + cls.getSimpleName());
        }
        return launch(cls, intent);
    }

    /** Signs in a new stand-in user and starts the app: the main screen on its feed tab. */
    protected quamelor.activities.MainActivity startSignedIn(String nick) throws Exception {
        signIn(server.users.add(nick, "+7999" + String.format("%07d", Math.abs(nick.hashCode()) % 10000000), "secret1"));
        start();
        quamelor.activities.MainActivity main = next(quamelor.activities.MainActivity.class);
        waitUntil("the main screen", () -> currentFragment(main) != null);
        return main;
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

    protected static void idle() {
        ShadowLooper.idleMainLooper();
        shadowOf(Looper.getMainLooper()).idle();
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
