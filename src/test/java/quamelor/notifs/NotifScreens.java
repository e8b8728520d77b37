package quamelor.notifs;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import quamelor.AppTest;
import quamelor.Constants;
import quamelor.R;
import quamelor.activities.MainActivity;
import quamelor.backend.Users;
import quamelor.fragments.NotificationsFragment;
import quamelor.fragments.NotificationsViewPagerFragment;
import quamelor.gcm.AppGcmListenerService;
import quamelor.gcm.HandleNotificationIntentService;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Steps the notification tests share: the notifications screen, pushes and their taps. */
abstract class NotifScreens extends AppTest {

    /** Selects a top tab (0 friends, 1 you) and returns its list. */
    protected static ListView tab(android.app.Activity activity, NotificationsViewPagerFragment pager, int index) throws Exception {
        TabLayout tabs = view(activity, R.id.tabs);
        waitUntil("the tabs", () -> tabs.getTabCount() == 2);
        settle();
        tabs.getTabAt(index).select();
        idle();
        android.support.v4.view.ViewPager viewPager = view(pager, R.id.pager);
        NotificationsFragment page = (NotificationsFragment) ((android.support.v4.app.FragmentPagerAdapter) viewPager.getAdapter()).getItem(index);
        waitUntil("the tab's list", () -> page.getView() != null);
        return view(page, R.id.listView);
    }

    /** Lets the screen's short delays pass (the pager turns to its first page 250 ms after showing). */
    protected static void settle() {
        later(300);
    }

    /** The row of the list that shows the text (waits for it to load, scrolls down to it as a user does). */
    protected static View row(ListView list, String text) throws Exception {
        View[] found = new View[1];
        waitUntil("a row with " + text, () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).contains(text)) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            int last = list.getLastVisiblePosition();
            list.setSelection(last < list.getCount() - 1 ? list.getFirstVisiblePosition() + 1 : 0);
            return false;
        });
        return found[0];
    }

    /** A GCM payload with the keys the app reads. */
    protected static Bundle payload(String type, Users.User actor, Users.User to, String data) {
        Bundle push = new Bundle();
        push.putString(Constants.PushNotifications.NOTIFICATION_MESSAGE_KEY, actor.nick + " " + type);
        push.putString(Constants.PushNotifications.NOTIFICATION_ACTING_USER_NICK, actor.nick);
        push.putString(Constants.PushNotifications.NOTIFICATION_TYPE_KEY, type);
        push.putString(Constants.PushNotifications.NOTIFICATION_TO_USER_ID, to.id);
        push.putString(Constants.PushNotifications.NOTIFICATION_USER_ID, actor.id);
        push.putString(Constants.PushNotifications.NOTIFICATION_DATA_KEY, data);
        return push;
    }

    /** The push arrives as the GCM host delivers it; returns the notifications the app shows. */
    protected static List<Notification> receive(Bundle push) throws Exception {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(push).putExtra("from", "sender");
        AppGcmListenerService service = Robolectric.buildService(AppGcmListenerService.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        waitUntil("the push handled", () -> shadowOf(service).isStoppedBySelf());
        return shadowOf(notificationManager()).getAllNotifications();
    }

    protected static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Taps the notification: its service runs and asks for the main screen; returns that intent. */
    protected static Intent tap(Notification notification) throws Exception {
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(HandleNotificationIntentService.class.getName(), intent.getComponent().getClassName());
        HandleNotificationIntentService service = Robolectric.buildService(HandleNotificationIntentService.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        Intent[] main = new Intent[1];
        waitUntil("the main screen asked for", () -> (main[0] = nextIntent(MainActivity.class)) != null);
        return main[0];
    }

    /** Hands the intent to the running main screen (singleTop): paused, new intent, resumed. */
    protected static void deliver(MainActivity main, Intent intent) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, intent);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        idle();
    }
}
