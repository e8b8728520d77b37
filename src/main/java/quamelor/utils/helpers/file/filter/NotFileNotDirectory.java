/*
 * Accepts what IsFileOrDirectory rejects, apart from null: a path that does not exist, or is
 * neither a normal file nor a directory, passes, while null is still rejected.
 */
package quamelor.utils.helpers.file.filter;

import java.io.File;
import java.io.FileFilter;

import quamelor.utils.helpers.Tracer;

public class NotFileNotDirectory implements FileFilter {

    private boolean PRINT_FILE_OPERATIONS = false;

    @Override
    public boolean accept(File pathname) {
        boolean result = pathname != null && !pathname.isFile() && !pathname.isDirectory();
        if (PRINT_FILE_OPERATIONS) {
            Tracer.print("result = " + result);
        }
        return result;
    }
}
