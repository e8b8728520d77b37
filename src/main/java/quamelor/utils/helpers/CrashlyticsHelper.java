/*
 * Wraps Crashlytics so that setup and logging happen only outside debug builds, while exception
 * reports depend on whether Fabric was initialized.
 */
package quamelor.utils.helpers;

import android.app.Application;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import quamelor.App;

public class CrashlyticsHelper {

  public static void init(Application application) {
    if (!App.isDebug()) {
      Fabric.with(application, new Crashlytics());
    }
  }

  public static void log(String msg) {
    if (!App.isDebug()) {
      Crashlytics.log(msg);
    }
  }

  public static void e(Throwable e) {
    // This checks whether Fabric is initialized rather than the debug flag, so reports depend on
    // init having run.
    if (Fabric.isInitialized()) {
      Crashlytics.logException(e);
    }
  }
}
