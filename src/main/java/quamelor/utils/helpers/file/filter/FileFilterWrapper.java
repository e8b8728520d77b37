/*
 * Adapts a FileFilter to the FilenameFilter interface by joining the directory and name into one
 * File and asking the wrapped filter about it.
 */
package quamelor.utils.helpers.file.filter;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;

public class FileFilterWrapper implements FilenameFilter {

    private FileFilter fileFilter;

    public FileFilterWrapper(FileFilter fileFilter) {
        this.fileFilter = fileFilter;
    }

    @Override
    public boolean accept(File dir, String filename) {
        boolean result = false;

        try {
            File fullFile = new File(dir, filename);
            result = fileFilter.accept(fullFile);
        } catch (Exception e) {
            // Any exception from the wrapped filter, including one from a null filter, propagates
            // as IllegalStateException instead of counting as a rejection.
            throw new IllegalStateException("File filter failed for " + filename, e);
        }

        return result;
    }
}
