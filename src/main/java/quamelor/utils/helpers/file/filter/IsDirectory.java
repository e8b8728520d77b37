/*
 * Accepts a path only if it exists as a directory, rejecting null without throwing; the flag, when
 * set, prints each result through Tracer.
 */
package quamelor.utils.helpers.file.filter;

import java.io.File;
import java.io.FileFilter;

import quamelor.utils.helpers.Tracer;

public class IsDirectory implements FileFilter {

	private boolean PRINT_FILE_OPERATIONS = false;
	
    @Override
    public boolean accept(File pathname) {
        boolean result = pathname != null && pathname.isDirectory();
        if (PRINT_FILE_OPERATIONS) {
            Tracer.print("result = " + result);
        }
        return result;
    }
}
