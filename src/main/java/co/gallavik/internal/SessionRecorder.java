/*
 * Records a View as video by snapshotting it on the main thread at config.frameRate and handing
 * each bitmap to a worker thread, which optionally blurs it and queues it on a VideoEncoder.
 * config (with width and height already set), colorFormat, maxDurationSeconds, blurEnabled and
 * listener must be assigned before start. Capturing stops at the frame limit, on any capture
 * error, or on an explicit stop, which wakes the encoder so it finishes the file and reports it
 * through listener. Bitmaps are reused through a static pool shared by all recorders.
 */
package co.gallavik.internal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.google.android.renderscript.Toolkit;

import java.io.File;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class SessionRecorder {
    public final View view;
    public boolean recording = false;
    public boolean blurEnabled;
    public Runnable captureTask;
    public Runnable drawTask;
    public HandlerThread workerThread;
    public Handler workerHandler;
    public Handler mainHandler;
    public long maxDurationSeconds;
    public VideoConfig config;
    public int colorFormat;
    public RecordingListener listener;
    public VideoEncoder encoder;

    public static final Object bitmapPoolLock = new Object();
    /**
     * Weak keys let a pooled bitmap be garbage collected once nothing else references it; all
     * access goes through bitmapPoolLock.
     */
    public static final Set<Bitmap> bitmapPool = Collections.newSetFromMap(new WeakHashMap<>());

    public SessionRecorder(View view) {
        this.view = view;
    }

    public static void returnToPool(Bitmap bitmap) {
        synchronized (bitmapPoolLock) {
            bitmapPool.add(bitmap);
        }
    }

    private void captureFrame(AtomicInteger frameNumber) {
        try {
            // Example: with maxDurationSeconds 900 and frameRate 2 the check below first passes at
            // frame 1801, after that frame's draw has already been posted.
            final int frame = frameNumber.addAndGet(1);
            Bitmap bitmap = snapshot(view);
            drawTask = () -> submitFrame(bitmap);
            workerHandler.post(drawTask);
            if (frame > (maxDurationSeconds * config.frameRate)) {
                stop();
                return;
            }
        } catch (Exception e) {
            stop();
            return;
        }
        // The delay is integer milliseconds, so frameRate 3 gives 333 ms; the time spent capturing
        // is added on top.
        mainHandler.postDelayed(captureTask, 1000 / config.frameRate);
    }

    private void submitFrame(Bitmap bitmap) {
        if (blurEnabled) {
            Bitmap blurredBitmap = Toolkit.INSTANCE.blur(bitmap, 4);
            encoder.queueFrame(blurredBitmap);
        } else {
            encoder.queueFrame(bitmap);
        }
    }

    public void start(File outputFile) {
        if (recording) {
            return;
        }

        // listener is read when encoding finishes, so one assigned after start still gets the
        // file.
        this.encoder = new VideoEncoder(finishedFile -> {
            RecordingListener recListener = this.listener;
            if (recListener != null) {
                recListener.onRecordingComplete(finishedFile);
            }
        });
        if (!encoder.start(config, colorFormat, outputFile)) {
            return;
        }
        
        recording = true;
        workerThread = new HandlerThread("SessionRecorderThread");
        if (!workerThread.isAlive()) {
            workerThread.start();
        }

        workerHandler = new Handler(workerThread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());

        final AtomicInteger frameCount = new AtomicInteger(0);

        captureTask = () -> captureFrame(frameCount);
        mainHandler.post(captureTask);
    }

    public void stop() {
        if (!recording) {
            return;
        }
        recording = false;
        if (workerHandler != null) {
            workerHandler.removeCallbacks(drawTask);
        }
        if (workerThread != null) {
            // quitSafely lets messages already due on the worker run before the looper ends, so
            // frames posted earlier still reach the encoder.
            workerThread.quitSafely();
        }
        if (mainHandler != null) {
            mainHandler.removeCallbacks(captureTask);
        }
        if (encoder != null) {
            if (encoder.codec != null && encoder.muxer != null) {
                Log.d("VideoEncoder", "Stopping encoding");
                // stopped is set before the latch is counted down, so the woken drain loop sees it
                // and ends once its queue is empty.
                encoder.stopped = true;
                synchronized (encoder.lock) {
                    if (encoder.latch != null && encoder.latch.getCount() > 0) {
                        encoder.latch.countDown();
                    }
                }
            } else {
                Log.d("VideoEncoder", "Failed to stop encoding since it never started");
            }
        }
    }

    public Bitmap snapshot(View view) {
        int w = view.getWidth();
        int h = view.getHeight();
        // A view with zero width or height, such as one not yet laid out, throws below;
        // captureFrame catches that and stops recording.
        if (w > 0 && h > 0) {
            Bitmap bitmap;

            // Get bitmap from pool if available
            synchronized (bitmapPoolLock) {
                bitmap = null;
                // Reuses a pooled bitmap only when its size matches exactly, erasing it to
                // transparent since view.draw may not cover every pixel.
                for (Bitmap candidate : bitmapPool) {
                    if (candidate.getWidth() == w && candidate.getHeight() == h) {
                        bitmap = candidate;
                        bitmapPool.remove(candidate);
                        bitmap.eraseColor(Color.TRANSPARENT);
                        break;
                    }
                }
                if (bitmap == null) {
                    bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                }
            }

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);
            Canvas canvas = new Canvas(bitmap);

            view.draw(canvas);
            // Output size comes from config, not the view: a 1080x2400 view with a 576x1280 config
            // is drawn full size, scaled down, and the full-size bitmap goes back to the pool.
            if (this.view.getWidth() != this.config.width || this.view.getHeight() != this.config.height) {
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, this.config.width, this.config.height, true);
                returnToPool(bitmap);
                return scaledBitmap;
            } else {
                return bitmap;
            }

        } else {
            throw new RuntimeException("Impossible to snapshot the view: view is invalid");
        }
    }
}
