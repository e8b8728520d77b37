package quamelor.utils.helpers.file.filter;

import java.io.File;
import java.io.FileFilter;
import java.util.HashSet;

/**
 * Accepts or rejects exactly the files of a given set. Files are compared by absolute path, so a
 * relative and an absolute path to the same file match.
 */
public class FileSetFilter implements FileFilter {

    private final boolean include;
    private final HashSet<File> files = new HashSet<>();

    /**
     * With include true only the given files pass; with include false every file but them passes.
     */
    private FileSetFilter(boolean include, File... files) {
        this.include = include;
        if (files != null) {
            for (File file : files) {
                if (file != null) {
                    this.files.add(file.getAbsoluteFile());
                }
            }
        }
    }

    /**
     * Rejects the given files and accepts all others.
     */
    public static FileSetFilter excludeInstance(File... files) {
        return new FileSetFilter(false, files);
    }

    @Override
    public boolean accept(File pathname) {
        return pathname != null && files.contains(pathname.getAbsoluteFile()) == include;
    }
}
