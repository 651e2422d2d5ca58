/*
 * Static file helpers: strip a name's extension, sum a directory's size, list a directory's
 * entries oldest first, and delete a file or a directory's entries.
 */
package co.gallavik.internal;

import java.io.File;
import java.util.Arrays;

public abstract class FileUtils {
    public static String baseName(String filename) {
        if (filename == null || filename.isEmpty()) return filename;

        // Matches from the first dot that is not the very first character to the end, so
        // "abc.tar.mp4" gives "abc" and ".hidden" stays as is.
        String extRegex = "(?<!^)[.]" + ".*";
        return filename.replaceAll(extRegex, "");
    }

    public static long directorySize(File dir) {
        long length = 0;
        File[] files = dir.listFiles();
        // listFiles gives null for a non-directory or an I/O error, which counts as size 0.
        if (files == null) {
            return length;
        }

        for (File file : files) {
            if (file.isFile()) {
                length += file.length();
            } else if (file.isDirectory()){
                length += directorySize(file);
            }
        }

        return length;
    }

    public static File[] listFilesOldestFirst(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return null;
        }

        Arrays.sort(files, (f1, f2) -> {
            return Long.compare(f1.lastModified(), f2.lastModified());
        });

        return files;
    }

    public static void deleteRecursively(File file) {
        if (file == null) {
            return;
        }
        if (!file.isDirectory()) {
            file.delete();
            return;
        }

        // File is a directory
        File[] files = file.listFiles();
        for (File f : files) {
            f.delete();
        }

        file.delete();
    }
}
