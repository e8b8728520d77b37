/*
 * Adapts FileSourceFilterBase to zip archive entries. Each constructor hands its include and
 * exclude name lists, and the optional acceptDirs flag, straight to the superclass. The three
 * overrides answer the superclass's directory, file and name queries by delegating to ZipHelper.
 * Subclasses therefore match on whatever name ZipHelper.getName returns for an entry, and need no
 * zip-specific code of their own.
 */
package quamelor.utils.helpers.file.zip.filter;

import java.util.List;
import java.util.zip.ZipEntry;

import quamelor.utils.helpers.file.filter.FileSourceFilterBase;
import quamelor.utils.helpers.file.zip.ZipHelper;

public abstract class ZipEntryFilterBase extends FileSourceFilterBase<ZipEntry> implements ZipEntryFilter  {
    public ZipEntryFilterBase() {
        super();
    }

    /**
     * Varargs form; the names reach the superclass unchanged, as an array.
     */
    public ZipEntryFilterBase(String... fileIncludeArr) {
        super(fileIncludeArr);
    }

    public ZipEntryFilterBase(List<String> fileIncludeList) {
        super(fileIncludeList);
    }

    public ZipEntryFilterBase(List<String> fileIncludeList, List<String> fileExcludeList) {
        super(fileIncludeList, fileExcludeList);
    }

    public ZipEntryFilterBase(boolean acceptDirs, String... fileIncludeArr) {
        super(acceptDirs, fileIncludeArr);
    }

    public ZipEntryFilterBase(boolean acceptDirs, List<String> fileIncludeList) {
        super(acceptDirs, fileIncludeList);
    }

    public ZipEntryFilterBase(boolean acceptDirs, List<String> fileIncludeList, List<String> fileExcludeList) {
        super(acceptDirs, fileIncludeList, fileExcludeList);
    }

    /**
     * Takes separate include and exclude lists for files and for directories, in that order.
     */
    public ZipEntryFilterBase(List<String> fileIncludeList, List<String> fileExcludeList, List<String> dirIncludeList, List<String> dirExcludeList) {
        super(fileIncludeList, fileExcludeList, dirIncludeList, dirExcludeList);
    }

    @Override
    protected boolean isDirectory(ZipEntry zipEntry) {
        return ZipHelper.isDirectory(zipEntry);
    }

    @Override
    protected boolean isFile(ZipEntry zipEntry) {
        return ZipHelper.isFile(zipEntry);
    }

    @Override
    protected String getName(ZipEntry zipEntry) {
        return ZipHelper.getName(zipEntry);
    }
}
