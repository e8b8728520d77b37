/*
 * Each resetAndPost first clears everything queued on its Handler, so the newest delayed runnable
 * replaces earlier ones.
 */
package quamelor.utils.helpers;

import android.os.Handler;

public class SingleTaskHelper {

    Handler mHandler = new Handler();

    public boolean resetAndPost(final Runnable command, final long delayMillis) {
        reset();
        return mHandler.postDelayed(command, delayMillis);
    }

    public void reset() {
        mHandler.removeCallbacksAndMessages(null);
    }
}
