package quamelor.bands;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import quamelor.AppTest;
import quamelor.R;
import quamelor.activities.MainActivity;
import quamelor.backend.Posts;
import quamelor.backend.Users;
import quamelor.fragments.BandListFragment;
import quamelor.fragments.BandProfileFragment;
import quamelor.fragments.ProfileFragment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Steps the band tests share: the way to the own bands list and a band's page, rows, pickers. */
abstract class BandScreens extends AppTest {

    /** PROFILE tab, then its bands counter: the own bands list. */
    protected BandListFragment openMyBands(MainActivity main) throws Exception {
        click(view(main, R.id.profileTabBtn));
        waitUntil("the own profile", () -> currentFragment(main) instanceof ProfileFragment);
        click(view(main, R.id.profileRoomsLL));
        waitUntil("the bands list", () -> currentFragment(main) instanceof BandListFragment);
        return (BandListFragment) currentFragment(main);
    }

    /** From the own bands list, the band's page. */
    protected BandProfileFragment openBand(MainActivity main, String nick) throws Exception {
        BandListFragment list = openMyBands(main);
        click(in(row(view(list, R.id.list), "@" + nick), R.id.itemLikedLL));
        waitUntil("the band's page", () -> currentFragment(main) instanceof BandProfileFragment);
        BandProfileFragment band = (BandProfileFragment) currentFragment(main);
        waitUntil("the band's header", () -> texts(band.getView()).contains("@" + nick));
        return band;
    }

    /** The row of a list that shows the text (waits for it to load). */
    protected static View row(RecyclerView list, String text) throws Exception {
        View[] found = new View[1];
        waitUntil("a row with " + text, () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                if (("\n" + texts(child)).contains("\n" + text + "\n")) {
                    found[0] = child;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    protected static <V extends View> V in(View parent, int id) {
        V v = parent.findViewById(id);
        assertNotNull(v);
        return v;
    }

    protected static View dialogView(Dialog dialog, int id) {
        assertNotNull("no dialog", dialog);
        return in(dialog.getWindow().getDecorView(), id);
    }

    /** Taps an item of the list dialog on the screen (ContextDialog). */
    protected static void choose(String item) {
        ListView list = find(latestDialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getCount(); i++) {
            if (item.equals(String.valueOf(list.getItemAtPosition(i)))) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        fail("no item " + item);
    }

    private static <T> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) {
            return cls.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), cls);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** Answers the photo chooser the app opened with a picture from the gallery, as Android does. */
    protected static void pickPicture(Activity activity) throws Exception {
        File picture = new File(activity.getCacheDir(), "gallery.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(Posts.samplePicture());
        }
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        idle();
    }

    /** A call to the stand-in as another user's app would make it. */
    protected String call(Users.User user, String path) throws Exception {
        String token;
        synchronized (server) {
            token = server.users.issueToken(user);
        }
        URL url = new URL(System.getProperty("quamelor.backend") + path + (path.contains("?") ? "&" : "?") + "api_key=" + token);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod("POST");
        return c.getResponseCode() + "";
    }
}
