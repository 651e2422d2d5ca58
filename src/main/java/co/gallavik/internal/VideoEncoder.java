/*
 * Encodes bitmaps into an H.264 track inside an MP4 file. start picks the first listed encoder for
 * AVC, configures it from VideoConfig, opens a MediaMuxer on the file and runs drainLoop on an
 * RxJava I/O thread. Producers call queueFrame, which appends to a concurrent queue and wakes the
 * loop through a latch guarded by lock; SessionRecorder.stop sets stopped and wakes it the same
 * way. The loop converts each frame, feeds the codec and writes output to the muxer; once stopped
 * with an empty queue it sends end of stream, releases both and passes the file to callback, while
 * onError does the release and callback when the loop throws.
 */
package co.gallavik.internal;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import io.reactivex.Completable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

public final class VideoEncoder {
  public final FileCallback callback;
  public final ConcurrentLinkedQueue<Bitmap> frameQueue = new ConcurrentLinkedQueue<>();
  /**
   * Replaced by drainLoop before every wait; each swap and each count-down happen under lock, so a
   * count-down cannot land on a latch that is about to be replaced.
   */
  public CountDownLatch latch;
  public final Object lock = new Object();
  public MediaCodec codec;
  public MediaMuxer muxer;
  public int trackIndex;
  public int frameCount = 0;
  /**
   * Set by SessionRecorder.stop or onError; drainLoop ends only once it is set and frameQueue is
   * empty, so frames queued before stop are still processed.
   */
  public boolean stopped = false;
  public VideoConfig config;
  public FrameConverter converter;
  public Disposable disposable;
  public File outputFile;

  public VideoEncoder(FileCallback callback) {
    this.callback = callback;
  }

  public boolean start(VideoConfig config, int colorFormat, File file) {
    this.config = config;
    this.outputFile = file;
    String fileName;
    try {
      fileName = file.getCanonicalPath();
    } catch (IOException e) {
      Log.e("VideoEncoder", "Unable to get path for " + file);
      return false;
    }
    String mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
    MediaCodecInfo codecInfo = null;
    // Walks the system codec list in order and stops at the first encoder naming the AVC type,
    // case-insensitively; the inner break plus the check below leave both loops.
    for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
      MediaCodecInfo candidate = MediaCodecList.getCodecInfoAt(i);
      if (candidate.isEncoder()) {
        String[] types = candidate.getSupportedTypes();
        for (int j = 0; j < types.length; j++) {
          if (types[j].equalsIgnoreCase(mimeType)) {
            codecInfo = candidate;
            break;
          }
        }
        if (codecInfo != null) {
          break;
        }
      }
    }
    if (codecInfo == null) {
      Log.e("VideoEncoder", "Unable to find an appropriate codec for " + mimeType);
      return false;
    }
    Log.d("VideoEncoder", "found codec: " + codecInfo.getName());
    try {
      this.codec = MediaCodec.createByCodecName(codecInfo.getName());
    } catch (IOException ioe) {
      Log.e("VideoEncoder", "Unable to create MediaCodec " + ioe.getMessage());
      return false;
    }
    // The converter decides the byte layout and the color format given to the codec: a
    // PackedPlanar request is announced as Planar, and an unknown value falls back to semi-planar.
    switch (colorFormat) {
      case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
      case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
        this.converter = new Yuv420PlanarConverter();
        break;
      case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
      case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
        this.converter = new Yuv420SemiPlanarConverter();
        break;
      default:
        Log.w("ColorFormatFactory",
                String.format("Unknown color format: %s. Defaulting to YUV420SemiPlanar", colorFormat));
        this.converter = new Yuv420SemiPlanarConverter();
        break;
    }
    MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, this.config.width, this.config.height);
    format.setInteger(MediaFormat.KEY_BITRATE_MODE,MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
    format.setInteger(MediaFormat.KEY_BIT_RATE, this.config.bitrate);
    format.setInteger(MediaFormat.KEY_FRAME_RATE, this.config.frameRate);
    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, this.converter.getColorFormat());
    // One key frame per second of video.
    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

    try {
      codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
      codec.start();
    } catch (Exception e) {
      Log.e("VideoEncoder", "Failed to start encoding. " + e.getMessage());
      codec.release();
      return false;
    }

    try {
      // Started only when the codec reports its output format in drainLoop, since a track needs
      // that format.
      muxer = new MediaMuxer(fileName, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    } catch (IOException e) {
      Log.e("VideoEncoder", "MediaMuxer creation failed. " + e.getMessage());
      codec.release();
      return false;
    }

    Log.d("VideoEncoder", "Initialization complete. Starting encoder...");

    // If drainLoop throws, onError flags the encoder as stopped, releases the codec and muxer and
    // calls back. The loop disposes this subscription itself when it ends.
    this.disposable = Completable.fromAction(this::drainLoop)
      .subscribeOn(Schedulers.io())
      .subscribe(
        () -> {},
        this::onError
      );

    return true;
  }

  public void queueFrame(Bitmap bitmap) {
    // Before start succeeds, or after release, codec and muxer are null and the frame is dropped.
    if (codec == null || muxer == null) {
      Log.d("VideoEncoder", "Failed to queue frame. Encoding not started");
      return;
    }
    frameQueue.add(bitmap);
    synchronized (lock) {
      if (latch != null && latch.getCount() > 0) {
        latch.countDown();
      }
    }
  }

  private void onError(Throwable e) {
    if (codec != null && muxer != null) {
      Log.d("VideoEncoder", "Stopping encoding");
      stopped = true;
      synchronized (lock) {
        if (latch != null && latch.getCount() > 0) {
          latch.countDown();
        }
      }
    } else {
      Log.d("VideoEncoder", "Failed to stop encoding since it never started");
    }
    Log.w("VideoEncoder", "Error during encoding, stopped process: ", e);
    // Unless the loop got as far as its own release and callback, they happen here. Releasing a
    // started muxer stops it, so the callback gets the file as far as it was written.
    if (codec != null || muxer != null) {
      try {
        if (codec != null) {
          codec.release();
        }
        if (muxer != null) {
          muxer.release();
        }
      } catch (Exception releaseError) {
        Log.w("VideoEncoder", "Release after error failed: ", releaseError);
      }
      codec = null;
      muxer = null;
      callback.accept(outputFile);
    }
  }

  public void drainLoop() {
    Log.d("VideoEncoder", "Encoder started");

    long timeout = 500000; // [us]
    // Keeps going after stop until the queue is empty.
    while (!stopped || frameQueue.size() > 0) {
      Bitmap bitmap = frameQueue.poll();

      // Wait until woken up
      if (bitmap == null) {
        // A fresh latch is created per wait. queueFrame and stop end the wait by counting it down;
        // one that came since the poll above is seen here, so its wake-up is not lost.
        synchronized (lock) {
          latch = new CountDownLatch(1);
          if (stopped || !frameQueue.isEmpty()) {
            latch.countDown();
          }
        }

        try {
          // Interruption is ignored; the loop just polls again and rechecks its condition.
          latch.await();
        } catch (InterruptedException unused) {
        }

        bitmap = frameQueue.poll();
      }

      if (bitmap == null) {
        continue;
      }

      int width = bitmap.getWidth();
      int height = bitmap.getHeight();
      // The bitmap is recycled right after conversion, so callers must not use a queued bitmap
      // again.
      int[] pixels = new int[width * height];
      bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
      byte[] buffer = converter.convert(pixels, width, height);
      bitmap.recycle();

      int index = codec.dequeueInputBuffer(timeout);
      // Timestamps follow the frame count, not wall time: at frameRate 2 the fourth frame
      // (frameCount 3) gets 1500000 + 132 = 1500132 us.
      long dt = (1000000 * (long) frameCount) / this.config.frameRate;
      long presentationTimeUs = dt + 132;
      // If no input buffer frees up within 500 ms the converted frame is dropped and frameCount
      // stays, so the next frame takes its timestamp.
      if (index >= 0) {
        ByteBuffer inputBuffer = codec.getInputBuffer(index);
        inputBuffer.clear();
        inputBuffer.put(buffer);
        codec.queueInputBuffer(index, 0, buffer.length, presentationTimeUs, 0);
        frameCount++;
      }

      // check if frame is ready to write
      MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
      // One output poll per input, so output can lag behind input; what remains is drained after
      // the loop ends.
      int encoderStatus = codec.dequeueOutputBuffer(info, timeout);

      if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
        // no output available yet
        Log.e("VideoEncoder", "No output from encoder available");
      } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
        // This arrives before the first encoded data, so the track is added and the muxer started
        // before any writeSampleData.
        MediaFormat newFormat = codec.getOutputFormat();
        trackIndex = muxer.addTrack(newFormat);
        muxer.start();
      } else if (encoderStatus < 0) {
        Log.e("VideoEncoder", "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
      } else if (info.size != 0) {
        ByteBuffer encoderOutputBuffer = codec.getOutputBuffer(encoderStatus);
        if (encoderOutputBuffer == null) {
          Log.e("VideoEncoder", "encoderOutputBuffer " + encoderStatus + " was null");
        } else {
          // Restricts the buffer to the sample's bytes before writing.
          encoderOutputBuffer.position(info.offset);
          encoderOutputBuffer.limit(info.offset + info.size);
          muxer.writeSampleData(trackIndex, encoderOutputBuffer, info);
          codec.releaseOutputBuffer(encoderStatus, false);
        }
      }
    }

    // Ends the stream and writes what the codec still holds, up to its end-of-stream buffer.
    int endIndex = codec.dequeueInputBuffer(timeout);
    // Without a free input buffer within 500 ms no end-of-stream is sent, and the drain below
    // stops at the first empty poll.
    if (endIndex >= 0) {
      long endTimeUs = (1000000 * (long) frameCount) / this.config.frameRate + 132;
      codec.queueInputBuffer(endIndex, 0, 0, endTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }
    MediaCodec.BufferInfo endInfo = new MediaCodec.BufferInfo();
    int endStatus;
    // Ends on an empty poll or on the buffer carrying the end-of-stream flag.
    while ((endStatus = codec.dequeueOutputBuffer(endInfo, timeout)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
      if (endStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
        trackIndex = muxer.addTrack(codec.getOutputFormat());
        muxer.start();
      } else if (endStatus >= 0) {
        if (endInfo.size != 0) {
          ByteBuffer endBuffer = codec.getOutputBuffer(endStatus);
          endBuffer.position(endInfo.offset);
          endBuffer.limit(endInfo.offset + endInfo.size);
          muxer.writeSampleData(trackIndex, endBuffer, endInfo);
        }
        codec.releaseOutputBuffer(endStatus, false);
        if ((endInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
          break;
        }
      }
    }

    if (disposable != null && !disposable.isDisposed()) {
      disposable.dispose();
    }

    if (codec != null) {
      codec.stop();
      codec.release();
      codec = null;
      Log.d("VideoEncoder", "RELEASE CODEC");
    }
    if (muxer != null) {
      // Stopping the muxer completes the MP4 file before callback receives it.
      muxer.stop();
      muxer.release();
      muxer = null;
      Log.d("VideoEncoder", "RELEASE MUXER");
    }

    // Runs on the drainLoop thread, so RecordingListener is called off the main thread.
    callback.accept(outputFile);
  }
}
