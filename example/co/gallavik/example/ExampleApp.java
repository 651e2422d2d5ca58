/*
 * Runs one whole session end to end and prints what happened: configure on a laid-out Activity,
 * record four seconds of main-looper time, wait for the upload work, then run it against a local
 * RecordingsServer and list what that server received. The server address must be set before
 * configure, and the extractor's track must be registered after the video is written and before
 * the work runs. A separate part base64-encodes a two-colour PNG, blurs it and decodes the result.
 */
package co.gallavik.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import androidx.work.WorkInfo;

import co.gallavik.host.Host;
import co.gallavik.internal.VideoConfig;
import co.gallavik.vexoanalytics.VexoAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import recordings.RecordingsServer;

/**
 * The host app's part, run under Robolectric: an Activity hands itself to VexoAnalytics, records a
 * session that is uploaded to the recordings server stand-in, and blurs an image.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    @Test
    public void recordAndUploadASessionThenBlurAnImage() throws Exception {
        Host.install("1.0.0");
        RecordingsServer server = new RecordingsServer("example-key", new File(Host.context().getCacheDir(), "server"));
        // Uploads go to the address this property holds, so it is set before configure and before
        // any work runs; the finally block stops the server even if a step throws.
        System.setProperty("co.gallavik.vexoanalytics.server", server.start());
        try {
            Activity activity = Host.activity();
            VexoAnalytics analytics = new VexoAnalytics();
            Map<String, Object> settings = new HashMap<>();
            settings.put("recordingQuality", "low");
            // Numbers are Doubles, as parsed JSON gives them; a minimum of zero keeps even a short
            // recording from being dropped by the worker.
            settings.put("minDuration", 0.0);
            // With "any" the upload needs only a connection, instead of the unmetered network it
            // otherwise requires.
            settings.put("recordingNetwork", "any");
            analytics.configure("example-key", "device-1", settings, activity);

            analytics.startRecording("session-1");
            Host.advance(Duration.ofSeconds(4));
            analytics.stopRecording();
            // The recording finishes on the library's own threads; this returns once WorkManager
            // holds the unique work named after the session.
            Host.awaitWork("session-1");

            File session = new File(analytics.recordingsDir, "session-1");
            System.out.println("Recorded " + session.getName() + ":");
            for (File file : session.listFiles()) {
                System.out.println("  " + file.getName() + ": " + file.length() + " bytes");
            }
            // The device's extractor reports the finished file's track: its frames at the frame rate.
            File video = new File(session, "session-1.mp4");
            VideoConfig config = analytics.recorder.config;
            // Host's encoder copies each raw frame through unchanged, so the file is whole YUV
            // 4:2:0 frames of width*height*3/2 bytes and the division counts them; 12 frames at 3
            // fps register as 12 * 1,000,000 / 3 = 4,000,000 µs.
            long frames = video.length() / (config.width * config.height * 3 / 2);
            Host.registerTrack(video, frames * 1_000_000L / config.frameRate, config.width, config.height, config.frameRate);

            // Marks the network constraint met; the synchronous executor runs the upload inside
            // this call, so the state printed is already final.
            WorkInfo upload = Host.runWork("session-1");
            System.out.println("Upload work: " + upload.getState());
            for (RecordingsServer.Recording recording : server.received) {
                System.out.println("Server received " + recording.recordingId + " from " + recording.deviceId
                        + ": video " + recording.video.length() + " bytes");
                recording.headers.forEach((name, value) -> System.out.println("  " + name + ": " + value));
            }
            // A successful upload deletes the session folder, as SessionReplayWorkerTest checks.
            System.out.println("Session folder after upload: " + (session.exists() ? "still there" : "gone"));
        } finally {
            server.stop();
        }

        Bitmap image = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        // Left half red and right half blue, so the blur has one vertical edge, at x = 32.
        for (int x = 32; x < 64; x++) {
            for (int y = 0; y < 32; y++) {
                image.setPixel(x, y, Color.BLUE);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        // A radius of 8; blurImage throws VexoAnalyticsException if the bytes cannot be decoded as
        // an image.
        String blurred = new VexoAnalytics().blurImage(Base64.encodeToString(png.toByteArray(), Base64.DEFAULT), 8);
        byte[] bytes = Base64.decode(blurred, Base64.DEFAULT);
        Bitmap result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // (31, 16) is the last red column beside the blue half, so its colour comes out mixed.
        System.out.println("Blurred image: " + result.getWidth() + "x" + result.getHeight() + " PNG, "
                + bytes.length + " bytes; pixel at the edge #" + Integer.toHexString(result.getPixel(31, 16)));
    }
}
