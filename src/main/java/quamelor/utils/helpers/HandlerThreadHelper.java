package quamelor.utils.helpers;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A started background HandlerThread with a task queue. Tasks run one at a time in post order.
 * Tasks posted with a token can be dropped by that token; clearAllTasks drops every queued task.
 * Neither stops the task that is running: interrupt() (from Thread) sets its interrupt flag.
 */
public class HandlerThreadHelper extends HandlerThread {

    private static final AtomicInteger threadNumber = new AtomicInteger();

    private final Handler handler;

    public HandlerThreadHelper() {
        this(HandlerThreadHelper.class.getSimpleName() + "-" + threadNumber.incrementAndGet());
    }

    public HandlerThreadHelper(String name) {
        super(name);
        start();
        // getLooper waits until the new thread has prepared its looper.
        handler = new Handler(getLooper());
    }

    /**
     * Queues the task; false if the thread has quit.
     */
    public boolean post(Runnable task) {
        return handler.post(task);
    }

    /**
     * Queues the task under token, so clearTasks(token) can drop it while it waits.
     */
    public boolean post(Object token, Runnable task) {
        return handler.postAtTime(task, token, SystemClock.uptimeMillis());
    }

    /**
     * Drops the waiting tasks posted with token. A null token drops every waiting task.
     */
    public void clearTasks(Object token) {
        handler.removeCallbacksAndMessages(token);
    }

    public void clearAllTasks() {
        handler.removeCallbacksAndMessages(null);
    }
}
