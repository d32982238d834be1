package pl.com.norveno.android.libs.commons.io;

import java.io.File;

/**
 * Static helpers for files and directories.
 */
public final class FileHelper {

    private FileHelper() {
    }

    /**
     * Returns the file in the same parent directory with the last extension removed, e.g.
     * "dir/roads.shp" gives "dir/roads" and "dir/a.b.zip" gives "dir/a.b". A name without a dot,
     * or whose only dot is the first character (".hidden"), is kept unchanged.
     */
    public static File getFileWithoutExtension(File file) {
        String name = file.getName();
        int dotIndex = name.lastIndexOf('.');
        if (dotIndex <= 0) {
            return file;
        }
        return new File(file.getParentFile(), name.substring(0, dotIndex));
    }

    /**
     * Returns the last extension of the file name without the dot, e.g. "data.ZIP" gives "ZIP".
     * A name without an extension (no dot, a leading dot only, or a trailing dot) gives an empty
     * string, never null.
     */
    public static String getExtensionOfFile(File file) {
        String name = file.getName();
        int dotIndex = name.lastIndexOf('.');
        if (dotIndex <= 0) {
            return "";
        }
        return name.substring(dotIndex + 1);
    }

    /**
     * Deletes the directory together with all its files and subdirectories. A plain file is just
     * deleted. Deletion continues past entries that cannot be removed.
     *
     * @return true if the directory (or file) no longer exists afterwards
     */
    public static boolean deleteDirectoryWithContent(File directory) {
        if (directory == null || !directory.exists()) {
            return true;
        }
        if (directory.isDirectory()) {
            File[] children = directory.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteDirectoryWithContent(child);
                }
            }
        }
        return directory.delete() || !directory.exists();
    }
}
