/*
 * Binds the generic name-filter base to java.io.File by answering its three questions, whether an
 * item is a directory, whether it is a file and what its name is, straight from the File. The
 * first two ask the file system each time, so the answer can change between calls on the same
 * File.
 */
package quamelor.utils.helpers.file.filter;

import java.io.File;
import java.io.FileFilter;
import java.util.List;

/**
 * Adapts FileSourceFilterBase to File and makes it a FileFilter, so name filters can be passed to
 * File.listFiles or grouped in a FileFilterSet. The constructors only forward their arguments.
 */
public abstract class FileFilterBase extends FileSourceFilterBase<File> implements FileFilter {
    public FileFilterBase() {
        super();
    }

    public FileFilterBase(String... fileIncludeArr) {
        super(fileIncludeArr);
    }

    public FileFilterBase(List<String> fileIncludeList) {
        super(fileIncludeList);
    }

    public FileFilterBase(List<String> fileIncludeList, List<String> fileExcludeList) {
        super(fileIncludeList, fileExcludeList);
    }

    public FileFilterBase(boolean acceptDirs, String... fileIncludeArr) {
        super(acceptDirs, fileIncludeArr);
    }

    public FileFilterBase(boolean acceptDirs, List<String> fileIncludeList) {
        super(acceptDirs, fileIncludeList);
    }

    public FileFilterBase(boolean acceptDirs, List<String> fileIncludeList, List<String> fileExcludeList) {
        super(acceptDirs, fileIncludeList, fileExcludeList);
    }

    public FileFilterBase(List<String> fileIncludeList, List<String> fileExcludeList, List<String> dirIncludeList, List<String> dirExcludeList) {
        super(fileIncludeList, fileExcludeList, dirIncludeList, dirExcludeList);
    }

    @Override
    protected boolean isDirectory(File file) {
        return file.isDirectory();
    }

    @Override
    protected boolean isFile(File file) {
        return file.isFile();
    }

    @Override
    protected String getName(File file) {
        return file.getName();
    }
}
