package quamelor.utils.helpers.file.zip;

import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;

/**
 * Zip entry name helpers. Entry names use '/' between segments; a directory entry ends with '/'.
 */
public class ZipHelper {

    /**
     * Renames clashing entries in list order (see ZipEntryFile.fixName): the first entry keeps
     * its name, later files with a taken name get a "_dup" suffix.
     */
    public static void fixEntryList(List<ZipEntryFile> entryList) {
        HashMap<String, ZipEntryFile> names = new HashMap<>();
        for (ZipEntryFile entryFile : entryList) {
            entryFile.fixName(names);
            names.put(entryFile.getEntryName(), entryFile);
        }
    }

    public static boolean isDirectory(ZipEntry entry) {
        return entry.isDirectory();
    }

    public static boolean isFile(ZipEntry entry) {
        return !entry.isDirectory();
    }

    /**
     * The last segment of the entry name, without a trailing '/'. Example: "a/b/" gives "b",
     * "a/b/c.txt" gives "c.txt".
     */
    public static String getName(ZipEntry entry) {
        String name = trimSlash(entry.getName());
        return name.substring(name.lastIndexOf('/') + 1);
    }

    /**
     * The directory part of the entry name, without a trailing '/'. Example: "a/b/c.txt" gives
     * "a/b", "c.txt" gives "" and the directory entry "a/b/" gives "a".
     */
    public static String getDirectory(ZipEntry entry) {
        String name = trimSlash(entry.getName());
        int slash = name.lastIndexOf('/');
        return slash < 0 ? "" : name.substring(0, slash);
    }

    private static String trimSlash(String name) {
        return name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
    }
}
