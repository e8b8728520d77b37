package quamelor.utils.helpers;

/**
 * Debug tracer: every line names the code that called it ("Class.method(File:line)"), followed by
 * the message, and goes to {@link Log}. config() gives a one-shot configuration: depth(n) prints
 * n frames of the calling chain instead of one, depthOffset(n) starts n frames further up (the
 * caller's caller for 1), threadInfo() adds the current thread.
 */
public class Tracer {

    private static final String TAG = "quamelorTracer";

    public static Config config() {
        return new Config();
    }

    public static void print() {
        new Config().print();
    }

    public static void print(Object message) {
        new Config().print(message);
    }

    public static void print(String message, Throwable t) {
        new Config().print(message, t);
    }

    public static void w(String message) {
        new Config().w(message);
    }

    public static void w(String message, Throwable t) {
        new Config().w(message, t);
    }

    public static void e(String message) {
        new Config().e(message);
    }

    public static void e(Throwable t) {
        new Config().e(t);
    }

    public static void e(String message, Throwable t) {
        new Config().e(message, t);
    }

    /**
     * Settings for one trace line. Each setter returns this, so a chain ends in print, w or e.
     */
    public static class Config {
        private int depth = 1;
        private int depthOffset = 0;
        private boolean threadInfo = false;

        /**
         * Number of stack frames to print, starting at the caller. Values below 1 count as 1.
         */
        public Config depth(int depth) {
            this.depth = Math.max(1, depth);
            return this;
        }

        /**
         * Frames to skip above the caller before printing.
         */
        public Config depthOffset(int depthOffset) {
            this.depthOffset = Math.max(0, depthOffset);
            return this;
        }

        public Config threadInfo() {
            this.threadInfo = true;
            return this;
        }

        public void print() {
            Log.d(TAG, header());
        }

        public void print(Object message) {
            Log.d(TAG, header() + " " + message);
        }

        public void print(String message, Throwable t) {
            Log.d(TAG, header() + " " + message, t);
        }

        public void w(String message) {
            Log.w(TAG, header() + " " + message);
        }

        public void w(String message, Throwable t) {
            Log.w(TAG, header() + " " + message, t);
        }

        public void e(String message) {
            Log.e(TAG, header() + " " + message);
        }

        public void e(Throwable t) {
            Log.e(TAG, header() + " " + t, t);
        }

        public void e(String message, Throwable t) {
            Log.e(TAG, header() + " " + message, t);
        }

        /**
         * Frames of Tracer itself (and this nested class) are skipped, so the first printed frame
         * is the code that called Tracer. With depth above 1 the following frames are printed
         * one per line beneath it.
         */
        private String header() {
            StackTraceElement[] stack = new Throwable().getStackTrace();
            String tracerClass = Tracer.class.getName();

            int first = 0;
            while (first < stack.length && (stack[first].getClassName().equals(tracerClass)
                    || stack[first].getClassName().startsWith(tracerClass + "$"))) {
                first++;
            }
            first = Math.min(first + depthOffset, stack.length);
            int last = Math.min(first + depth, stack.length);

            StringBuilder sb = new StringBuilder();
            if (threadInfo) {
                Thread thread = Thread.currentThread();
                sb.append('[').append(thread.getName()).append(':').append(thread.getId()).append("] ");
            }
            for (int i = first; i < last; i++) {
                if (i > first) {
                    sb.append("\n    at ");
                }
                sb.append(format(stack[i]));
            }
            return sb.toString();
        }

        private static String format(StackTraceElement element) {
            String className = element.getClassName();
            String simpleName = className.substring(className.lastIndexOf('.') + 1);
            return simpleName + "." + element.getMethodName()
                    + "(" + element.getFileName() + ":" + element.getLineNumber() + ")";
        }
    }
}
