/*
 * Runs every registered callback about once per second on a Timer thread started when the class is
 * first loaded. Each tick reads the current callbacks from callbackList and runs them in turn. An
 * exception from one callback is logged and does not stop the others.
 */
package quamelor.utils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import quamelor.utils.helpers.Tracer;

public class TickTimer {

    private static Timer timer;
    private static AtomicSoftArrayList<Runnable> callbackList;
    private static TimerTask timerTask;

    static {
        timer = new Timer(false);
        callbackList = new AtomicSoftArrayList<>();

        timerTask = new TimerTask() {
            @Override
            public void run() {
                for (Runnable callback : getCallbacks()) {
                    try {
                        callback.run();
                    } catch (Exception e) {
                        Tracer.e(e);
                    }
                }
            }
        };

        // No initial delay, a 1000 ms fixed-rate period, and a non-daemon thread (new
        // Timer(false)).
        timer.scheduleAtFixedRate(timerTask, 0, 1000);
    }

    public static void addCallback(Runnable callback) {
        callbackList.add(callback);
    }

    public static ArrayList<Runnable> getCallbacks() {
        return callbackList.getList();
    }
}
