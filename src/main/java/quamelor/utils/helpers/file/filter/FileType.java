package quamelor.utils.helpers.file.filter;

/**
 * Accepts files whose name ends with one of the given extensions, ignoring case. Example: ".mp4"
 * accepts "a.MP4" but not "a.mp4.part". Directories are rejected.
 */
public class FileType extends FileFilterBase {

    public FileType(String... extensions) {
        super(extensions);
    }

    @Override
    protected boolean fileFileNameOperation(String extension, String fileName) {
        return fileName.toLowerCase().endsWith(extension.toLowerCase());
    }

    @Override
    protected boolean dirFileNameOperation(String extension, String dirName) {
        return dirName.toLowerCase().endsWith(extension.toLowerCase());
    }
}
