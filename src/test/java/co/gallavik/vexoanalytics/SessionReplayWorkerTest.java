/*
 * Tests the upload worker against a local RecordingsServer, either through WorkManager or by
 * building the worker and calling doWork directly with a chosen input and attempt number. Each
 * test writes a session folder with random video bytes and serialized metadata and registers its
 * track with the extractor. It then checks what the server received and whether the folder
 * survived: success and refusal delete it, and retries keep it.
 */
package co.gallavik.vexoanalytics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.work.Data;
import androidx.work.ListenableWorker.Result;
import androidx.work.WorkInfo;
import androidx.work.testing.TestListenableWorkerBuilder;

import co.gallavik.host.Host;
import co.gallavik.internal.RecordingMetadata;
import co.gallavik.internal.RecordingSettings;
import co.gallavik.internal.SessionReplayUploader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import recordings.RecordingsServer;

@RunWith(RobolectricTestRunner.class)
public class SessionReplayWorkerTest {
    private static final String SERVER = "co.gallavik.vexoanalytics.server";
    private RecordingsServer server;
    private File recordingsDir;

    @Before
    public void setUp() throws Exception {
        Host.install("1.2.3");
        // Any folder works here, because the worker gets the video and metadata paths from its
        // input data.
        recordingsDir = Host.context().getDir("recordings", 0);
        server = new RecordingsServer("key", new File(Host.context().getCacheDir(), "server"));
        // Uploads go to the address in this property; tearDown clears it again.
        System.setProperty(SERVER, server.start());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(SERVER);
    }

    /**
     * A finished recording as onRecordingComplete leaves it, and its track as the device's
     * extractor reports it: 12.5 s of 240x352 at 3 fps, from a 320x470 root view.
     */
    private File recording(String id) throws Exception {
        File dir = new File(recordingsDir, id);
        assertTrue(dir.mkdirs());
        File video = new File(dir, id + ".mp4");
        byte[] bytes = new byte[4096];
        // The fixed seed makes the bytes the same on every run; their content does not matter,
        // since the extractor reports the registered track.
        new Random(7).nextBytes(bytes);
        Files.write(video.toPath(), bytes);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, id + ".dat")))) {
            // These values come back as the source-width, source-height, timestamp and app-version
            // headers.
            out.writeObject(new RecordingMetadata("1.2.3", 320, 470, 1234L));
        }
        Host.registerTrack(video, 12_500_000L, 240, 352, 3);
        return dir;
    }

    /** Runs the worker once, on that attempt, with the input that the uploader gives it. */
    private Result run(File dir, String apiKey, double minDuration, int attempt) {
        String id = dir.getName();
        Data input = new Data.Builder()
                .putString("session_replay_recording_uri", new File(dir, id + ".mp4").getPath())
                .putString("session_replay_metadata_uri", new File(dir, id + ".dat").getPath())
                .putDouble("session_replay_max_duration", 900)
                .putDouble("session_replay_min_duration", minDuration)
                .putString("session_replay_api_key", apiKey)
                .putString("session_replay_device_id", "device")
                .build();
        // Built directly, the worker runs synchronously without WorkManager's scheduling, which
        // lets each test set the run attempt count.
        return TestListenableWorkerBuilder.from(Host.context(), SessionReplayWorker.class)
                .setInputData(input)
                .setRunAttemptCount(attempt)
                .build()
                .doWork();
    }

    @Test
    public void uploadsTheRecordingThroughWorkManager() throws Exception {
        File dir = recording("r1");
        byte[] video = Files.readAllBytes(new File(dir, "r1.mp4").toPath());
        SessionReplayUploader uploader = new SessionReplayUploader(Host.context(), recordingsDir);
        uploader.apiKey = "key";
        uploader.deviceId = "device";
        // The settings travel with the enqueued work: expoChannel "beta" arrives as the
        // expo-channel header.
        uploader.settings = new RecordingSettings(Map.of("expoChannel", "beta"));
        uploader.enqueueUpload(Host.context(), new File(dir, "r1.mp4"), new File(dir, "r1.dat"));

        // Meeting the network constraint runs the upload synchronously; SUCCEEDED means the server
        // accepted it.
        assertEquals(WorkInfo.State.SUCCEEDED, Host.runWork("r1").getState());
        RecordingsServer.Recording received = server.received.get(0);
        assertEquals("device", received.deviceId);
        assertEquals("r1", received.recordingId);
        assertArrayEquals(video, Files.readAllBytes(received.video.toPath()));
        Map<String, String> headers = new TreeMap<>();
        // 12.5 s becomes 12 whole seconds, and 36 frames is those 12 seconds times 3 fps.
        headers.put("x-vexo-recordings-duration-in-seconds", "12");
        headers.put("x-vexo-recordings-frames-processed", "36");
        headers.put("x-vexo-recordings-timestamp", "1234");
        headers.put("x-vexo-recordings-width", "240");
        headers.put("x-vexo-recordings-height", "352");
        headers.put("x-vexo-recordings-source-width", "320");
        headers.put("x-vexo-recordings-source-height", "470");
        headers.put("x-vexo-recordings-app-version", "1.2.3");
        headers.put("x-vexo-recordings-expo-channel", "beta");
        assertEquals(headers, received.headers);
        // Success deletes the whole session folder.
        assertFalse(dir.exists());
    }

    @Test
    public void aRefusedKeyDropsTheRecordingAndFails() throws Exception {
        File dir = recording("r1");
        // The server refuses the key "wrong", which ends the work for good, so the folder is
        // deleted and nothing is stored.
        assertEquals(Result.failure(), run(dir, "wrong", 0, 0));
        assertFalse(dir.exists());
        assertTrue(server.received.isEmpty());
    }

    @Test
    public void otherServerErrorsAndAnUnreachableServerRetryAndKeepTheRecording() throws Exception {
        File dir = recording("r1");
        // A server whose store is a plain file cannot keep the video: it answers 500.
        File notAFolder = new File(Host.context().getCacheDir(), "not-a-folder");
        assertTrue(notAFolder.createNewFile());
        RecordingsServer failing = new RecordingsServer("key", notAFolder);
        // Points uploads at the failing server instead, while the setUp server keeps running for
        // tearDown.
        System.setProperty(SERVER, failing.start());
        assertEquals(Result.retry(), run(dir, "key", 0, 0));
        // The property still names the stopped server, so the second run finds nothing listening
        // and also retries.
        failing.stop();
        assertEquals(Result.retry(), run(dir, "key", 0, 1));
        assertTrue(dir.exists());
    }

    @Test
    public void recordingsTooShortIncompleteOrOnTheirFourthAttemptAreDroppedUnsent() throws Exception {
        File tooShort = recording("short");
        // A minimum of 13 s is longer than the 12.5 s track.
        assertEquals(Result.failure(), run(tooShort, "key", 13, 0));
        File incomplete = recording("incomplete");
        // Without the .dat file the recording is incomplete.
        assertTrue(new File(incomplete, "incomplete.dat").delete());
        assertEquals(Result.failure(), run(incomplete, "key", 0, 0));
        File fourth = recording("fourth");
        // Attempt 3 is the fourth run, counting from zero, and it fails without sending anything.
        assertEquals(Result.failure(), run(fourth, "key", 0, 3));

        assertFalse(tooShort.exists() || incomplete.exists() || fourth.exists());
        assertTrue(server.received.isEmpty());
    }
}
