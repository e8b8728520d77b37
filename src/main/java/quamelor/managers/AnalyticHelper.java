/*
 * Sends Google Analytics hits through the application's default tracker: a screen view for a
 * non-empty screen name, or an event for a non-empty action. Both paths enable advertising-id
 * collection on the shared tracker before sending.
 */
package quamelor.managers;

import android.text.TextUtils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import quamelor.App;

public class AnalyticHelper {
    public static void trackScreen(String screenName) {
        if (TextUtils.isEmpty(screenName))
            return;

        // Get tracker.
        Tracker t = App.get().getDefaultTracker();
        t.enableAdvertisingIdCollection(true);
        // Set screen name.
        t.setScreenName(screenName);
        // Send page view.
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public static void trackEvent(String action) {
        // Every public event goes to this single fixed category, so only the action varies between
        // events.
        trackEvent("Важные события", action);
    }

    private static void trackEvent(String category, String action) {
        if(TextUtils.isEmpty(action) || TextUtils.isEmpty(category))
            return;

        // Get tracker.
        Tracker t = App.get().getDefaultTracker();
        t.enableAdvertisingIdCollection(true);
        t.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());
    }
}
