/*
 * Immutable holder for one upload: the video bytes plus the recording id and the numbers that
 * travel beside them.
 */
package co.gallavik.internal;

/**
 * One recording as it is uploaded: the gzipped video and the values sent as headers.
 */
public final class RecordingPayload {
    public final String recordingId;
    public final String appVersion;
    /**
     * The array is stored as given, not copied, so it must not be changed after construction.
     */
    public final byte[] data;
    public final long durationSeconds;
    public final long framesProcessed;
    public final long timestamp;
    public final int width;
    public final int height;
    /**
     * The source size comes from RecordingMetadata and is the root view's, while width and height
     * match the encoded track, as in 320x470 against 240x352.
     */
    public final int sourceWidth;
    public final int sourceHeight;

    public RecordingPayload(String recordingId, String appVersion, byte[] data, long durationSeconds,
                            long framesProcessed, long timestamp, int width, int height,
                            int sourceWidth, int sourceHeight) {
        this.recordingId = recordingId;
        this.appVersion = appVersion;
        this.data = data;
        this.durationSeconds = durationSeconds;
        this.framesProcessed = framesProcessed;
        this.timestamp = timestamp;
        this.width = width;
        this.height = height;
        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;
    }
}
