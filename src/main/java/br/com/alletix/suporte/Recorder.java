/*
 * Records a screen-sized bitmap into an H.264 MP4. Companion.start builds the encoder, its input
 * surface and a muxer that writes either into a pending MediaStore video (API 29 and up) or into
 * an app-specific file. Callers draw into getCanvasBitmap and call push, which copies that bitmap
 * onto the encoder surface, while the drainer's task runs drain to move encoded output into the
 * muxer. finish ends input, waits for drain, releases everything, then publishes or deletes the
 * output. The fields started, track, samples, firstUs and ending are shared between the caller's
 * thread and drain, and ending is volatile so drain sees it.
 */
package br.com.alletix.suporte;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import kotlin.Unit;

public final class Recorder {

  /**
   * About 1000 / 12 ms, so one push per interval matches the 12 fps set on the encoder format.
   */
  public static final long INTERVAL_MS = 83L;
  private static final int FPS = 12;
  private static final int MAX_SIDE = 1280;
  private static final int BITRATE = 1_000_000;

  public static final Companion Companion = new Companion();

  private final Context context;
  private final int width;
  private final int height;
  private final MediaCodec codec;
  private final Surface surface;
  private final Bitmap frame;
  private final MediaMuxer muxer;
  private final ParcelFileDescriptor pfd;
  private final Uri uri;
  private final File file;

  /**
   * Set by drain when the output format arrives; it stays -1 until the muxer has started.
   */
  private int track = -1;
  private boolean started;
  /**
   * Counts written samples; finish keeps the output only if this is above zero.
   */
  private int samples;
  /**
   * Timestamp of the first written sample, subtracted from every later one so the video starts at
   * 0 µs.
   */
  private long firstUs = -1L;
  private volatile boolean ending;
  private final Thread drainer;

  private Recorder(
      Context context,
      int width,
      int height,
      MediaCodec codec,
      Surface surface,
      MediaMuxer muxer,
      ParcelFileDescriptor pfd,
      Uri uri,
      File file) {
    this.context = context;
    this.width = width;
    this.height = height;
    this.codec = codec;
    this.surface = surface;
    this.muxer = muxer;
    this.pfd = pfd;
    this.uri = uri;
    this.file = file;
    // The bitmap has exactly the encoded size, so push draws it 1:1 into the full surface rect.
    this.frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    this.drainer = kotlin.concurrent.ThreadsKt.thread(true, false, null, null, -1, () -> runDrainer(this));
  }

  private static final Unit runDrainer(Recorder recorder) {
    recorder.drain();
    return Unit.INSTANCE;
  }

  /**
   * Runs until the end-of-stream flag, a codec exception (for example after finish stops the
   * codec), or a timeout after finish when no format ever arrived.
   */
  private final void drain() {
    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    while (true) {
      int index;
      try {
        // Waits at most 20 ms; a -1 result means nothing was ready yet.
        index = this.codec.dequeueOutputBuffer(info, 20_000L);
      } catch (Throwable th) {
        return;
      }
      // -2: formato de saída conhecido, a trilha pode ser criada
      if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
        this.track = this.muxer.addTrack(this.codec.getOutputFormat());
        this.muxer.start();
        this.started = true;
        continue;
      }
      if (index >= 0) {
        ByteBuffer buffer = this.codec.getOutputBuffer(index);
        boolean skipSample = false;
        // dados de configuração do codec não são gravados como amostra
        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
          skipSample = true;
        }
        // Samples arriving before the muxer starts, config buffers and empty buffers are released
        // without being written; a failed write is dropped and not counted.
        if (buffer != null && this.started && !skipSample && info.size > 0) {
          if (this.firstUs < 0) {
            this.firstUs = info.presentationTimeUs;
          }
          info.presentationTimeUs -= this.firstUs;
          // The buffer's position and limit are set to the valid bytes only, which writeSampleData
          // reads.
          buffer.position(info.offset);
          buffer.limit(info.offset + info.size);
          try {
            this.muxer.writeSampleData(this.track, buffer, info);
            this.samples++;
          } catch (Throwable th) {
          }
        }
        // Every dequeued buffer goes back to the codec, written or not, so the encoder does not
        // run out of output buffers.
        this.codec.releaseOutputBuffer(index, false);
        // fim do fluxo
        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
          return;
        }
      } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER && this.ending && !this.started) {
        return;
      }
    }
  }

  public final Bitmap getCanvasBitmap() {
    return this.frame;
  }

  public final int getWidth() {
    return this.width;
  }

  public final int getHeight() {
    return this.height;
  }

  /**
   * Callers draw into getCanvasBitmap first. Any drawing error is swallowed, so a lost frame never
   * stops recording, and the call does nothing once finish has begun.
   */
  public final void push() {
    if (this.ending) {
      return;
    }
    try {
      Canvas canvas = this.surface.lockHardwareCanvas();
      canvas.drawColor(Color.BLACK);
      canvas.drawBitmap(
          this.frame,
          (Rect) null,
          new Rect(0, 0, this.width, this.height),
          (Paint) null);
      this.surface.unlockCanvasAndPost(canvas);
    } catch (Throwable th) {
    }
  }

  /**
   * Returns where the video went, or null if nothing was kept. After this call the bitmap is
   * recycled and the recorder cannot be reused.
   */
  public final String finish() {
    boolean saved;
    this.ending = true;
    try {
      // End of input must come before the join, so drain can see the end-of-stream flag and write
      // the last samples before the muxer stops.
      this.codec.signalEndOfInputStream();
    } catch (Throwable th) {
    }
    try {
      // If drain has not ended within 5 s, stopping the codec below makes its next dequeue throw,
      // which ends the loop.
      this.drainer.join(5000L);
    } catch (InterruptedException e) {
      throw sneakyThrow(e);
    }
    try {
      this.codec.stop();
    } catch (Throwable ignored) {
    }
    try {
      this.codec.release();
    } catch (Throwable ignored) {
    }
    try {
      this.surface.release();
    } catch (Throwable ignored) {
    }
    // Read after the join so the counts from drain are final.
    saved = this.started && this.samples > 0;
    // The muxer is stopped only if drain started it.
    if (this.started) {
      try {
        this.muxer.stop();
      } catch (Throwable ignored) {
      }
    }
    try {
      this.muxer.release();
    } catch (Throwable ignored) {
    }
    try {
      ParcelFileDescriptor parcelFileDescriptor = this.pfd;
      if (parcelFileDescriptor != null) {
        parcelFileDescriptor.close();
      }
    } catch (Throwable ignored) {
    }
    this.frame.recycle();
    if (this.uri != null) {
      // Clearing is_pending makes the MediaStore entry visible to other apps; a video with no
      // samples is removed instead.
      if (saved) {
        ContentResolver contentResolver = this.context.getContentResolver();
        Uri uri = this.uri;
        ContentValues contentValues = new ContentValues();
        contentValues.put("is_pending", (Integer) 0);
        contentResolver.update(uri, contentValues, null, null);
      } else {
        this.context.getContentResolver().delete(this.uri, null, null);
      }
    } else if (!saved) {
      File file = this.file;
      if (file != null) {
        file.delete();
      }
    }
    // Gives the MediaStore relative folder on API 29 and up, the file's parent directory on older
    // versions, or null when nothing was saved.
    return !saved ? null : this.uri != null ? Environment.DIRECTORY_MOVIES + "/Help4Desk" : this.file != null ? this.file.getParent() : null;
  }

  // Propaga exceções verificadas sem declará-las.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  public static final class Companion {
    private Companion() {}

    /**
     * Returns null for non-positive sizes or any setup failure, after releasing what was already
     * created.
     */
    public final Recorder start(
        Context context, String label, int screenWidth, int screenHeight) {
      MediaCodec encoder = null;
      MediaMuxer muxer;
      ParcelFileDescriptor pfd = null;
      Surface inputSurface = null;
      Uri uri = null;
      File file;
      if (screenWidth <= 0 || screenHeight <= 0) {
        return null;
      }
      // Shrinks so the longer side is at most 1280 and never scales up. Example: 1080×2400 gives
      // 1280 / 2400 ≈ 0.533, so 576×1280.
      float scale = Math.min(1.0f, (float) Recorder.MAX_SIDE / Math.max(screenWidth, screenHeight));
      // Each side is rounded down to an even number, so 721 becomes 720.
      int videoWidth = (((int) (screenWidth * scale)) / 2) * 2;
      int videoHeight = (((int) (screenHeight * scale)) / 2) * 2;
      try {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", videoWidth, videoHeight);
        format.setInteger("color-format", MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger("bitrate", Recorder.BITRATE);
        format.setInteger("bitrate-mode", MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
        format.setInteger("frame-rate", Recorder.FPS);
        // Asks for a key frame every 4 seconds.
        format.setInteger("i-frame-interval", 4);
        encoder = MediaCodec.createEncoderByType("video/avc");
        // The encoder is configured before createInputSurface and started after it, the order
        // MediaCodec needs for surface input.
        encoder.configure(format, (Surface) null, (MediaCrypto) null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        inputSurface = encoder.createInputSurface();
        encoder.start();
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US).format(new Date());
        // The label keeps only letters, digits, spaces, underscores and hyphens before it goes
        // into the file name.
        String displayName = "Help4Desk " + timestamp + " " + kotlin.text.StringsKt.take(Pattern.compile("[^\\p{L}\\p{N} _-]").matcher(label).replaceAll(""), 40);
        String fileName = kotlin.text.StringsKt.trim((CharSequence) displayName).toString();
        if (Build.VERSION.SDK_INT >= 29) {
          ContentValues values = new ContentValues();
          values.put("_display_name", fileName + ".mp4");
          values.put("mime_type", "video/mp4");
          values.put("relative_path", Environment.DIRECTORY_MOVIES + "/Help4Desk");
          values.put("is_pending", (Integer) 1);
          // is_pending keeps the new entry hidden until finish clears it.
          uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
          if (uri == null) {
            throw new IllegalStateException("sem pasta");
          }
          pfd = context.getContentResolver().openFileDescriptor(uri, "rw");
          if (pfd == null) {
            throw new IllegalStateException("sem arquivo");
          }
          // The muxer writes MP4 through the descriptor; pfd must stay open until finish closes
          // it.
          muxer = new MediaMuxer(pfd.getFileDescriptor(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
          file = null;
        } else {
          // Before API 29 the video goes under the app's own Movies directory; mkdirs' result is
          // not checked.
          File directory = new File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "Help4Desk");
          directory.mkdirs();
          file = new File(directory, fileName + ".mp4");
          muxer = new MediaMuxer(file.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        }
        return new Recorder(context, videoWidth, videoHeight, encoder, inputSurface, muxer, pfd, uri, file);
      } catch (Throwable th) {
        Log.w("Help4Desk", "Gravação indisponível: " + th.getMessage());
        if (encoder != null) {
          try {
            encoder.release();
          } catch (Throwable ignored) {
          }
        }
        if (inputSurface != null) {
          try {
            inputSurface.release();
          } catch (Throwable ignored) {
          }
        }
        if (pfd != null) {
          try {
            pfd.close();
          } catch (Throwable ignored) {
          }
        }
        if (uri != null) {
          try {
            context.getContentResolver().delete(uri, null, null);
          } catch (Throwable ignored) {
          }
        }
        return null;
      }
    }
  }
}
