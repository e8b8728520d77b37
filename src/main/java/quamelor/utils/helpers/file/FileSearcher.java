package quamelor.utils.helpers.file;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

/**
 * Collects files from directory trees into one list that survives across findFiles calls until
 * clear.
 */
public class FileSearcher {

    private final ArrayList<File> fileList = new ArrayList<>();

    /**
     * Pre-order walk: fileOrDir is added if addFilter accepts it (a null filter accepts all), then
     * the children findFilter accepts are walked the same way.
     */
    public void findFiles(File fileOrDir, FileFilter findFilter, FileFilter addFilter) {
        if (addFilter == null || addFilter.accept(fileOrDir)) {
            fileList.add(fileOrDir);
        }

        if (fileOrDir.isDirectory()) {
            File[] files = fileOrDir.listFiles(findFilter);
            if (files != null) {
                for (File subFile : files) {
                    findFiles(subFile, findFilter, addFilter);
                }
            }
        }
    }

    public ArrayList<File> getFileList() {
        return fileList;
    }

    public void clear() {
        fileList.clear();
    }

    /**
     * Paths relative to baseDir, in the order of fileList, with '/' between segments. Example:
     * base "/data/in" and file "/data/in/a/b.txt" give "a/b.txt". A file outside baseDir keeps
     * its own name only.
     */
    public static ArrayList<String> getDependedFileNameList(ArrayList<File> fileList, File baseDir) {
        String basePath = baseDir.getAbsolutePath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }

        ArrayList<String> result = new ArrayList<>(fileList.size());
        for (File file : fileList) {
            String path = file.getAbsolutePath();
            String name = path.startsWith(basePath) ? path.substring(basePath.length()) : file.getName();
            result.add(name.replace(File.separatorChar, '/'));
        }
        return result;
    }
}
