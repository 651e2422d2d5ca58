/*
 * Finds saved session recordings and hands each to WorkManager as a one-time upload job for
 * SessionReplayWorker. uploadPending scans recordingsDir on a single background thread, oldest
 * entry first, expecting each directory named X to hold X.dat and X.mp4, and calls enqueueUpload
 * for each one with metadata. apiKey, deviceId and settings must be assigned first; uploadPending
 * returns early without them, and enqueueUpload reads settings directly.
 */
package co.gallavik.internal;

import android.content.Context;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import co.gallavik.vexoanalytics.SessionReplayWorker;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class SessionReplayUploader {
    public final Context context;
    public final File recordingsDir;
    public String apiKey;
    public String deviceId;
    public RecordingSettings settings;
    /**
     * One thread, so overlapping uploadPending calls run their scans one after another.
     */
    public final ExecutorService executor;

    public SessionReplayUploader(Context context, File recordingsDir) {
        this.context = context;
        this.executor = Executors.newFixedThreadPool(1);
        this.recordingsDir = recordingsDir;
    }

    public void enqueueUpload(Context context, File recordingFile, File metadataFile) {
        Data inputData = new Data.Builder()
                .putString("session_replay_recording_uri", recordingFile.getPath())
                .putString("session_replay_metadata_uri", metadataFile.getPath())
                .putDouble("session_replay_max_duration", settings.maxDuration)
                .putDouble("session_replay_min_duration", settings.minDuration)
                .putString("session_replay_api_key", apiKey)
                .putString("session_replay_device_id", deviceId)
                .putString("session_replay_expo_channel", settings.expoChannel)
                .putString("session_replay_expo_update_id", settings.expoUpdateId)
                .build();

        // Only the exact string "wifi" requires an unmetered network; any other value allows any
        // connection.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(
                        settings.recordingNetwork.equals("wifi") ? NetworkType.UNMETERED : NetworkType.CONNECTED
                )
                .build();

        // Retries from the worker wait a linearly growing delay starting at 10 seconds.
        OneTimeWorkRequest uploadWorkRequest =
                new OneTimeWorkRequest.Builder(SessionReplayWorker.class)
                        .setInputData(inputData)
                        .setConstraints(constraints)
                        .setBackoffCriteria(
                                BackoffPolicy.LINEAR,
                                10, TimeUnit.SECONDS)
                        .build();

        try {
            // The job name is the file name up to its first non-leading dot, e.g. "abc.mp4" gives
            // "abc"; with KEEP, a second scan while that job is pending or running adds nothing.
            String recordingId = FileUtils.baseName(recordingFile.getName());
            WorkManager.getInstance(context)
                    .enqueueUniqueWork(recordingId, ExistingWorkPolicy.KEEP, uploadWorkRequest);
        } catch (IllegalStateException e) {
            Log.e("VexoAnalytics", "Cannot enqueue session replay. WorkManager is not initialized");
        }
    }

    public void uploadPending(Context context) {
        if (apiKey == null || deviceId == null || settings == null) {
            Log.d("VexoAnalytics", "Session replay uploader not configured");
            return;
        }

        Log.d("VexoAnalytics", "Checking for session replays to upload");
        executor.execute(() -> {
            try {
                // Null when recordingsDir is not a directory or cannot be listed.
                final File[] recordingDirs = FileUtils.listFilesOldestFirst(recordingsDir);
                if (recordingDirs == null) {
                    Log.d("VexoAnalytics", "No session replays to check for upload.");
                    return;
                }
                for (int i = 0; i < recordingDirs.length; i++) {
                    File dir = recordingDirs[i];
                    File metadataFile = new File(dir, String.format("%s.dat", dir.getName()));
                    File recordingFile = new File(dir, String.format("%s.mp4", dir.getName()));

                    // Only the metadata file's presence is checked; the .mp4 path is passed on
                    // whether or not it exists.
                    if (!metadataFile.exists()) {
                        // Without metadata the newest directory is skipped and older ones are deleted.
                        final boolean isLast = i + 1 >= recordingDirs.length;
                        // A plain file at the top level has no X.dat inside it either, so it too
                        // is deleted unless it sorts last.
                        if (isLast) {
                            continue;
                        }
                        FileUtils.deleteRecursively(dir);
                        continue;
                    }

                    enqueueUpload(context, recordingFile, metadataFile);
                }
            } catch (Exception e) {
                // Any failure ends the whole scan; later entries wait for the next call.
                Log.d("VexoAnalytics", String.format("Unexpected error: %s", e.getMessage()));
            }
        });
    }
}
