package quamelor.utils.helpers.file.filter;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;

/**
 * Adapts a FilenameFilter to FileFilter by splitting the path into its parent and its name.
 */
public class FilenameFilterWrapper implements FileFilter {

    private FilenameFilter filenameFilter;

    public FilenameFilterWrapper(FilenameFilter filenameFilter) {
        this.filenameFilter = filenameFilter;
    }

    @Override
    public boolean accept(File pathname) {
        boolean result = false;

        // A path without a parent hands a null directory to the wrapped filter. An exception from
        // the wrapped filter is passed on, not taken as rejection.
        try {
            result = filenameFilter.accept(pathname.getParentFile(), pathname.getName());
        } catch (Exception e) {
            throw new IllegalStateException("File filter failed for " + pathname, e);
        }

        return result;
    }
}
