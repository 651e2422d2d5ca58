/*
 * Uploads one recorded session replay as a WorkManager background job. doWork reads the API key,
 * the device id and the paths of a video file and its serialized metadata from the input data. It
 * then loads and gzips the video, reads its duration, size and frame rate with MediaExtractor, and
 * builds a RecordingPayload. Recordings that are unreadable, outside the allowed duration range or
 * past the attempt limit are discarded by deleting their parent directory. uploadRecording posts
 * the payload as a multipart request with descriptive headers, and the HTTP status decides between
 * success, permanent failure and retry.
 */
package co.gallavik.vexoanalytics;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import co.gallavik.internal.FileUtils;
import co.gallavik.internal.RecordingMetadata;
import co.gallavik.internal.RecordingPayload;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SessionReplayWorker extends Worker {

    private static final String KEY_ANALYTICS_TAG = "VexoAnalytics";

    /**
     * Optional request headers; uploadRecording adds each one only when its input value is
     * non-null.
     */
    private static final String EXPO_CHANNEL_RECORDINGS_HEADER = "x-vexo-recordings-expo-channel";
    private static final String EXPO_UPDATE_ID_RECORDINGS_HEADER = "x-vexo-recordings-expo-update-id";

    public SessionReplayWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    public Result doWork() {
        // Both credentials are required. If either is missing, or either path is null or empty,
        // control falls through to the final failure without touching any files.
        String apiKey = getInputData().getString("session_replay_api_key");
        String deviceId = getInputData().getString("session_replay_device_id");
        if (apiKey != null && deviceId != null) {
            String recordingPath = getInputData().getString("session_replay_recording_uri");
            if (recordingPath != null) {
                if (!recordingPath.isEmpty()) {
                    String metadataPath = getInputData().getString("session_replay_metadata_uri");
                    if (metadataPath != null) {
                        if (!metadataPath.isEmpty()) {
                            File recordingFile = new File(recordingPath);
                            // getRunAttemptCount starts at 0, so runs 0, 1 and 2 may upload. A
                            // fourth run deletes the whole session directory (the recording's
                            // parent, which also holds the metadata file) and stops for good.
                            if (getRunAttemptCount() >= 3) {
                                FileUtils.deleteRecursively(recordingFile.getParentFile());
                                return Result.failure();
                            }
                            File metadataFile = new File(metadataPath);
                            boolean recordingFileExists = recordingFile.exists();
                            boolean metadataFileExists = metadataFile.exists();
                            // Half of the pair can never be uploaded on its own, so the directory
                            // is cleared instead of retried.
                            if (!recordingFileExists || !metadataFileExists) {
                                FileUtils.deleteRecursively(recordingFile.getParentFile());
                                return Result.failure();
                            }
                            RecordingPayload payload;
                            try {
                                // The whole recording is loaded into memory so it can be gzipped
                                // in one pass; the file itself stays on disk for MediaExtractor
                                // below.
                                FileInputStream recordingStream = new FileInputStream(recordingFile.getAbsolutePath());
                                int recordingSize = (int) recordingStream.getChannel().size();
                                byte[] recordingBytes = new byte[recordingSize];
                                recordingStream.read(recordingBytes);
                                recordingStream.close();
                                FileInputStream metadataStream = new FileInputStream(metadataFile.getAbsolutePath());
                                // The metadata file holds one Java-serialized RecordingMetadata,
                                // written next to the video when the recording completes.
                                ObjectInputStream objectStream = new ObjectInputStream(metadataStream);
                                RecordingMetadata metadata = (RecordingMetadata) objectStream.readObject();
                                objectStream.close();
                                metadataStream.close();
                                // The raw length is only an initial capacity. The gzip stream must
                                // be closed before toByteArray so its trailer is flushed into the
                                // buffer.
                                ByteArrayOutputStream compressedStream = new ByteArrayOutputStream(recordingSize);
                                OutputStream gzipStream = new GZIPOutputStream(compressedStream);
                                gzipStream.write(recordingBytes);
                                gzipStream.close();
                                byte[] compressedBytes = compressedStream.toByteArray();
                                compressedStream.close();
                                // The extractor is opened on the file path only to read the first
                                // track's format. It is released on every path: on setDataSource
                                // failure before rethrowing, right after reading the format, and
                                // when there are no tracks.
                                MediaExtractor extractor = new MediaExtractor();
                                try {
                                    extractor.setDataSource(recordingFile.getPath());
                                } catch (IOException e) {
                                    extractor.release();
                                    throw e;
                                }
                                if (extractor.getTrackCount() != 0) {
                                    MediaFormat trackFormat = extractor.getTrackFormat(0);
                                    extractor.release();
                                    long framesProcessed = 0L;
                                    // Integer division truncates: durationUs 12,500,000 gives 12
                                    // seconds, and with a frame-rate of 15 framesProcessed becomes
                                    // 180. Without a frame-rate key framesProcessed stays 0.
                                    long durationSeconds = trackFormat.getLong("durationUs") / 1000000L;
                                    int height = trackFormat.getInteger("height");
                                    int width = trackFormat.getInteger("width");
                                    if (trackFormat.containsKey("frame-rate")) {
                                        framesProcessed = trackFormat.getInteger("frame-rate") * durationSeconds;
                                    }
                                    // The file name without its extension becomes the recording id
                                    // used in the upload URL; for example, abc.mp4 gives abc.
                                    String recordingId = FileUtils.baseName(recordingFile.getName());
                                    payload = new RecordingPayload(recordingId, metadata.appVersion, compressedBytes,
                                            durationSeconds, framesProcessed, metadata.timestamp, width, height,
                                            metadata.sourceWidth, metadata.sourceHeight);
                                } else {
                                    extractor.release();
                                    Log.w(KEY_ANALYTICS_TAG, "Could not get metadata from session replay");
                                    payload = null;
                                }
                            } catch (Exception e) {
                                payload = null;
                            }
                            // Unreadable recordings are deleted instead of retried, since a retry
                            // would read the same bytes.
                            if (payload == null) {
                                Log.e(KEY_ANALYTICS_TAG, "Failed to read session replay. Discarding it.");
                                FileUtils.deleteRecursively(recordingFile.getParentFile());
                                return Result.failure();
                            }
                            // The range is inclusive at both ends and is compared against the
                            // truncated whole seconds. With the defaults a 4-second clip is
                            // dropped, while clips of 5 and 300 seconds are kept.
                            double maxDuration = getInputData().getDouble("session_replay_max_duration", 300.0d);
                            double minDuration = getInputData().getDouble("session_replay_min_duration", 5.0d);
                            double recordingDuration = payload.durationSeconds;
                            if (recordingDuration > maxDuration || recordingDuration < minDuration) {
                                Log.i(KEY_ANALYTICS_TAG, "Session replay duration outside of range. Discarding it.");
                                FileUtils.deleteRecursively(recordingFile.getParentFile());
                                return Result.failure();
                            }
                            String expoChannel = getInputData().getString("session_replay_expo_channel");
                            String expoUpdateId = getInputData().getString("session_replay_expo_update_id");
                            // try-with-resources closes the response on every branch. A 2xx status
                            // deletes the files and succeeds. A 401 deletes them and fails, since
                            // the key was rejected. Any other status keeps the files and asks
                            // WorkManager to retry.
                            try (Response response = uploadRecording(apiKey, deviceId, payload, expoChannel, expoUpdateId)) {
                                if (response.isSuccessful()) {
                                    FileUtils.deleteRecursively(recordingFile.getParentFile());
                                    return Result.success();
                                } else if (response.code() == 401) {
                                    FileUtils.deleteRecursively(recordingFile.getParentFile());
                                    return Result.failure();
                                } else {
                                    return Result.retry();
                                }
                            } catch (IOException e) {
                                Log.w(KEY_ANALYTICS_TAG, String.format("Unable to send session replay: %s", e.getMessage()));
                                return Result.retry();
                            }
                        }
                    }
                }
            }
        }
        return Result.failure();
    }

    /**
     * Sends the gzipped bytes as a single multipart form part named file and returns the executed
     * response unclosed, so the caller must close it. Throws IOException on network failure; HTTP
     * error statuses come back as a normal response.
     */
    public static Response uploadRecording(String apiKey, String deviceId, RecordingPayload payload, String expoChannel, String expoUpdateId) throws IOException {
        MultipartBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", "video.gz", RequestBody.create(payload.data, MediaType.parse("application/gzip")))
                .build();

        // Numeric payload fields travel as decimal strings in custom headers. The base URL comes
        // from a system property with a built-in default, and the device id and recording id form
        // the path.
        Request.Builder requestBuilder = new Request.Builder()
                .header("x-vexo-recordings-duration-in-seconds", String.valueOf(payload.durationSeconds))
                .header("x-vexo-recordings-frames-processed", String.valueOf(payload.framesProcessed))
                .header("x-vexo-recordings-timestamp", String.valueOf(payload.timestamp))
                .header("x-vexo-recordings-width", String.valueOf(payload.width))
                .header("x-vexo-recordings-height", String.valueOf(payload.height))
                .header("x-vexo-recordings-source-width", String.valueOf(payload.sourceWidth))
                .header("x-vexo-recordings-source-height", String.valueOf(payload.sourceHeight))
                .header("x-vexo-recordings-app-version", payload.appVersion)
                .header("X-Api-Key", apiKey)
                .header("Content-Encoding", "gzip")
                .url(String.format("%s/devices/%s/recordings/%s", System.getProperty("co.gallavik.vexoanalytics.server", "https://api.analytics.example"), deviceId, payload.recordingId))
                .post(body);

        if (expoChannel != null) {
            requestBuilder.header(EXPO_CHANNEL_RECORDINGS_HEADER, expoChannel);
        }
        if (expoUpdateId != null) {
            requestBuilder.header(EXPO_UPDATE_ID_RECORDINGS_HEADER, expoUpdateId);
        }

        Request request = requestBuilder.build();
        // A new client is built for each upload, and execute blocks until the response arrives,
        // which suits the worker's background thread.
        OkHttpClient client = new OkHttpClient();
        return client.newCall(request).execute();
    }
}
