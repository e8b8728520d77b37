/*
 * Decides whether a file or directory, of whatever source type the type parameter names, passes
 * lists of include and exclude expressions. Subclasses supply how to read an entry's name and kind
 * and how one expression is tested against a name; accept calls these and applies the lists. Files
 * are checked only against the file lists and directories only against the directory lists, and an
 * entry that is neither, or null, is rejected.
 */
package quamelor.utils.helpers.file.filter;

import java.util.ArrayList;
import java.util.List;

import quamelor.utils.helpers.CollectionUtils;
import quamelor.utils.helpers.filter.Filter;

public abstract class FileSourceFilterBase<FileSource> implements Filter<FileSource> {

    private static final boolean PRINT_LOG = false;

    /**
     * A null list means no rule of that kind: a null include list lets every name through and a
     * null exclude list excludes nothing, whereas an empty include list rejects every name.
     */
    List<String> fileIncludeList = null;
    List<String> fileExcludeList = null;
    List<String> dirIncludeList = null;
    List<String> dirExcludeList = null;

    public FileSourceFilterBase() {
        // default result == true
    }

    /**
     * Each non-null list is copied into a new ArrayList, so later changes to the caller's lists do
     * not reach the filter; null lists stay null.
     */
    public FileSourceFilterBase(List<String> fileIncludeList, List<String> fileExcludeList, List<String> dirIncludeList, List<String> dirExcludeList) {
        if (fileIncludeList != null) {
            this.fileIncludeList = new ArrayList<>();
            this.fileIncludeList.addAll(fileIncludeList);
        }

        if (fileExcludeList != null) {
            this.fileExcludeList = new ArrayList<>();
            this.fileExcludeList.addAll(fileExcludeList);
        }

        if (dirIncludeList != null) {
            this.dirIncludeList = new ArrayList<>();
            this.dirIncludeList.addAll(dirIncludeList);
        }

        if (dirExcludeList != null) {
            this.dirExcludeList = new ArrayList<>();
            this.dirExcludeList.addAll(dirExcludeList);
        }
    }

    /**
     * These shorter forms default includeDirs to false, so filters built with them reject every
     * directory.
     */
    public FileSourceFilterBase(String... matchingToInclude) {
        this(false, CollectionUtils.toList(matchingToInclude), null);
    }

    public FileSourceFilterBase(List<String> matchingToInclude) {
        this(false, matchingToInclude, null);
    }

    public FileSourceFilterBase(List<String> matchingToInclude, List<String> matchingToExclude) {
        this(false, matchingToInclude, matchingToExclude);
    }

    public FileSourceFilterBase(boolean includeDirs, String... matchingToInclude) {
        this(includeDirs, CollectionUtils.toList(matchingToInclude), null);
    }

    public FileSourceFilterBase(boolean includeDirs, List<String> matchingToInclude) {
        this(includeDirs, matchingToInclude, null);
    }

    /**
     * Directories are steered through the directory include list: with includeDirs false it
     * becomes an empty list, so no directory matches and all are rejected; with includeDirs true
     * it stays null, so all pass. No directory exclusions are set here.
     */
    public FileSourceFilterBase(boolean includeDirs, List<String> matchingToInclude, List<String> matchingToExclude) {
        this(matchingToInclude, matchingToExclude, includeDirs ? null : new ArrayList(), null);
    }

    /**
     * Exclusion is checked before inclusion, so a name matching both is rejected, and the first
     * matching expression decides. Example with a regex subclass, file include ".*\\.txt" and file
     * exclude "tmp.*": "tmp1.txt" is rejected, "a.txt" accepted, "a.log" rejected.
     */
    @Override
    public boolean accept(FileSource fileSource) {
        boolean result = false;

        if (fileSource != null) {
            String filename = getName(fileSource);
            // isFile is tested first, so an entry for which both checks hold is judged by the file
            // lists only.
            boolean isFile = isFile(fileSource);
            boolean isDirectory = isDirectory(fileSource);

            if (isFile) {
                if (fileExcludeList != null) {
                    for (String curFileExclude : fileExcludeList) {
                        if (fileFileNameOperation(curFileExclude, filename)) {
                            return result;
                        }
                    }
                }

                if (fileIncludeList != null) {
                    for (String curFileInclude : fileIncludeList) {
                        if (fileFileNameOperation(curFileInclude, filename)) {
                            result = true;
                            return result;
                        }
                    }
                } else {
                    result = true;
                }
            } else if (isDirectory) {
                if (dirExcludeList != null) {
                    for (String curDirectoryExclude : dirExcludeList) {
                        if (dirFileNameOperation(curDirectoryExclude, filename)) {
                            return result;
                        }
                    }
                }

                if (dirIncludeList != null) {
                    for (String curDirectoryInclude : dirIncludeList) {
                        if (dirFileNameOperation(curDirectoryInclude, filename)) {
                            result = true;
                            return result;
                        }
                    }
                } else {
                    result = true;
                }
            }
        }

        return result;
    }

    protected abstract String getName(FileSource fileSource);

    protected abstract boolean isFile(FileSource fileSource);

    protected abstract boolean isDirectory(FileSource fileSource);

    /**
     * Tells whether one expression matches one name; accept calls it for each expression in turn
     * until one matches.
     */
    protected abstract boolean fileFileNameOperation(String fileNameExpression, String fileName);

    protected abstract boolean dirFileNameOperation(String directoryNameExpression, String directoryName);
}
