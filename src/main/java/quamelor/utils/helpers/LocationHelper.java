package quamelor.utils.helpers;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Picks the best last known location over all location providers.
 */
public class LocationHelper {

    /**
     * A fix this much newer than another wins regardless of accuracy.
     */
    private static final long SIGNIFICANT_AGE_MS = 2 * 60 * 1000;

    /**
     * Asks every provider for its last known fix and returns the best (see isBetterLocation), or
     * null when no provider has one. Providers that throw, e.g. without the location permission,
     * are skipped.
     */
    public static Location getBestLocation(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return null;
        }

        Location best = null;
        for (String provider : lm.getAllProviders()) {
            try {
                Location location = lm.getLastKnownLocation(provider);
                if (location != null && isBetterLocation(location, best)) {
                    best = location;
                }
            } catch (Exception e) {
                Tracer.w("provider " + provider, e);
            }
        }
        return best;
    }

    /**
     * A fix more than two minutes newer wins, one more than two minutes older loses. Between
     * them, the more accurate fix wins; at equal accuracy the newer one does. Anything beats null.
     */
    private static boolean isBetterLocation(Location location, Location current) {
        if (current == null) {
            return true;
        }

        long timeDelta = location.getTime() - current.getTime();
        if (timeDelta > SIGNIFICANT_AGE_MS) {
            return true;
        } else if (timeDelta < -SIGNIFICANT_AGE_MS) {
            return false;
        }

        // A fix without accuracy is treated as the least accurate.
        float accuracy = location.hasAccuracy() ? location.getAccuracy() : Float.MAX_VALUE;
        float currentAccuracy = current.hasAccuracy() ? current.getAccuracy() : Float.MAX_VALUE;
        if (accuracy != currentAccuracy) {
            return accuracy < currentAccuracy;
        }
        return timeDelta > 0;
    }
}
