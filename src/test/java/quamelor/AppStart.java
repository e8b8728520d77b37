package quamelor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import quamelor.activities.MainActivity;

/**
 * The start command (README): runs the app from its launcher activity against the backend
 * stand-in, prints which activity and fragments show and saves a screenshot to
 * target/screenshots/start.png. With -Dstart.user=NICK a stand-in user of that nick is signed in
 * first, so the start opens the main screen. Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {

    @Test
    public void startApp() throws Exception {
        String nick = System.getProperty("start.user");
        if (nick != null && !nick.isEmpty()) {
            signIn(server.users.add(nick, "+79990000000", "password"));
        }
        Activity activity = start();
        if (activity.isFinishing()) {
            activity = next(MainActivity.class);
        }
        Thread.sleep(2000);
        idle();
        System.out.println("Activity: " + activity.getClass().getName());
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (fragment != null && fragment.isVisible()) {
                System.out.println("Fragment: " + fragment.getClass().getName());
            }
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/start.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
