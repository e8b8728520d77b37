package quamelor.utils.helpers.text;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import quamelor.utils.helpers.text.filter.StringFilter;
import quamelor.utils.helpers.text.modify.StringModifier;

/**
 * Small string and string-list helpers.
 */
public class TextHelper {

    /**
     * SI units (1 kB = 1000 B) with one decimal. Examples: 999 gives "999 B", 1500 gives "1.5 kB",
     * 4000000 gives "4.0 MB". Callers may append to the unit, e.g. "4.0 MB" + "it/s".
     */
    public static String humanReadableByteCount(long bytes) {
        int unit = 1000;
        long abs = Math.abs(bytes);
        if (abs < unit) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(abs) / Math.log(unit));
        // Guard against rounding of the logarithm just below a power of the unit.
        if (exp > 6) {
            exp = 6;
        }
        char pre = "kMGTPE".charAt(exp - 1);
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * Drops control characters (line breaks, tabs, NUL) and invisible format characters such as
     * zero-width spaces and the byte order mark. Ordinary spaces stay. Example: "1200000\n" read
     * from a sysfs file gives "1200000". Null gives null.
     */
    public static String removeInvisibleChars(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!Character.isISOControl(c) && Character.getType(c) != Character.FORMAT) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Splits text into its lines ("\n" or "\r\n"). Joining the result with "\n" gives the text
     * back, so "a\n" gives ["a", ""]. Null gives an empty list.
     */
    public static ArrayList<String> toList(String text) {
        ArrayList<String> list = new ArrayList<>();
        if (text != null) {
            for (String line : text.split("\r?\n", -1)) {
                list.add(line);
            }
        }
        return list;
    }

    /**
     * Returns a new list with every item passed through the modifier. A null modifier returns the
     * given list itself.
     */
    public static ArrayList<String> modifyList(ArrayList<String> list, StringModifier modifier) {
        if (modifier == null || list == null) {
            return list;
        }
        ArrayList<String> result = new ArrayList<>(list.size());
        for (String item : list) {
            result.add(modifier.modify(item));
        }
        return result;
    }

    /**
     * Returns a new list of the items the filter accepts, in order. A null filter keeps all.
     */
    public static ArrayList<String> filterList(List<String> list, StringFilter filter) {
        ArrayList<String> result = new ArrayList<>();
        if (list != null) {
            for (String item : list) {
                if (filter == null || filter.accept(item)) {
                    result.add(item);
                }
            }
        }
        return result;
    }
}
