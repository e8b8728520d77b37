package quamelor.utils.helpers;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Named stopwatches. Profiler.get(name) gives the app-wide Timing of that name; getNewInstance()
 * gives a fresh one named after the calling method. Times are SystemClock.elapsedRealtime()
 * milliseconds.
 */
public class Profiler {

    private static final HashMap<String, Timing> timings = new HashMap<>();

    public static synchronized Timing get(String name) {
        Timing timing = timings.get(name);
        if (timing == null) {
            timing = new Timing(name);
            timings.put(name, timing);
        }
        return timing;
    }

    /**
     * The name is the caller's "Class.method", e.g. "RecommendationsViewHelper.requestRecommendations".
     */
    public static Timing getNewInstance() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        String name = "Timing";
        if (stack.length > 1) {
            String className = stack[1].getClassName();
            name = className.substring(className.lastIndexOf('.') + 1) + "." + stack[1].getMethodName();
        }
        return new Timing(name);
    }

    /**
     * Accumulates the durations of start/stop spans. get(key) gives a nested Timing per key
     * (a name or a step number), kept in first-use order for the report.
     */
    public static class Timing {
        private final String name;
        private final LinkedHashMap<Object, Timing> children = new LinkedHashMap<>();

        private long totalDuration;
        private int count;
        private long lastStart;
        private long lastStop;
        private boolean running;

        private Timing(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public synchronized Timing get(Object key) {
            Timing child = children.get(key);
            if (child == null) {
                child = new Timing(String.valueOf(key));
                children.put(key, child);
            }
            return child;
        }

        /**
         * Starting a running timing restarts the current span.
         */
        public synchronized Timing start() {
            lastStart = SystemClock.elapsedRealtime();
            running = true;
            return this;
        }

        /**
         * Ends the current span and adds it to the total; without a running span nothing changes.
         */
        public synchronized Timing stop() {
            if (running) {
                lastStop = SystemClock.elapsedRealtime();
                totalDuration += lastStop - lastStart;
                count++;
                running = false;
            }
            return this;
        }

        /**
         * Clears the totals, the span times and all nested timings.
         */
        public synchronized Timing reset() {
            totalDuration = 0;
            count = 0;
            lastStart = 0;
            lastStop = 0;
            running = false;
            children.clear();
            return this;
        }

        /**
         * The sum of finished spans; a running span is not included.
         */
        public synchronized long getTotalDuration() {
            return totalDuration;
        }

        public synchronized long getLastStart() {
            return lastStart;
        }

        public synchronized long getLastStop() {
            return lastStop;
        }

        /**
         * The last finished span, or the time so far while a span runs.
         */
        public synchronized long getLastDuration() {
            return running ? SystemClock.elapsedRealtime() - lastStart : lastStop - lastStart;
        }

        /**
         * One line per timing, nested timings indented below their parent. Example:
         * "SAVE_CAMERA_PHOTO: total 120 ms, count 1, last 120 ms" then "  1: total 3 ms, ...".
         */
        public String getFullReport() {
            StringBuilder sb = new StringBuilder();
            appendReport(sb, "");
            return sb.toString();
        }

        private void appendReport(StringBuilder sb, String indent) {
            ArrayList<Timing> nested;
            synchronized (this) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(indent).append(name)
                        .append(": total ").append(totalDuration).append(" ms")
                        .append(", count ").append(count)
                        .append(", last ").append(getLastDuration()).append(" ms");
                if (count > 0) {
                    sb.append(", average ").append(totalDuration / count).append(" ms");
                }
                if (running) {
                    sb.append(", running");
                }
                nested = new ArrayList<>(children.values());
            }
            for (Timing child : nested) {
                child.appendReport(sb, indent + "  ");
            }
        }
    }
}
