/*
 * Static helpers for working with the file system. They create, rename, copy, clear and search
 * files and directory trees, pack and unpack zip and jar archives, and read and write text as
 * lists of lines. The tree walks (copyDirectory, clearDirectory, findFiles,
 * findAndReplaceDirectoryName, addToJar) recurse depth-first through each level. Both unzip and
 * unpackJar pass every entry name through entryFile, which rejects any name that resolves outside
 * the output directory. The line-based text methods all build on readFileStrings and
 * writeFileItems. Most failures are logged through Tracer and swallowed, while the archive methods
 * throw IOException.
 */
package quamelor.utils.helpers.file;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Stack;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import quamelor.utils.helpers.Tracer;
import quamelor.utils.helpers.file.filter.FileFilterSet;
import quamelor.utils.helpers.file.filter.FileSetFilter;
import quamelor.utils.helpers.file.filter.IsDirectory;
import quamelor.utils.helpers.file.filter.IsEmptyDirectory;
import quamelor.utils.helpers.file.filter.IsFile;
import quamelor.utils.helpers.file.zip.ZipEntryFile;
import quamelor.utils.helpers.file.zip.ZipHelper;
import quamelor.utils.helpers.file.zip.filter.ZipEntryFilter;
import quamelor.utils.helpers.stream.StreamReader;
import quamelor.utils.helpers.text.TextHelper;
import quamelor.utils.helpers.text.filter.Not;
import quamelor.utils.helpers.text.filter.StringFilter;
import quamelor.utils.helpers.text.modify.StringModifier;

/**
 * Holds no state: every member is static except writeFileContent, so callers never need an
 * instance apart from that one method.
 */
public class FileHelper {

    private static final boolean PRINT_LOG = false;

    /**
     * A relative name resolves against the process working directory.
     */
    public static boolean isFileExist(String fileName) {
        File file = new File(fileName);
        return file.exists();
    }

    public static boolean createDirectory(File parent, String child) {
        return createDirectory(new File(parent, child));
    }

    /**
     * Returns false when the directory already exists. It uses mkdir rather than mkdirs, so only
     * the last segment is created, and the call fails when the parent is missing.
     */
    public static boolean createDirectory(File dir) {
        return !dir.isDirectory() && dir.mkdir();
    }

    public static boolean createFile(File parent, String child) {
        return createFile(new File(parent, child));
    }

    /**
     * Returns false when a regular file is already there or when creation throws (the exception is
     * logged). The boolean from createNewFile is not consulted, so true only means the call did
     * not throw.
     */
    public static boolean createFile(File file) {
        if (!file.isFile()) {
            try {
                file.createNewFile();
                return true;
            } catch (IOException ex) {
                Tracer.e(ex);
            }
        }
        return false;
    }

    /**
     * Unlike the File overload, this lets IOException propagate, and it returns createNewFile's
     * own result, which is false when the file already exists.
     */
    public static boolean createFile(String fileName) throws IOException {
        File f = new File(fileName);
        return f.createNewFile();
    }

    /**
     * The filter must be non-null, and the result of delete is ignored.
     */
    public static void deleteFile(File checkingFile, FileFilter filter) {
        if (filter.accept(checkingFile)) {
            checkingFile.delete();
        }
    }

    /**
     * Builds a sibling path in the same parent, for example /a/b.txt with "c.txt" gives /a/c.txt.
     * Nothing on disk is touched.
     */
    public static File newFileName(File file, String name) {
        return new File(file.getParent(), name);
    }

    /**
     * A literal, non-regex replacement of every occurrence in the last name segment only. For
     * example, "log_old_old.txt" with "old" to "new" gives "log_new_new.txt".
     */
    public static File newFileName(File file, String target, String replacement) {
        return newFileName(file, file.getName().replace(target, replacement));
    }

    public static boolean rename(File file, String name) {
        return rename(file, name, false);
    }

    /**
     * With deleteTarget, an existing destination is removed first. If that delete fails, as it
     * does for a non-empty directory, the outcome depends solely on renameTo.
     */
    public static boolean rename(File file, String name, boolean deleteTarget) {
        File newFileName = newFileName(file, name);
        if (deleteTarget && newFileName.exists()) {
            newFileName.delete();
        }
        return file.renameTo(newFileName);
    }

    /**
     * Unlike rename(File, String, boolean), this never clears an existing destination first.
     */
    public static boolean rename(File file, String target, String replacement) {
        File newFileName = newFileName(file, target, replacement);
        return file.renameTo(newFileName);
    }

    public static boolean renameDirectory(File parent, String source, String destination) {
        return renameDirectory(new File(parent, source), new File(parent, destination));
    }

    /**
     * Returns false without trying the rename when source is not a directory.
     */
    public static boolean renameDirectory(File source, File destination) {
        return source.isDirectory() && source.renameTo(destination);
    }

    /**
     * Computes a path with one ancestor directory name swapped, without moving anything. Example:
     * for file /p/a/b/c.txt with level 1, the start is /p/a/b, "b" is pushed, /p/a is renamed to
     * /p/X, and the result is /p/X/b. Level 0 gives /p/a/X. The file's own name is never appended.
     */
    public static File renameDirectorySegment(File file, String parentDirName, int parentDirLevel, boolean createDirs) {
        // A negative level would skip the loop and silently behave like level 0, so it is
        // rejected.
        if (parentDirLevel < 0) {
            throw new IllegalArgumentException();
        }

        File topLevelDir;
        // A directory counts as its own top level, while a file starts from its parent.
        if (file.isDirectory()) {
            topLevelDir = file;
        } else {
            topLevelDir = file.getParentFile();
        }

        File dirForRename = topLevelDir;
        // Names are pushed from the deepest segment upward. Popping them later re-appends them in
        // their original top-down order.
        Stack<String> stack = new Stack<>();
        for (int i = 0; i < parentDirLevel; i++) {
            stack.push(dirForRename.getName());
            dirForRename = dirForRename.getParentFile();
        }
        File dirRenamed = newFileName(dirForRename, parentDirName);

        // With createDirs, the renamed ancestor is made with mkdir, which works because its parent
        // is the parent of an existing directory.
        if (createDirs && (!(dirRenamed.exists() && dirRenamed.isDirectory()))) {
            dirRenamed.mkdir();
        }

        while (!stack.isEmpty()) {
            String dirSegName = stack.pop();
            dirRenamed = new File(dirRenamed, dirSegName);
            // Each re-appended level is created in turn, so every mkdir finds its parent already
            // made.
            if (createDirs) {
                dirRenamed.mkdir();
            }
        }

        return dirRenamed;
    }

    /**
     * Renames every entry below srcDir, files included, but not srcDir itself. Each child is
     * recursed into before it is renamed, so its descendants are still reached through the child's
     * old, valid path.
     */
    public static void findAndReplaceDirectoryName(File srcDir, String regex, String replacement) {
        if (srcDir.isDirectory()) {
            String[] oChildren = srcDir.list();

            for (int i = 0; i < oChildren.length; i++) {
                File subDir = new File(srcDir, oChildren[i]);
                findAndReplaceDirectoryName(subDir, regex, replacement);
                replaceDirectoryName(subDir, regex, replacement);
            }
        }
    }

    /**
     * Replace dir name by regex and replacement
     * @param srcDir - directory for rename
     * @param regex - regex applied to the absolute path
     * @param replacement - replacement for the matched parts
     */
    private static void replaceDirectoryName(File srcDir, String regex, String replacement) {
        // The regex runs over the whole absolute path, so a match in an ancestor segment changes
        // the computed target too. For example, "old" to "new" on /data/old/x gives /data/new/x.
        String path = srcDir.getAbsolutePath();
        String newPath = path.replaceAll(regex, replacement);
        if (!newPath.equals(path)) {
            srcDir.renameTo(new File(newPath));
        }
    }

    /**
     * Empties srcDir completely while keeping srcDir itself.
     */
    public static void clearDirectory(File srcDir) throws IOException {
        clearDirectory(srcDir, null, null);
    }

    /**
     * findFilter decides which children are visited, recursed into and considered for deletion.
     * deleteFilter then decides which of those are removed. A directory is cleared before its own
     * delete attempt, and because File.delete only removes empty directories, a directory that
     * still holds rejected children survives.
     */
    public static void clearDirectory(File srcDir, FileFilter findFilter, FileFilter deleteFilter) throws IOException {
        if (srcDir.isDirectory()) {
            final File[] childFileArr = srcDir.listFiles();
            if (childFileArr != null) {
                // Matches are collected before any deletion, so the loop below works on a fixed
                // snapshot of the directory.
                final ArrayList<File> childFilesList = new ArrayList<>();
                for (File file : childFileArr) {
                    if (findFilter == null || findFilter.accept(file)) {
                        childFilesList.add(file);
                    }
                }
                for (File file : childFilesList) {
                    if (file.isDirectory()) {
                        clearDirectory(file, findFilter, deleteFilter);
                    }
                    if (deleteFilter == null || deleteFilter.accept(file)) {
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Returns bare names rather than paths. An unreadable or non-directory dir yields an empty
     * array.
     */
    public static String[] list(File dir, FileFilter filter) {
        ArrayList<String> list = new ArrayList<>();
        File[] fileArr = dir.listFiles(filter);
        if (fileArr != null) {
            for (File f : fileArr) {
                list.add(f.getName());
            }
        }

        return list.toArray(new String[list.size()]);
    }

    public static void copyDirectory(File sourceLocation, File targetLocation) throws IOException {
        copyDirectory(sourceLocation, targetLocation, null);
    }

    /**
     * Copy directory content with a filter
     *
     * @param sourceLocation - source dir
     * @param targetLocation - target dir
     * @param filter - file filter. For filtering all files in the source location
     * @throws IOException
     */
    public static void copyDirectory(String sourceLocation, String targetLocation, FileFilter filter) throws IOException {
        copyDirectory(new File(sourceLocation), new File(targetLocation), filter);
    }

    /**
     * The filter is applied to the children at every level, so rejecting a directory prunes its
     * whole subtree. The target directory is made with mkdir, so its parent must already exist. A
     * non-directory source falls through to copyFile.
     */
    public static void copyDirectory(File sourceLocation, File targetLocation, FileFilter filter) throws IOException {
        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                targetLocation.mkdir();
            }

            String[] ss;
            if (filter == null) {
                ss = sourceLocation.list();
            } else {
                ss = list(sourceLocation, filter);
            }
            for (int i = 0; i < ss.length; i++) {
                copyDirectory(new File(sourceLocation, ss[i]), new File(
                        targetLocation, ss[i]), filter);
            }
        } else {
            copyFile(sourceLocation, targetLocation);
        }
    }

    public static void renameFile(File sourceLocation, File targetLocation) {
        sourceLocation.renameTo(targetLocation);
    }

    /**
     * Overwrites targetLocation: any existing target is deleted, and copying only happens if that
     * delete actually freed the path. Errors in opening or reading are logged, and a copy broken
     * off midway can leave a partial target. Each stream is closed separately, with close errors
     * ignored.
     */
    public static void copyFile(File sourceLocation, File targetLocation) {
        if (!sourceLocation.isDirectory()) {
            if (targetLocation.exists()) {
                targetLocation.delete();
            }

            // Re-checked because the delete above may fail, for example on a non-empty directory.
            // In that case nothing is written.
            if (!targetLocation.exists()) {
                try {
                    targetLocation.createNewFile();
                } catch (IOException e) {
                    Tracer.e(e);
                }
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = new FileInputStream(sourceLocation);
                    out = new FileOutputStream(targetLocation);

                    byte[] buffer = new byte[1024];
                    int length;
                    try {
                        // The loop ends when read returns -1 at end of stream. Each chunk is at
                        // most 1024 bytes.
                        while ((length = in.read(buffer)) > 0) {
                            out.write(buffer, 0, length);
                        }
                    } catch (IOException ex) {
                        Tracer.e(ex);
                    }
                } catch (FileNotFoundException ex) {
                    Tracer.e(ex);
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * If targetLocation is a directory, each source keeps its own name inside it. Otherwise every
     * source writes to the same file and the last one wins. Directory sources are skipped by
     * copyFile.
     */
    public static void copyFiles(File[] sourceLocation, File targetLocation) {
        if (sourceLocation != null) {
            for (File file : sourceLocation) {
                copyFile(file, targetLocation.isDirectory()
                        ? new File(targetLocation, file.getName())
                        : targetLocation);
            }
        }
    }

    public static void zip(File source, File targetLocation) throws IOException {
        zipFiles(new File[]{ source }, targetLocation, null);
    }

    public static void zip(File source, File targetLocation, FileFilter findFilter) throws IOException {
        zipFiles(new File[]{ source }, targetLocation, findFilter);
    }

    /**
     * The archive is always rebuilt from empty. An existing target is deleted, and IOException is
     * thrown if it cannot be deleted or re-created. A directory source contributes its searched
     * files under names from getDependedFileNameList. A plain file source is stored under its bare
     * name.
     */
    public static void zipFiles(File[] sourceLocation, File targetLocation, FileFilter findFilter) throws IOException {
        if (targetLocation.exists()) {
            targetLocation.delete();
        }
        if (targetLocation.exists()) {
            throw new IOException("Filed delete " + targetLocation);
        }
        boolean result = targetLocation.createNewFile();
        if (!result) {
            throw new IOException("File already exists!");
        }

        FileSearcher fileSearcher = new FileSearcher();
        ArrayList<ZipEntryFile> zipEntryFileList = new ArrayList<>();

        for (File f : sourceLocation) {
            if (f.isDirectory()) {
                // One searcher is reused for every source. Clearing it keeps results from an
                // earlier directory out of this directory's list.
                fileSearcher.clear();
                fileSearcher.findFiles(f, findFilter, new FileFilterSet(true, new FileFilter[]{
                        FileSetFilter.excludeInstance(targetLocation, f),
                        new FileFilterSet(new FileFilter[]{
                                new IsFile(), new IsEmptyDirectory()
                        })}));
                // getDependedFileNameList is read by index alongside fileList, so both lists must
                // stay the same length and in the same order.
                ArrayList<File> fileList = fileSearcher.getFileList();
                ArrayList<String> dependedFileNameList =
                        FileSearcher.getDependedFileNameList(fileList, f);

                for (int i = 0; i < fileList.size(); i++) {
                    zipEntryFileList.add(new ZipEntryFile(
                            fileList.get(i), dependedFileNameList.get(i)));
                }
            } else {
                zipEntryFileList.add(new ZipEntryFile(f, f.getName()));
            }
        }

        // The combined entry list passes through ZipHelper.fixEntryList before any bytes are
        // written.
        ZipHelper.fixEntryList(zipEntryFileList);

        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(targetLocation)));

            for (ZipEntryFile zipEntryFile : zipEntryFileList) {
                // A trailing "/" marks a directory entry in the zip format. Paths that are now
                // neither a file nor a directory are skipped.
                if (zipEntryFile.file.isDirectory()) {
                    ZipEntry entry = new ZipEntry(
                            zipEntryFile.getEntryName() + "/");
                    zos.putNextEntry(entry);
                    zos.closeEntry();
                } else if (zipEntryFile.file.isFile()) {
                    ZipEntry entry = new ZipEntry(zipEntryFile.getEntryName());
                    zos.putNextEntry(entry);

                    // Each file is streamed in 1024-byte chunks and closed in finally before its
                    // entry is closed.
                    FileInputStream in = new FileInputStream(zipEntryFile.file);
                    try {
                        byte[] buffer = new byte[1024];
                        int length;
                        while ((length = in.read(buffer)) > 0) {
                            zos.write(buffer, 0, length);
                        }
                    } finally {
                        in.close();
                    }
                    zos.closeEntry();
                }
            }
        } finally {
            // Closing the ZipOutputStream writes the archive's central directory. Close errors are
            // ignored here.
            if (zos != null) {
                try {
                    zos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static void unzip(File zipFile, File outDir) throws IOException {
        unzip(zipFile, outDir, null);
    }

    /**
     * Prepares outDir first: a non-directory at that path is deleted and replaced. Only mkdir is
     * used, so the parent must exist, and IllegalStateException is thrown if no directory results.
     * With a filter, only accepted entries are extracted.
     */
    public static void unzip(File zipFile, File outDir, ZipEntryFilter filter) throws IOException {
        if (outDir.exists()) {
            if (!outDir.isDirectory()) {
                outDir.delete();
                outDir.mkdir();
            }
        } else {
            outDir.mkdir();
        }
        if (!outDir.isDirectory()) {
            throw new IllegalStateException("Failed prepare dir");
        }

        ZipInputStream zin = null;
        try {
            zin = new ZipInputStream(new FileInputStream(zipFile));
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                if (filter == null || filter.accept(entry)) {
                    String name = entry.getName();
                    // Validated before use. A name such as "../x" that resolves outside outDir
                    // throws IOException and stops the whole extraction, leaving earlier entries
                    // already written.
                    File outFile = entryFile(outDir, name);
                    // A directory entry only creates its folders, and no file is written for it.
                    if (ZipHelper.isDirectory(entry)) {
                        mkdirs(outDir, name);
                        continue;
                    }

                    // Parent folders of a file entry are created here, because an archive may list
                    // a file without a separate entry for its directory. The directory path is
                    // checked with entryFile before mkdirs.
                    String dir = ZipHelper.getDirectory(entry);
                    if (!TextHelper.isEmpty(dir)) {
                        entryFile(outDir, dir);
                        mkdirs(outDir, dir);
                    }

                    // zin must still be readable after this call so getNextEntry can go on to the
                    // following entries.
                    StreamReader.CloseControl.streamToFile(zin, outFile, false);
                }
            }
        } finally {
            if (zin != null) {
                try {
                    zin.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static void packJar(File sourceDir, File destinationFile) throws IOException {
        packJar(sourceDir, destinationFile, null, null);
    }

    public static void packJar(File sourceDir, File destinationFile, String version) throws IOException {
        packJar(sourceDir, destinationFile, version, null);
    }

    /**
     * Always replaces destinationFile. The manifest carries Manifest-Version 1.0, plus
     * Implementation-Version and Main-Class only when those arguments are non-empty.
     */
    public static void packJar(File sourceDir, File destinationFile, String version, String mainClass) throws IOException {
        destinationFile.delete();
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (!TextHelper.isEmpty(version)) {
            manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
        }
        if (!TextHelper.isEmpty(mainClass)) {
            manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, mainClass);
        }

        JarOutputStream target = new JarOutputStream(new FileOutputStream(destinationFile), manifest);
        // Normalised to forward slashes with a trailing slash. Its length is the prefix cut from
        // every entry path. Example: "build/classes" becomes "build/classes/" (14 characters), so
        // build/classes/a/B.class becomes entry "a/B.class".
        String topDir = sourceDir.getPath().replace("\\", "/");
        if (!TextHelper.isEmpty(topDir) && !topDir.endsWith("/")) {
            topDir += "/";
        }
        try {
            addToJar(topDir.length(), sourceDir, target);
        } finally {
            // Closing the JarOutputStream finishes the archive, even when adding entries fails.
            target.close();
        }
    }

    /**
     * Walks the tree depth-first. Each directory gets its own entry before its children, and each
     * file is streamed in 1024-byte chunks. All entry names are source paths with the first
     * jarDirsStartIndex characters removed.
     */
    private static void addToJar(int jarDirsStartIndex, File source, JarOutputStream target) throws IOException {
        BufferedInputStream in = null;
        try {
            if (source.isDirectory()) {
                // the entry path should start from the root jar directory, not the start directory
                String name = source.getPath().replace("\\", "/");
                // The length check skips the root itself. For example, "build/classes" (13
                // characters) is not longer than the 14-character prefix, so the jar gets no entry
                // for it.
                if (!name.isEmpty() && (name.length() > jarDirsStartIndex)) {
                    // The slash is added before cutting, so "build/classes/a" becomes the entry
                    // "a/", which marks it as a directory.
                    if (!name.endsWith("/")) {
                        name += "/";
                    }
                    name = name.substring(jarDirsStartIndex);
                    JarEntry entry = new JarEntry(name);
                    // Entry timestamps come from the source's last-modified time.
                    entry.setTime(source.lastModified());
                    target.putNextEntry(entry);
                    target.closeEntry();
                }

                for (File nestedFile: source.listFiles()) {
                    addToJar(jarDirsStartIndex, nestedFile, target);
                }
                return;
            }

            // Backslashes are converted as for directories, so entry names use "/" on every
            // platform.
            String name = source.getPath().replace("\\", "/").substring(jarDirsStartIndex);
            JarEntry entry = new JarEntry(name);
            entry.setTime(source.lastModified());
            target.putNextEntry(entry);
            in = new BufferedInputStream(new FileInputStream(source));

            byte[] buffer = new byte[1024];
            while (true) {
                int count = in.read(buffer);
                if (count == -1) {
                    break;
                }
                target.write(buffer, 0, count);
            }
            target.closeEntry();

        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Unpack jar by destination dir
     * @param source - source jar
     * @param destinationDir - destination dir
     * @throws IOException
     */
    public static void unpackJar(String source, String destinationDir) throws IOException {
        unpackJar(new File(source), new File(destinationDir));
    }

    /**
     * destinationDir is made with mkdir, so its parent must exist. A directory entry only triggers
     * mkdirs on its parent. A file entry gets its missing parent folders before its bytes are
     * written, overwriting any existing file.
     */
    public static void unpackJar(File source, File destinationDir) throws IOException {
        File dstFile;
        destinationDir.mkdir();
        JarFile jarFile = new JarFile(source);
        try {
            Enumeration<JarEntry> jarEntryEnumeration = jarFile.entries();

            while (jarEntryEnumeration.hasMoreElements()) {
                JarEntry jarEntry = jarEntryEnumeration.nextElement();
                // A name that resolves outside destinationDir throws IOException before anything
                // is written for that entry.
                dstFile = entryFile(destinationDir, jarEntry.getName());
                if (!dstFile.exists()) {
                    dstFile.getParentFile().mkdirs();
                    dstFile = entryFile(destinationDir, jarEntry.getName());
                }
                if (!jarEntry.isDirectory()) {
                    InputStream is = jarFile.getInputStream(jarEntry);
                    try {
                        FileOutputStream fo = new FileOutputStream(dstFile);
                        try {
                            while (is.available() > 0) {
                                fo.write(is.read());
                            }
                        } finally {
                            fo.close();
                        }
                    } finally {
                        is.close();
                    }
                }
            }
        } finally {
            jarFile.close();
        }
    }

    /**
     * Canonicalises both the base directory and the resolved entry, then accepts only the base
     * itself or paths under base plus separator. The separator in the prefix matters: without it,
     * base /out would also accept /outside/x. Example: "../x" under /out resolves to /x and is
     * rejected.
     */
    private static File entryFile(File baseDir, String name) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        File file = new File(baseDir, name);
        String path = file.getCanonicalPath();
        if (!path.equals(basePath) && !path.startsWith(prefix)) {
            throw new IOException("Entry is outside of the target dir: " + name);
        }
        return file;
    }

    /**
     * Returns false both when the path already exists and when creation fails. Callers here ignore
     * the result.
     */
    private static boolean mkdirs(File outDir, String path) {
        File d = new File(outDir, path);
        if (!d.exists()) {
            return d.mkdirs();
        }
        return false;
    }

    /**
     * Looks for the exact name in the parent's listing rather than calling exists(). A File with
     * no parent, such as a bare relative name, therefore always gives false.
     */
    public static boolean isExist(File file) {
        boolean exist = false;

        File parentFile = file.getParentFile();
        if (parentFile != null) {
            String[] list = parentFile.list();
            if (list != null) {
                List<String> fileList = Arrays.asList(list);
                String name = file.getName();
                exist = fileList.contains(name);
            }
        }

        return exist;
    }

    public static boolean isExist(String path) {
        return isExist(new File(path));
    }

    /**
     * Descends levelCount levels, taking the first subdirectory that listFiles returns at each
     * step. listFiles gives no guaranteed order, so this is predictable only when each level has
     * one subdirectory. Example: /r containing only a/b with level 2 gives /r/a/b. A level with no
     * subdirectory throws IllegalStateException naming that level.
     */
    public static File goDeeper(File releaseSourcePath, int levelCount) {
        if (levelCount < 1) {
            throw new IllegalArgumentException("level = " + levelCount);
        }

        File subDir;
        File dir = releaseSourcePath;
        int curLevel = 0;

        while (curLevel < levelCount) {
            ++curLevel;
            File[] files = dir.listFiles(new IsDirectory());
            if ((files != null) && (files.length != 0)) {
                subDir = files[0];
            } else {
                throw new IllegalStateException("Filed go to level " + curLevel
                        + " in " + releaseSourcePath.getAbsolutePath() + " cur dir = " + dir);
            }

            dir = subDir;
        }

        return dir;
    }

    /**
     * Uses the user.dir system property when it is non-empty. Otherwise it returns the parent of a
     * relative File.
     */
    public static File getCurrentDir() {
        String property = System.getProperty("user.dir");
        return TextHelper.isEmpty(property)
                ? (new File("1.txt")).getParentFile()
                : new File(property);
    }

    /**
     * An instance method, unlike the rest. Returns true only after both write and flush succeed,
     * and any exception during writing yields false.
     */
    public boolean writeFileContent(byte[] bytes, File file) {
        boolean success = false;

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(bytes);
            out.flush();
            success = true;
        } catch (Exception ex) {
        } finally {
            try {
                out.close();
            } catch (Exception ex) {
            }
        }

        return success;
    }

    /**
     * The string is split into a list by TextHelper.toList, then written through writeFileStrings.
     */
    public static void writeFileString(String target, String string) {
        writeFileStrings(new File(target), TextHelper.toList(string));
    }

    public static void writeFileString(File targetFile, String string) {
        writeFileStrings(targetFile, TextHelper.toList(string));
    }

    public static void writeFileStrings(String path, ArrayList<String> stringList) {
        writeFileStrings(new File(path), stringList);
    }

    /**
     * Items are joined with "\n", which writeFileItems turns into the platform line separator.
     */
    public static void writeFileStrings(File targetFile, ArrayList<String> stringList) {
        writeFileItems(targetFile, stringList, "\n");
    }

    public static ArrayList<String> filterList(List<String> list, StringFilter filter) {
        return TextHelper.filterList(list, filter);
    }

    public static ArrayList<String> modifyList(ArrayList<String> list, StringModifier modifier) {
        return TextHelper.modifyList(list, modifier);
    }

    /**
     * A null separator means "\n", written through BufferedWriter.newLine as the platform line
     * separator. Any other separator is written as-is. No separator follows the last item, so
     * ["a","b","c"] with ", " gives "a, b, c". The file is overwritten as UTF-8, an empty list
     * leaves it empty, and IOException is logged.
     */
    public static void writeFileItems(File targetFile, ArrayList<String> list, String separator) {
        if (separator == null) separator = "\n";
        final boolean newLineSeparator = separator.equals("\n");

        // Makes sure the file exists first. The existence check then skips writing if creation
        // failed.
        createFile(targetFile);
        if (targetFile.exists()) {
            try {
                BufferedWriter bufferedWriter
                        = new BufferedWriter(
                            new OutputStreamWriter(new FileOutputStream(targetFile), "UTF-8"));

                try {
                    // Stops one short of the end so the separator only goes between items. The
                    // last item is written separately below.
                    for (int i = 0; i < list.size() - 1; i ++) {
                        String line = list.get(i);
                        bufferedWriter.write(line);
                        if (newLineSeparator) {
                            bufferedWriter.newLine();
                        } else {
                            bufferedWriter.write(separator);
                        }
                    }
                    if (list.size() > 0) {
                        bufferedWriter.write(list.get(list.size() - 1));
                    }

                    bufferedWriter.flush();
                } finally {
                    bufferedWriter.close();
                }

            } catch (IOException e) {
                Tracer.e(e);
            }
        }
    }

    /**
     * Writes items joined by ", " on a single line.
     */
    public static void writeValues(File targetFile, ArrayList<String> valuesList) {
        writeFileItems(targetFile, valuesList, ", ");
    }

    public static String readFile(String path) {
        return readFile(new File(path));
    }

    /**
     * Returns "" when the file cannot be read, and the error is logged.
     */
    public static String readFile(File file) {
        String result = "";
        try {
            result = StreamReader.streamToString(new FileInputStream(file));
        } catch (Exception ex) {
            Tracer.e(ex);
        }
        return result;
    }

    /**
     * Returns null on any failure, so callers must check before using the array.
     */
    public static byte[] fileToBytes(File file) {
        byte[] bytes = null;

        try {
            bytes = StreamReader.streamToBytes(new FileInputStream(file));
        } catch (Exception e) {
            Tracer.e(e);
        }

        return bytes;
    }

    /**
     * Behaves the same as fileToBytes: null on failure, with the error logged.
     */
    public static byte[] readFileBytes(File file) {
        byte[] result = null;
        try {
            result = StreamReader.streamToBytes(new FileInputStream(file));
        } catch (Exception ex) {
            Tracer.e(ex);
        }
        return result;
    }

    public static ArrayList<String> readFileStrings(String path) {
        return readFileStrings(new File(path), null, null);
    }

    public static ArrayList<String> readFileStrings(String path, StringFilter stringFilter) {
        return readFileStrings(new File(path), stringFilter, null);
    }

    public static ArrayList<String> readFileStrings(String path, StringFilter stringFilter, StringModifier modifier) {
        return readFileStrings(new File(path), stringFilter, modifier);
    }

    public static ArrayList<String> readFileStrings(File file) {
        return readFileStrings(file, null, null);
    }

    public static ArrayList<String> readFileStrings(File file, StringFilter stringFilter) {
        return readFileStrings(file, stringFilter, null);
    }

    /**
     * The filter is applied while lines are read, and the modifier afterwards to the kept lines. A
     * read failure is logged and leaves an empty list, which still goes through modifyList.
     */
    public static ArrayList<String> readFileStrings(File file, StringFilter stringFilter, StringModifier modifier) {
        ArrayList<String> list = new ArrayList<>();
        try {
            list = StreamReader.streamToStringList(new FileInputStream(file), stringFilter);
        } catch (IOException ex) {
            Tracer.e(ex);
        }

        return TextHelper.modifyList(list, modifier);
    }

    public static void copyFileStrings(String source, String target) {
        copyFileStrings(new File(source), new File(target), null, null);
    }

    public static void copyFileStrings(String source, String target, StringFilter filter) {
        copyFileStrings(new File(source), new File(target), filter, null);
    }

    public static void copyFileStrings(String source, String target, StringFilter filter, StringModifier modifier) {
        copyFileStrings(new File(source), new File(target), filter, modifier);
    }

    public static void copyFileStrings(File source, File target) {
        copyFileStrings(source, target, null, null);
    }

    public static void copyFileStrings(File source, File target, StringFilter filter) {
        copyFileStrings(source, target, filter, null);
    }

    /**
     * Overwrites target with the filtered and modified lines of source, joined by newlines.
     */
    public static void copyFileStrings(File source, File target, StringFilter filter, StringModifier modifier) {
        writeFileStrings(target, readFileStrings(source, filter, modifier));
    }

    public static void moveFileStrings(String source, String target, StringFilter filter, StringModifier modifier) {
        moveFileStrings(new File(source), new File(target), filter, modifier);
    }

    /**
     * Example: lines a1, b2, a3 with a filter accepting lines that start with "a" send a1 and a3
     * (after the modifier) to target. Source is then rewritten with b2, re-read through
     * Not(filter) without the modifier. The target is written before source is rewritten. A null
     * filter moves every line and leaves source empty.
     */
    public static void moveFileStrings(File source, File target, StringFilter filter, StringModifier modifier) {
        ArrayList<String> filteredStrings = readFileStrings(source, filter, modifier);
        writeFileStrings(target, filteredStrings);
        writeFileStrings(source, filter == null
                ? new ArrayList<String>()
                : readFileStrings(source, new Not(filter), null));
    }

    /**
     * Overwrites file with bytes. A failure is logged and may leave the file empty or partly
     * written.
     */
    public static void bytesToFile(byte[] bytes, File file) {
        createFile(file);
        FileOutputStream out = null;
        try {
            try {
                out = new FileOutputStream(file);
                out.write(bytes);
            } catch (Exception ex) {
                Tracer.e(ex);
            }
        } finally {
            try {
                if (out != null) out.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Returns the start path plus everything below it, in pre-order.
     */
    public static ArrayList<File> findFiles(File fileOrDir) {
        return findFiles(fileOrDir, new ArrayList<File>(), null, null);
    }

    /**
     * Appends to outputList and returns that same list. Each node is added before its children.
     * findFilter limits which children are visited, while addFilter only decides membership, so a
     * directory rejected by addFilter is still walked.
     */
    public static ArrayList<File> findFiles(File fileOrDir, ArrayList<File> outputList, FileFilter findFilter, FileFilter addFilter) {
        if (addFilter == null || addFilter.accept(fileOrDir)) {
            outputList.add(fileOrDir);
        }

        if (fileOrDir.isDirectory()) {
            File[] files = fileOrDir.listFiles(findFilter);
            if (files != null) {
                for (File subFile : files) {
                    findFiles(subFile, outputList, findFilter, addFilter);
                }
            }
        }

        return outputList;
    }

    /**
     * Takes the text after the last dot, so "archive.tar.gz" gives "gz". Requiring the index to be
     * above 0 makes names without a dot, and leading-dot names like ".profile", give "".
     */
    public static String getFileType(String fileName) {
        String extension = "";
        int i = fileName.lastIndexOf('.');
        if (i > 0) {
            extension = fileName.substring(i+1);
        }
        return extension;
    }

}
