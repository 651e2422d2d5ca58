/*
 * Exercises VexoAnalytics under Robolectric from configure through recording to the enqueued
 * upload, reading its fields to see its state. Each test gets a fresh install, Activity and
 * instance. configure waits for the pending-upload scan and record waits for the work to be
 * enqueued, so assertions run after the library's own threads have acted. The uploads are never
 * run here, so session folders stay on disk, and some tests rely on that.
 */
package co.gallavik.vexoanalytics;

import static co.gallavik.host.Host.advance;
import static co.gallavik.host.Host.await;
import static co.gallavik.host.Host.work;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.work.NetworkType;
import androidx.work.WorkInfo;

import co.gallavik.host.Host;
import co.gallavik.internal.RecordingMetadata;
import co.gallavik.internal.VideoConfig;
import co.gallavik.internal.Yuv420PlanarConverter;
import co.gallavik.internal.Yuv420SemiPlanarConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private Activity activity;
    private VexoAnalytics analytics;

    @Before
    public void setUp() {
        Host.install("1.2.3");
        activity = Host.activity();
        analytics = new VexoAnalytics();
    }

    /** Settings as parsed JSON gives them: numbers as Double. */
    private static Map<String, Object> settings(Object... pairs) {
        Map<String, Object> settings = new HashMap<>();
        settings.put("minDuration", 0.0);
        // Arguments alternate key and value, and a later put replaces an earlier one, so every map
        // has minDuration 0.0 unless the pairs override it.
        for (int i = 0; i < pairs.length; i += 2) {
            settings.put((String) pairs[i], pairs[i + 1]);
        }
        return settings;
    }

    /** Configures, then waits for the scan of pending uploads that it starts. */
    private void configure(Map<String, Object> settings) throws Exception {
        analytics.configure("key", "device", settings, activity);
        // The empty task is queued behind that scan on the uploader's executor, and blocking on
        // its future does the waiting.
        analytics.uploader.executor.submit(() -> { }).get();
    }

    private File recordingsDir() {
        // getDir prefixes its name with app_, so this folder is a sibling of filesDir, not
        // filesDir itself; each session sits in a folder named by its id under
        // co.gallavik.vexoanalytics there.
        return new File(Host.context().getDir(Host.context().getFilesDir().getName(), 0), "co.gallavik.vexoanalytics");
    }

    /** Records for that long and waits until the finished recording is handed to WorkManager. */
    private File record(String sessionId, Duration duration) throws Exception {
        analytics.startRecording(sessionId);
        assertTrue(analytics.recorder.recording);
        advance(duration);
        analytics.stopRecording();
        // Stopping hands the recording to other threads, and the callers then read the .mp4 and
        // .dat, which are written by the time the work is enqueued.
        Host.awaitWork(sessionId);
        return new File(recordingsDir(), sessionId);
    }

    /** Luma of the first frame's pixel at the middle row, just left of and at the colour edge. */
    private byte[] edgeLuma(File video) throws Exception {
        VideoConfig config = analytics.recorder.config;
        byte[] bytes = Files.readAllBytes(video.toPath());
        // Offset of the middle row in the first frame's Y plane, which opens the file: for 320x470
        // it is 235 * 320 = 75,200, and the bytes read are at 75,359 and 75,360.
        int row = config.height / 2 * config.width;
        return new byte[]{bytes[row + config.width / 2 - 1], bytes[row + config.width / 2]};
    }

    @Test
    public void configureBuildsTheFolderUploaderAndRecorderOnTheActivity() throws Exception {
        configure(settings());
        assertTrue(recordingsDir().isDirectory());
        assertEquals(recordingsDir(), analytics.recordingsDir);
        assertEquals("key", analytics.uploader.apiKey);
        assertEquals("device", analytics.uploader.deviceId);
        assertSame(analytics.config, analytics.uploader.settings);
        // The recorder captures the decor view's root, whose size later becomes the metadata's
        // source size.
        assertSame(activity.getWindow().getDecorView().getRootView(), analytics.recorder.view);
        assertSame(analytics, analytics.recorder.listener);

        // A null Activity is refused with VexoAnalyticsException.
        assertThrows(VexoAnalyticsException.class,
                () -> new VexoAnalytics().configure("key", "device", settings(), null));
    }

    @Test
    public void configureThatForbidsRecordingStopsItAndTheSessionIsDropped() throws Exception {
        configure(settings());
        analytics.startRecording("s1");
        advance(Duration.ofSeconds(1));
        // Reconfiguring mid-recording with canRecord false stops the recorder at once, but the
        // folder is removed on another thread, hence the wait.
        configure(settings("canRecord", false));
        assertFalse(analytics.recorder.recording);
        await(() -> !new File(recordingsDir(), "s1").exists());
        // No upload work is ever enqueued for the dropped session.
        assertNull(work("s1"));
    }

    @Test
    public void recordsTheViewToMp4WritesItsMetadataAndEnqueuesItsUpload() throws Exception {
        configure(settings());
        // Taken before recording starts, so it bounds the metadata timestamp from below.
        long before = System.currentTimeMillis();
        File session = record("s1", Duration.ofSeconds(2));

        VideoConfig config = analytics.recorder.config;
        File video = new File(session, "s1.mp4");
        // Bytes in one 4:2:0 frame: 320x470 gives 225,600.
        int frameBytes = config.width * config.height * 3 / 2;
        assertTrue(video.length() >= frameBytes);
        // Only whole frames, since the encoder copies each frame through unchanged.
        assertEquals(0, video.length() % frameBytes);
        // Every frame fed to the encoder, the last one too, is in the file.
        assertEquals(analytics.recorder.encoder.frameCount * (long) frameBytes, video.length());
        // Luma of the black and white halves, not blurred.
        assertArrayEquals(new byte[]{16, (byte) 235}, edgeLuma(video));

        View root = activity.getWindow().getDecorView().getRootView();
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(session, "s1.dat")))) {
            RecordingMetadata metadata = (RecordingMetadata) in.readObject();
            assertEquals("1.2.3", metadata.appVersion);
            assertEquals(root.getWidth(), metadata.sourceWidth);
            assertEquals(root.getHeight(), metadata.sourceHeight);
            assertTrue(metadata.timestamp >= before && metadata.timestamp <= System.currentTimeMillis());
        }
        WorkInfo work = work("s1");
        // ENQUEUED because nothing here meets the constraint; without recordingNetwork the
        // required network is unmetered.
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());
        assertEquals(NetworkType.UNMETERED, work.getConstraints().getRequiredNetworkType());
    }

    @Test
    public void blurredSettingsBlurEveryFrame() throws Exception {
        configure(settings("isBlurred", true, "recordingNetwork", "any"));
        File session = record("s1", Duration.ofSeconds(2));
        byte[] luma = edgeLuma(new File(session, "s1.mp4"));
        // Blurring mixes the halves at the edge, so black rises above 16 and white falls below
        // 235.
        assertTrue((luma[0] & 0xff) > 16 && (luma[1] & 0xff) < 235);
        // recordingNetwork "any" relaxes the requirement to any connection.
        assertEquals(NetworkType.CONNECTED, work("s1").getConstraints().getRequiredNetworkType());
    }

    @Test
    public void eachQualityPresetSizesItsVideoFromTheRootView() throws Exception {
        // The root view is 320x470: the longer side is capped, the shorter one scaled and even.
        Object[][] presets = {
                {"very-low", 325440, 2, 244, 360},
                {"low", 325440, 3, 320, 470},
                {"medium", 579840, 5, 320, 470},
                {"high", 579840, 15, 320, 470}};
        // Each preset reconfigures the same instance and records under its own session id, since
        // an existing session cannot be started again; for very-low the longer side is capped at
        // 360, and 320 * 360 / 470 = 245.1 gives 245, made even as 244.
        for (Object[] preset : presets) {
            configure(settings("recordingQuality", preset[0]));
            record((String) preset[0], Duration.ofSeconds(1));
            VideoConfig config = analytics.recorder.config;
            assertEquals(preset[1], config.bitrate);
            assertEquals(preset[2], config.frameRate);
            assertEquals(preset[3], config.width);
            assertEquals(preset[4], config.height);
        }
    }

    @Test
    public void theColourFormatPicksItsConverter() throws Exception {
        configure(settings("androidRecordingColorFormat", "YUV420Planar"));
        record("planar", Duration.ofSeconds(1));
        // "YUV420Planar" selects format 19 and the planar converter.
        assertEquals(19, analytics.recorder.colorFormat);
        assertTrue(analytics.recorder.encoder.converter instanceof Yuv420PlanarConverter);

        configure(settings("androidRecordingColorFormat", "NV12"));
        record("other", Duration.ofSeconds(1));
        // NV12 maps to 21 and the semi-planar converter.
        assertEquals(21, analytics.recorder.colorFormat);
        assertTrue(analytics.recorder.encoder.converter instanceof Yuv420SemiPlanarConverter);
    }

    @Test
    public void convertersLayOutChromaPlanarOrInterleaved() {
        // Red, red, green, green over four green: chroma comes from each 2x2 block's top-left pixel.
        int red = 0xffff0000;
        int green = 0xff00ff00;
        int[] argb = {red, red, green, green, green, green, green, green};
        // Red luma is ((66 * 255 + 128) >> 8) + 16 = 82, and green luma is ((129 * 255 + 128) >>
        // 8) + 16 = 144.
        byte[] luma = {82, 82, (byte) 144, (byte) 144, (byte) 144, (byte) 144, (byte) 144, (byte) 144};
        byte[] planar = new Yuv420PlanarConverter().convert(argb, 4, 2);
        byte[] semiPlanar = new Yuv420SemiPlanarConverter().convert(argb, 4, 2);
        assertArrayEquals(luma, Arrays.copyOf(planar, 8));
        assertArrayEquals(luma, Arrays.copyOf(semiPlanar, 8));
        // Planar puts the two U bytes, red 90 and green 54, before the two V bytes, 240 and 34;
        // semi-planar interleaves the same four as U,V pairs.
        assertArrayEquals(new byte[]{90, 54, (byte) 240, 34}, Arrays.copyOfRange(planar, 8, 12));
        assertArrayEquals(new byte[]{90, (byte) 240, 54, 34}, Arrays.copyOfRange(semiPlanar, 8, 12));

        // A 3x3 frame has four 2x2 blocks, those at the odd edges partial.
        int[] odd = new int[9];
        Arrays.fill(odd, red);
        byte[] u = {90, 90, 90, 90};
        byte[] v = {(byte) 240, (byte) 240, (byte) 240, (byte) 240};
        byte[] oddPlanar = new Yuv420PlanarConverter().convert(odd, 3, 3);
        // Nine Y bytes come first, then four U and four V bytes, 17 bytes in all.
        assertArrayEquals(u, Arrays.copyOfRange(oddPlanar, 9, 13));
        assertArrayEquals(v, Arrays.copyOfRange(oddPlanar, 13, 17));
        assertArrayEquals(new byte[]{90, (byte) 240, 90, (byte) 240, 90, (byte) 240, 90, (byte) 240},
                Arrays.copyOfRange(new Yuv420SemiPlanarConverter().convert(odd, 3, 3), 9, 17));
    }

    @Test
    public void startDropsTheOldestSessionOnceStoredRecordingsReach50Mb() throws Exception {
        configure(settings());
        File oldest = new File(recordingsDir(), "oldest");
        File newer = new File(recordingsDir(), "newer");
        assertTrue(oldest.mkdir() && newer.mkdir());
        try (RandomAccessFile file = new RandomAccessFile(new File(oldest, "oldest.mp4"), "rw")) {
            // One session of exactly 50 MiB, 52,428,800 bytes, already reaches the limit;
            // setLength sizes the file without writing its contents.
            file.setLength(50L * 1024 * 1024);
        }
        // Folder modification times decide which session is oldest, and both are older than the
        // new recording.
        assertTrue(oldest.setLastModified(1_000_000L) && newer.setLastModified(2_000_000L));

        record("s1", Duration.ofSeconds(1));
        // Starting s1 deletes only the oldest session; newer, which is empty, survives.
        assertFalse(oldest.exists());
        assertTrue(newer.exists());
    }

    @Test
    public void startRecordsNothingUnconfiguredForbiddenOrForAnExistingSession() throws Exception {
        // Before configure, both calls throw.
        assertThrows(VexoAnalyticsException.class, () -> analytics.startRecording("s1"));
        assertThrows(VexoAnalyticsException.class, () -> analytics.stopRecording());

        configure(settings("canRecord", false));
        // Once configured, a start that is forbidden or disabled is ignored without an exception
        // and creates no folder.
        analytics.startRecording("s1");
        configure(settings("isDisabled", true));
        analytics.startRecording("s1");
        assertFalse(new File(recordingsDir(), "s1").exists());

        configure(settings());
        record("s1", Duration.ofSeconds(1));
        // s1 still has its folder because its upload was never run, so starting it again does
        // nothing.
        analytics.startRecording("s1");
        assertFalse(analytics.recorder.recording);
    }

    @Test
    public void recordingStopsByItselfAfterMaxDuration() throws Exception {
        // maxDuration is in seconds: 1.0 stops the recording somewhere between 0.5 and 2.5 s of
        // simulated time.
        configure(settings("maxDuration", 1.0, "recordingQuality", "very-low"));
        analytics.startRecording("s1");
        advance(Duration.ofMillis(500));
        assertTrue(analytics.recorder.recording);
        advance(Duration.ofSeconds(2));
        assertFalse(analytics.recorder.recording);
        // A session that stopped by itself is still handed to WorkManager.
        Host.awaitWork("s1");
    }

    @Test
    public void configureEnqueuesPendingSessionsAndDropsOlderOnesWithoutMetadata() throws Exception {
        String[] sessions = {"a", "b", "c"};
        for (int i = 0; i < sessions.length; i++) {
            File dir = new File(recordingsDir(), sessions[i]);
            assertTrue(dir.mkdirs() && new File(dir, sessions[i] + ".mp4").createNewFile());
            // Only the oldest session has its metadata.
            assertTrue(i > 0 || new File(dir, sessions[i] + ".dat").createNewFile());
            // Modification times of 1,000,000, 2,000,000 and 3,000,000 ms make a the oldest and c
            // the newest.
            assertTrue(dir.setLastModified(1_000_000L * (i + 1)));
        }
        configure(settings());
        assertNotNull(work("a"));
        // b has no metadata and is not the newest, so it is deleted, while the newest, c, is kept
        // but not enqueued.
        assertFalse(new File(recordingsDir(), "b").exists());
        assertTrue(new File(recordingsDir(), "c").exists());
        assertNull(work("c"));
    }
}
