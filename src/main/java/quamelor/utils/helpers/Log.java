package quamelor.utils.helpers;

/**
 * Thin wrapper over android.util.Log. Messages longer than one logcat entry can hold are split
 * into consecutive entries, so long dumps (server responses, stack traces) are not cut off.
 */
public class Log {

    /**
     * Logcat drops everything past about 4 KB of one entry; chunks stay below that.
     */
    private static final int MAX_CHUNK_LENGTH = 4000;

    public static void d(String tag, String msg) {
        println(android.util.Log.DEBUG, tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable tr) {
        println(android.util.Log.DEBUG, tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        println(android.util.Log.INFO, tag, msg, null);
    }

    public static void i(String tag, String msg, Throwable tr) {
        println(android.util.Log.INFO, tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        println(android.util.Log.WARN, tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable tr) {
        println(android.util.Log.WARN, tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        println(android.util.Log.ERROR, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        println(android.util.Log.ERROR, tag, msg, tr);
    }

    /**
     * The throwable's stack trace is appended to the message, then the whole text is written in
     * chunks. A null message is logged as "null".
     */
    private static void println(int priority, String tag, String msg, Throwable tr) {
        String text = String.valueOf(msg);
        if (tr != null) {
            text += '\n' + android.util.Log.getStackTraceString(tr);
        }

        if (text.length() <= MAX_CHUNK_LENGTH) {
            android.util.Log.println(priority, tag, text);
            return;
        }

        int start = 0;
        while (start < text.length()) {
            int end = Math.min(start + MAX_CHUNK_LENGTH, text.length());
            // Cut after the last line break inside the chunk when there is one, so lines stay
            // whole.
            if (end < text.length()) {
                int newLine = text.lastIndexOf('\n', end);
                if (newLine > start) {
                    end = newLine + 1;
                }
            }
            android.util.Log.println(priority, tag, text.substring(start, end));
            start = end;
        }
    }
}
