package quamelor.utils.helpers;

import android.os.Build;

/**
 * Checks of the running Android API level.
 */
public class OsVersionHelper {

    /**
     * True when the device runs API level sdkInt or newer.
     */
    public static boolean have(int sdkInt) {
        return Build.VERSION.SDK_INT >= sdkInt;
    }
}
