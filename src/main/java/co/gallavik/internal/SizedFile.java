/*
 * Pairs a file with a length fixed at construction, not read from disk.
 */
package co.gallavik.internal;

import java.io.File;

public final class SizedFile {
    public final File file;
    public final long length;

    public SizedFile(File file, long length) {
        this.file = file;
        this.length = length;
    }
}
