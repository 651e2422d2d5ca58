/*
 * Checked, message-only exception that configure, startRecording, stopRecording and blurImage
 * throw in the tests.
 */
package co.gallavik.vexoanalytics;

/**
 * A checked mistake in how the host app calls VexoAnalytics, or an image that cannot be decoded.
 */
public class VexoAnalyticsException extends Exception {
    public VexoAnalyticsException(String message) {
        super(message);
    }
}
