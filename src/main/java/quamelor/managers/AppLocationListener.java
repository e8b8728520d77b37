/*
 * Subscribes to GPS and network location updates and stores every fix as the App's last location;
 * it can also read the last known fix on demand. listen resolves the LocationManager once, checks
 * which providers are enabled and registers one listener per enabled provider, while cancel
 * unregisters both listeners. getSavedLastLocation does not depend on listening and prefers the
 * GPS fix over the network one.
 */
package quamelor.managers;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import quamelor.App;
import quamelor.utils.helpers.Log;

@SuppressWarnings("ConstantConditions")
public class AppLocationListener {

	private Activity context;

	private boolean gps_enabled = false;
	private boolean network_enabled = false;
	/**
	 * Updates arrive at most once every 60000 ms (one minute), and only after moving at least
	 * MIN_DISTANCE metres (100).
	 */
	private static final long MIN_TIME = 60000;
	private static final float MIN_DISTANCE = 100;
	private LocationManager lm;

	public boolean listen(Activity context) {
		this.context = context;

		if (lm == null){
			lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		}

		// If a provider check throws, its flag keeps the value from the previous call, which is
		// false on the first call.
		try{
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex){
		}

		try{
			network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex){
		}

		boolean isListening = false;

		if(!gps_enabled && !network_enabled){
			isListening = false;
		} else {
			// If GPS registration throws, the method returns false before the network provider is
			// tried, even when network is enabled.
			if (gps_enabled){
				try{
					lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
							MIN_TIME,
							MIN_DISTANCE,
							locationListenerGps);
				}catch(Exception ex){
					Log.e("quamelorError","AppLocationListener gps listen " + ex);
					return false;
				}
			}

			if (network_enabled){
				try{
					lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
							MIN_TIME,
							MIN_DISTANCE,
							locationListenerNetwork);
				}catch(Exception ex){
					Log.e("quamelorError","AppLocationListener network listen " + ex);
					return false;
				}
			}

			// Reached only when at least one provider is enabled and every attempted registration
			// succeeded.
			isListening = true;
		}

		return isListening;
	}

	public void cancel(){
		// Before the first listen, lm is null and nothing happens; both listeners are removed no
		// matter which ones were registered.
		if (lm != null){
			lm.removeUpdates(locationListenerNetwork);
			lm.removeUpdates(locationListenerGps);
		}
	}

	private LocationListener locationListenerGps = new LocationListener()

    {
        public void onLocationChanged(Location location) {
			App.get().setLastLocation(location);
        }

        public void onProviderDisabled(String provider) {}

        public void onProviderEnabled(String provider) {}

        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    private LocationListener locationListenerNetwork = new LocationListener()

    {
        public void onLocationChanged(Location location) {
			App.get().setLastLocation(location);
        }

        public void onProviderDisabled(String provider) {}

        public void onProviderEnabled(String provider) {}

        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

	public static Location getSavedLastLocation(Context context){
		Location location = null;

		LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

		try {
			// A null result here, meaning no GPS fix, falls back to the network provider.
			location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}catch (Exception ex) {
			Log.e("quamelorError", "AppLocationListener GPS_PROVIDER getLastKnownLocation " + ex);
		}

		if (location == null) {
			try {
				// Reached when the GPS query threw an exception or returned no fix.
				location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}catch (Exception e) {
				Log.e("quamelorError", "AppLocationListener NETWORK_PROVIDER getLastKnownLocation " + e);
			}
		}

		// Null when neither provider has a fix or both queries threw.
		return location;
	}
}
