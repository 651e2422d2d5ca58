/*
 * Receives the finished recording file; SessionRecorder forwards VideoEncoder's completion to it.
 */
package co.gallavik.internal;

import java.io.File;

public interface RecordingListener {
    void onRecordingComplete(File outputFile);
}
