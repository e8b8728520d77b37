package quamelor.utils.helpers.file.zip;

import java.io.File;
import java.util.HashMap;

/**
 * Pairs a source file with the name it will get inside a zip. fixName may rewrite that name when
 * it clashes with an entry already collected.
 */
public final class ZipEntryFile {
    private final static String DUP_SUFFIX = "_dup";
    private final static int DUP_SUFFIX_LENGTH = DUP_SUFFIX.length();

    private static final boolean PRINT_LOG = false;

    public final File file;
    private String entryName;

    public ZipEntryFile(File file, String entryName) {
        this.file = file;
        this.entryName = entryName;
    }

    public String getEntryName() {
        return this.entryName;
    }

    /**
     * Change ZipEntryFile name in case when there is already a file with that name
     * @param zipArchiveNames have the list of file names for checking
     */
    public void fixName(HashMap<String, ZipEntryFile> zipArchiveNames) {
        String newZipName = entryName;
        if (zipArchiveNames.containsKey(newZipName)) {
            boolean fileIsDirectory = file.isDirectory();
            ZipEntryFile prevFile = zipArchiveNames.get(newZipName);
            boolean prevFileIsDirectory = prevFile.file.isDirectory();

            // Two directories with the same name keep that name, so their contents merge.
            if (fileIsDirectory && prevFileIsDirectory) {
                // both are dirs, so we can collapse them
            }
            else {
                // A trailing number after the last "_dup" is stripped and the smallest free number
                // is picked. If "a.txt" is taken it becomes "a.txt_dup1"; if "a.txt_dup1" is also
                // taken it becomes "a.txt_dup2". Non-numeric text after "_dup" is kept, and a new
                // "_dup" is appended after it.
                int dupPos = newZipName.lastIndexOf(DUP_SUFFIX);
                if (dupPos > -1) {
                    try {
                        Integer num = Integer.valueOf(newZipName.substring(dupPos + DUP_SUFFIX_LENGTH));
                        newZipName = newZipName.substring(0, dupPos + DUP_SUFFIX_LENGTH);
                    }
                    catch (Exception e) {
                        // no number in the end of name, no suffix number
                    }
                }

                if (!newZipName.endsWith(DUP_SUFFIX)) {
                    newZipName += DUP_SUFFIX;
                }

                int suffix = 1;
                while (zipArchiveNames.containsKey(newZipName + suffix)) {
                    suffix++;
                }

                newZipName = newZipName + suffix;
            }
        }

        entryName = newZipName;
    }
}
