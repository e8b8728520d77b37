/*
 * Sends screen views and events to the app's default Google Analytics tracker, and skips the hit
 * silently when any given text is null or empty.
 */
package quamelor.managers;

import android.text.TextUtils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import quamelor.App;

public class AppAnalyticsManager {
    public void trackScreen(String name) {
        if (!TextUtils.isEmpty(name)) {
            Tracker t = App.get().getDefaultTracker();
            // Advertising ID collection is switched on for the shared tracker before every hit.
            t.enableAdvertisingIdCollection(true);
            t.setScreenName(name);
            t.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    public void trackEvent(String category, String action) {
        if (!TextUtils.isEmpty(action) && !TextUtils.isEmpty(category)) {
            Tracker t = App.get().getDefaultTracker();
            t.enableAdvertisingIdCollection(true);
            t.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .build());
        }
    }
}
