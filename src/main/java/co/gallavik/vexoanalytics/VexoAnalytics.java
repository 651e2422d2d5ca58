/*
 * Ties screen recording to background upload. configure must run first with an activity. Its first
 * call creates a private recordings directory, a SessionReplayUploader and a SessionRecorder on
 * the window's root view, and registers this object as the recorder's listener. Calls that carry
 * credentials and settings refresh the settings and hand them to the uploader. startRecording
 * trims stored recordings, picks a video config and color format from the settings, and starts the
 * recorder into a per-session directory. When the recorder finishes, onRecordingComplete writes a
 * metadata file next to the video and queues both for upload, while blurImage is a standalone
 * base64 image helper.
 */
package co.gallavik.vexoanalytics;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodecInfo;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import co.gallavik.internal.FileUtils;
import co.gallavik.internal.RecordingListener;
import co.gallavik.internal.RecordingMetadata;
import co.gallavik.internal.RecordingSettings;
import co.gallavik.internal.SessionRecorder;
import co.gallavik.internal.SessionReplayUploader;
import co.gallavik.internal.SizedFile;
import co.gallavik.internal.VideoConfig;

import com.google.android.renderscript.Toolkit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.Map;

public final class VexoAnalytics implements RecordingListener {
    /**
     * The first successful configure sets these fields. startRecording and stopRecording treat a
     * non-null activityRef as the sign that setup finished.
     */
    public SessionReplayUploader uploader;
    public SessionRecorder recorder;
    public RecordingSettings config;
    /**
     * Held weakly so this object does not keep the activity alive.
     */
    public WeakReference<Activity> activityRef;
    /**
     * Each session gets its own subdirectory here, named by its session id; deleting that
     * subdirectory removes both the video and its metadata.
     */
    public File recordingsDir;

    public void configure(String apiKey,
                          String deviceId,
                          Map<String, Object> settings,
                          Activity activity) throws VexoAnalyticsException {
        if (activity != null) {
            // Setup runs only once per instance. Later calls with another activity keep the first
            // activity, recorder and directory, and only refresh the settings below.
            if (this.activityRef == null) {
                this.activityRef = new WeakReference<>(activity);
                Context context = this.activityRef.get().getApplicationContext();
                // getDir creates or opens an app-private directory named after the files
                // directory's name; the recordings live in a fixed subdirectory of it.
                File dir = context.getDir(context.getFilesDir().getName(), Context.MODE_PRIVATE);
                this.recordingsDir = new File(dir, "co.gallavik.vexoanalytics");
                if (this.recordingsDir.exists() || this.recordingsDir.mkdir()) {
                    this.uploader = new SessionReplayUploader(context, recordingsDir);
                    // The settings may be null here; the block below replaces this config whenever
                    // full credentials are given.
                    this.config = new RecordingSettings(settings);
                    View view = this.activityRef.get().getWindow().getDecorView().getRootView();
                    this.recorder = new SessionRecorder(view);
                    this.recorder.listener = this;
                } else {
                    // Lets the next configure try the setup again.
                    this.activityRef = null;
                    throw new VexoAnalyticsException("Could not create session replays directory");
                }
            }
            if (apiKey != null && deviceId != null && settings != null) {
                this.config = new RecordingSettings(settings);
                // A config that forbids recording stops an existing recorder at once, so a running
                // session ends when settings change.
                if (this.recorder != null && (!this.config.canRecord || this.config.isDisabled)) {
                    this.recorder.stop();
                }
                this.uploader.apiKey = apiKey;
                this.uploader.deviceId = deviceId;
                this.uploader.settings = this.config;
                // Credentials and settings are stored on the uploader before uploadPending runs;
                // onRecordingComplete later checks these same three fields before queueing.
                this.uploader.uploadPending(this.uploader.context);
            }
            return;
        }
        throw new VexoAnalyticsException("Main activity cannot be null");
    }

    public void startRecording(String sessionId) throws VexoAnalyticsException {
        if (this.activityRef != null) {
            // Refusal is only logged, not thrown, so callers cannot tell it apart from a start.
            if (this.recorder.recording || !this.config.canRecord || this.config.isDisabled) {
                Log.d("VexoAnalytics", "Recording not allowed");
                return;
            }
            if (this.recordingsDir.isDirectory()) {
                SizedFile size = null;
                File oldestFile = null;
                long totalSize = 0;
                // Only subdirectories count, each being one session. The oldest is the one with
                // the smallest lastModified, and totalSize sums the sizes of all of them.
                File[] files = this.recordingsDir.listFiles();
                if (files != null) {
                    for (File f : files) {
                        if (f.isDirectory()) {
                            if (oldestFile == null || f.lastModified() < oldestFile.lastModified()) {
                                oldestFile = f;
                            }
                            totalSize += FileUtils.directorySize(f);
                        }
                    }
                    // Integer division rounds down, so 52,428,799 bytes counts as 49 MB and
                    // 52,428,800 bytes as 50 MB.
                    totalSize /= 1048576; // bytes -> MB
                    size = new SizedFile(oldestFile, totalSize);
                }

                // Drop the oldest recording once stored recordings reach 50 MB
                if (size != null) {
                    // Only one directory, the oldest, is removed per start, so the total can still
                    // be at or above 50 MB afterwards.
                    if (size.length >= 50L) {
                        if (size.file != null) {
                            FileUtils.deleteRecursively(size.file);
                        }
                    }
                }
                File sessionDir = new File(this.recordingsDir, sessionId);
                // mkdir fails if the session directory already exists, so a reused session id only
                // logs and does not start a second recording.
                if (sessionDir.mkdir()) {
                    File outputFile = new File(sessionDir, String.format("%s.mp4", sessionId));
                    this.recorder.blurEnabled = this.config.isBlurred;
                    String recordingQuality = this.config.recordingQuality;
                    // A null quality means "low". Any unknown name leaves the recorder's previous
                    // config unchanged.
                    if (recordingQuality == null) {
                        recordingQuality = "low";
                    }
                    VideoConfig videoConfig;
                    // Each known quality builds a fresh VideoConfig and sizes it with
                    // computeOutputSize from the root view's current width and height.
                    switch (recordingQuality) {
                        case "very-low": {
                            int width = this.recorder.view.getWidth();
                            int height = this.recorder.view.getHeight();
                            videoConfig = new VideoConfig(325440, 2, 360);
                            videoConfig.computeOutputSize(width, height);
                            this.recorder.config = videoConfig;
                            break;
                        }
                        case "medium": {
                            int width = this.recorder.view.getWidth();
                            int height = this.recorder.view.getHeight();
                            videoConfig = new VideoConfig(579840, 5, 640);
                            videoConfig.computeOutputSize(width, height);
                            this.recorder.config = videoConfig;
                            break;
                        }
                        case "low": {
                            int width = this.recorder.view.getWidth();
                            int height = this.recorder.view.getHeight();
                            videoConfig = new VideoConfig(325440, 3, 480);
                            videoConfig.computeOutputSize(width, height);
                            this.recorder.config = videoConfig;
                            break;
                        }
                        case "high": {
                            int width = this.recorder.view.getWidth();
                            int height = this.recorder.view.getHeight();
                            videoConfig = new VideoConfig(579840, 15, 720);
                            videoConfig.computeOutputSize(width, height);
                            this.recorder.config = videoConfig;
                            break;
                        }
                        default:
                            break;
                    }
                    // The recorder receives the configured maximum duration on each start, so a
                    // settings change takes effect with the next recording.
                    this.recorder.maxDurationSeconds = this.config.maxDuration;
                    String androidRecordingColorFormat = this.config.androidRecordingColorFormat;
                    // Any name other than "YUV420Planar" ends up as 21, the format Yuv420SemiPlanarConverter
                    // reports.
                    if (androidRecordingColorFormat.equals("YUV420Planar")) {
                        this.recorder.colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
                    } else if (!androidRecordingColorFormat.equals("YUV420SemiPlanar")) {
                        Log.w("ScreenRecorder", String.format("Unknown format name: %s. Defaulting to YUV420SemiPlanar", androidRecordingColorFormat));
                        this.recorder.colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
                    } else {
                        this.recorder.colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
                    }
                    // The result arrives later through onRecordingComplete, since this object is
                    // the recorder's listener.
                    this.recorder.start(outputFile);
                    return;
                }
                Log.d("VexoAnalytics", "Could not create session replay directory");
                return;
            }
            // A recordings path that exists but is not a directory is a hard error, unlike the
            // logged refusals above.
            throw new IllegalArgumentException("The provided file is not a directory.");
        }
        throw new VexoAnalyticsException("Module is not configured");
    }

    public void stopRecording() throws VexoAnalyticsException {
        if (this.activityRef != null) {
            // Stopping while idle does nothing, so repeated stop calls return quietly.
            if (!this.recorder.recording) return;
            this.recorder.stop();
        } else {
            throw new VexoAnalyticsException("Module is not configured");
        }
    }

    /**
     * Decodes a base64 image, blurs it with the RenderScript Toolkit at the given radius and
     * returns it as base64 PNG. PNG is lossless, so the quality value 100 has no effect.
     * Base64.DEFAULT output contains line breaks.
     */
    public String blurImage(String base64Image, int radius) throws VexoAnalyticsException {
        byte[] b = Base64.decode(base64Image, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
        if (bitmap != null) {
            Bitmap blurredBitmap = Toolkit.INSTANCE.blur(bitmap, radius);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            blurredBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            byte[] bytes = byteArrayOutputStream.toByteArray();
            return Base64.encodeToString(bytes, Base64.DEFAULT);
        } else {
            throw new VexoAnalyticsException("Could not decode image to bitmap");
        }
    }

    @Override
    public void onRecordingComplete(File recordingFile) {
        // Called by the recorder; a null file leaves nothing to store or upload.
        if (recordingFile == null) {
            return;
        }
        // Settings may have changed during recording; if recording is now disallowed, the finished
        // video is deleted instead of uploaded.
        if (!this.config.canRecord || this.config.isDisabled) {
            FileUtils.deleteRecursively(recordingFile.getParentFile());
            return;
        }
        String recordingFilename = FileUtils.baseName(recordingFile.getName());
        File dir = recordingFile.getParentFile();
        // The timestamp is taken when recording completes, not when it starts, and the root view's
        // current size is stored with it.
        long timestamp = System.currentTimeMillis();
        View view = this.activityRef.get().getWindow().getDecorView().getRootView();
        // Stays empty if the activity is gone or the package lookup fails; the worker sends it as
        // the app-version header.
        String appVersion = "";
        if (this.activityRef.get() != null) {
            try {
                appVersion = this.activityRef.get().getApplicationContext().getPackageManager()
                        .getPackageInfo(this.activityRef.get().getApplicationContext().getPackageName(), 0)
                        .versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("VexoAnalytics", "Failed to get app version." + e.getMessage());
            }
        }
        RecordingMetadata metadata = new RecordingMetadata(appVersion, view.getWidth(), view.getHeight(), timestamp);
        // The metadata file shares the video's base name; for example, abc.mp4 gets abc.dat in the
        // same directory, so deleting the directory removes both.
        File metadataFile = new File(dir, String.format("%s.dat", recordingFilename));
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(metadataFile);
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(metadata);
            objectOutputStream.close();
            fileOutputStream.close();
        } catch (IOException e) {
            Log.d("VexoAnalytics", String.format("Could not create session replay metadata file: %s", e.getMessage()));
            metadataFile = null;
        }
        // Failed to create metadata file. Delete recording
        if (metadataFile == null) {
            FileUtils.deleteRecursively(recordingFile.getParentFile());
            return;
        }
        // Without credentials and settings the files are left on disk; otherwise the uploader
        // queues both the video path and the metadata path.
        if (this.uploader.apiKey == null || this.uploader.deviceId == null || this.uploader.settings == null) {
            Log.d("VexoAnalytics", "Session replay uploader not configured");
        } else {
            this.uploader.enqueueUpload(this.uploader.context, recordingFile, metadataFile);
        }
    }
}
