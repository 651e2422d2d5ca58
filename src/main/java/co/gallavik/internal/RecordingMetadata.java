/*
 * Immutable, serializable record of the app version, the recorded view's size and a finish time in
 * milliseconds; all four fields are set once by the constructor.
 */
package co.gallavik.internal;

import java.io.Serializable;

/**
 * Written beside each recording as <id>.dat with ObjectOutputStream, and read back by the upload
 * worker. The source size is the root view's, the timestamp the time recording finished.
 */
public final class RecordingMetadata implements Serializable {
    /**
     * Kept fixed so stored .dat files stay readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public final String appVersion;
    public final int sourceWidth;
    public final int sourceHeight;
    public final long timestamp;

    public RecordingMetadata(String appVersion, int sourceWidth, int sourceHeight, long timestamp) {
        this.appVersion = appVersion;
        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;
        this.timestamp = timestamp;
    }
}
