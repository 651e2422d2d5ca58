/*
 * Sets up, under Robolectric, what the library needs from a real app and device, and lets tests
 * move time and wait. install must run first: it swaps in a synchronous WorkManager, registers an
 * AVC encoder that copies every input buffer straight to its output, and sets versionName.
 * activity builds the screen to record. advance moves the simulated clock, await and awaitWork
 * poll for real threads, and registerTrack and runWork prepare and start the upload.
 */
package co.gallavik.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/**
 * The host app's and the device's part, which no library class does: an Activity with a view of
 * its own, WorkManager, the device's AVC encoder and extractor, and the app's versionName.
 */
public final class Host {
    /**
     * The codec list entry and the encoder's behaviour are both registered under this name, so the
     * two must agree.
     */
    public static final String ENCODER = "host.avc.encoder";

    private Host() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** WorkManager with a synchronous executor, an AVC encoder (formats 19 and 21), versionName. */
    public static void install(String versionName) {
        // With SynchronousExecutor, work runs on the calling thread as soon as its constraints are
        // met.
        WorkManagerTestInitHelper.initializeTestWorkManager(context(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        MediaFormat avc = new MediaFormat();
        avc.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(ENCODER)
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(avc)
                        .setIsEncoder(true)
                        .setColorFormats(new int[]{CodecCapabilities.COLOR_FormatYUV420Planar,
                                CodecCapabilities.COLOR_FormatYUV420SemiPlanar})
                        .build())
                .build());
        // Big enough for one YUV frame of the whole screen.
        int bufferSize = 1 << 20;
        // The codec copies each input buffer to output, so the encoded file is the raw frames back
        // to back; a 320x470 frame takes 225,600 of the 1,048,576 bytes.
        ShadowMediaCodec.addEncoder(ENCODER,
                new ShadowMediaCodec.CodecConfig(bufferSize, bufferSize, (in, out) -> out.put(in)));
        // The library reports this versionName as appVersion, as RecordingTest's metadata check
        // shows.
        shadowOf(context().getPackageManager())
                .getInternalMutablePackageInfo(context().getPackageName()).versionName = versionName;
    }

    /** A laid-out Activity: a black left half, and a white right half with some text. */
    public static Activity activity() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity activity = controller.get();
        LinearLayout content = new LinearLayout(activity);
        View left = new View(activity);
        left.setBackgroundColor(Color.BLACK);
        TextView right = new TextView(activity);
        right.setBackgroundColor(Color.WHITE);
        right.setText("Hello from the host app");
        // Zero width with weight 1 each splits the width evenly, so the black-white edge falls at
        // the middle column that RecordingTest's edgeLuma reads.
        content.addView(left, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        content.addView(right, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        activity.setContentView(content);
        // Content is set before the Activity becomes visible, and idling the main looper then runs
        // the pending layout so the root view has its size on return.
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Lets the main looper, where the recorder captures, run for that long, then lets the other
     * loopers (the recorder's frame thread) finish what it handed them, as they would in real time.
     */
    public static void advance(Duration duration) {
        // Runs the capture tasks that fall due within the duration on the simulated clock; the
        // background loopers are idled afterwards so frames posted to them are handled too.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Loopers whose threads have ended are skipped.
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** Waits, up to 20 s, for what the encoder's and uploader's own threads do. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // The deadline is wall-clock time because these threads are real and do not follow the
        // simulated clock; the condition is checked every 20 ms.
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** The unique work of that name, or null. */
    public static WorkInfo work(String name) throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(context()).getWorkInfosForUniqueWork(name).get();
        return infos.isEmpty() ? null : infos.get(0);
    }

    /** Waits for the library to hand that work to WorkManager, and returns it. */
    public static WorkInfo awaitWork(String name) throws Exception {
        // A one-element array lets the lambda hand its result out, since captured locals must be
        // effectively final.
        WorkInfo[] found = new WorkInfo[1];
        await(() -> {
            try {
                found[0] = work(name);
            } catch (Exception e) {
                // BooleanSupplier cannot throw checked exceptions, so a failed lookup fails the
                // test as an AssertionError.
                throw new AssertionError(e);
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Lets WorkManager run that work now, its network constraint met. */
    public static WorkInfo runWork(String name) throws Exception {
        // The work must exist; if work(name) is null, getId throws NullPointerException. The
        // second lookup already sees the result of the run done inside this call.
        WorkManagerTestInitHelper.getTestDriver(context()).setAllConstraintsMet(work(name).getId());
        return work(name);
    }

    /** The extractor's video track for that file, as the device would report it. */
    public static void registerTrack(File video, long durationUs, int width, int height, int frameRate)
            throws Exception {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setLong(MediaFormat.KEY_DURATION, durationUs);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        // The file's bytes are read now, so the track must be registered after the video is
        // complete; durationUs is in microseconds, for example 12,500,000 for 12.5 s.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getPath()), format,
                Files.readAllBytes(video.toPath()));
    }
}
