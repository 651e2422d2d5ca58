/*
 * Immutable snapshot of recording options read from a loosely typed map, where each key that is
 * missing or holds a value of the wrong type falls back to a fixed default.
 */
package co.gallavik.internal;

import java.util.Map;

public final class RecordingSettings {
    public final boolean isBlurred;
    public final boolean isDisabled;
    public final int minDuration;
    public final int maxDuration;
    public final boolean canRecord;
    public final String recordingNetwork;
    public final String recordingQuality;
    public final String androidRecordingColorFormat;
    public final String expoUpdateId;
    public final String expoChannel;

    public RecordingSettings(Map<String,Object> object) {
        this.canRecord = readBoolean(object, "canRecord", true);
        readBoolean(object, "fetchTracked", true);
        this.isBlurred = readBoolean(object, "isBlurred", false);
        this.minDuration = readInt(object, "minDuration", 0);
        // The uploader passes the min and max duration on to its upload job as doubles.
        this.maxDuration = readInt(object, "maxDuration", 900);
        this.recordingNetwork = readString(object, "recordingNetwork", "wifi");
        this.recordingQuality = readString(object, "recordingQuality", "low");
        this.isDisabled = readBoolean(object, "isDisabled", false);
        // Stored as a name only; nothing in this class maps it to a numeric codec color format.
        this.androidRecordingColorFormat = readString(object, "androidRecordingColorFormat", "YUV420SemiPlanar");
        this.expoChannel = readString(object, "expoChannel", null);
        this.expoUpdateId = readString(object, "expoUpdateId", null);
    }

    /**
     * A present key with a non-Boolean value, such as the string "true", also yields the default.
     */
    public static boolean readBoolean(Map<String,Object> obj, String key, boolean defaultValue) {
        final Object value = obj.get(key);
        if (value instanceof Boolean) {
            return (boolean) value;
        }
        return defaultValue;
    }
    /**
     * Accepts only Double values and truncates them, so 12.9 gives 12 and -0.5 gives 0; an Integer
     * or Long under the key yields the default instead.
     */
    public static int readInt(Map<String,Object> obj, String key, int defaultValue) {
        final Object value = obj.get(key);
        if (value instanceof Double) {
            return ((Double) value).intValue();
        }
        return defaultValue;
    }
    public static String readString(Map<String,Object> obj, String key, String defaultValue) {
        final Object value = obj.get(key);
        if (value instanceof String) {
            return (String) value;
        }
        return defaultValue;
    }
}
