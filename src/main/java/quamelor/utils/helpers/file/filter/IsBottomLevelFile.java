/*
 * Accepts entries at the bottom of a directory tree: a directory with no children, or a file whose
 * parent directory contains no subdirectory.
 */
package quamelor.utils.helpers.file.filter;

import java.io.File;
import java.io.FileFilter;

public class IsBottomLevelFile implements FileFilter {

    private static final boolean PRINT_FILE_OPERATIONS = false;

    @Override
    public boolean accept(File pathname) {
        boolean result = false;

        if (pathname != null && pathname.isDirectory()) {
            File[] subFiles = pathname.listFiles();
            // A directory whose listing fails and returns null is treated like an empty one.
            if (subFiles == null || subFiles.length == 0) {
                result = true;
            }
        } else if (pathname != null && pathname.isFile()) {
            File parentDir = pathname.getParentFile();
            if (parentDir != null) {
                // A file with no parent, or whose parent cannot be listed, counts as bottom level.
                // Example: /a/b.txt is rejected when /a also holds the folder /a/c.
                File[] filePathes = parentDir.listFiles();

                if (filePathes != null) {
                    result = true;
                    for (File curFilePath : filePathes) {
                        if (curFilePath.isDirectory()) {
                            result = false;
                            return result;
                        }
                    }
                } else {
                    result = true;
                }
            } else {
                result = true;
            }
        }

        return result;
    }
}
