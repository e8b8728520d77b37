/*
 * Lets a FilterSet of File objects be passed wherever a java.io.FileFilter is needed; the
 * constructors only forward their arguments to FilterSet.
 */
package quamelor.utils.helpers.file.filter;

import java.io.File;
import java.io.FileFilter;

import quamelor.utils.helpers.filter.FilterSet;

public class FileFilterSet extends FilterSet<File> implements FileFilter {

    public FileFilterSet() {
        super();
    }

    public FileFilterSet(FileFilter... filters) {
        super(filters);
    }

    public FileFilterSet(boolean checkAll, FileFilter... filters) {
        super(checkAll, filters);
    }
}
