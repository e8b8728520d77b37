/*
 * Accepts only an existing directory that has no entries at all.
 */
package quamelor.utils.helpers.file.filter;

import java.io.File;
import java.io.FileFilter;

import quamelor.utils.helpers.Tracer;

public class IsEmptyDirectory implements FileFilter {
    private boolean PRINT_FILE_OPERATIONS = false;

    @Override
    public boolean accept(File pathname) {
        boolean result = pathname != null && pathname.isDirectory();

        if (result) {
            String[] subFiles = pathname.list();
            // A failed listing returns null and counts as not empty, unlike IsBottomLevelFile,
            // which treats it as empty.
            result = subFiles != null && subFiles.length == 0;
        }

        if (PRINT_FILE_OPERATIONS) {
            Tracer.print("result = " + result);
        }
        return result;
    }
}
