/*
 * Receives a File; VideoEncoder calls it with its output file when encoding ends.
 */
package co.gallavik.internal;

import java.io.File;

public interface FileCallback {
    void accept(File file);
}
