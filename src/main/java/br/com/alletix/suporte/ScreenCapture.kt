package br.com.alletix.suporte

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.Display
import java.io.ByteArrayOutputStream

/**
 * Tela em quadros JPEG: MediaProjection -> VirtualDisplay -> ImageReader -> Bitmap -> JPEG, numa
 * HandlerThread própria. Usado pelo Engine e pelo DeviceStream; [onFrame] vem nessa thread.
 */
class ScreenCapture(
    private val context: Context,
    private val projection: MediaProjection,
    @Volatile var quality: String,
    private val onFrame: (ByteArray) -> Unit,
) {
    /** Tamanho dos quadros enviados (0 até o primeiro). */
    @Volatile var width = 0
        private set
    @Volatile var height = 0
        private set

    private val thread = HandlerThread("capture").apply { start() }
    private val handler = Handler(thread.looper)
    private var reader: ImageReader? = null
    private var display: VirtualDisplay? = null
    @Volatile private var last: ByteArray? = null
    private var lastAt = 0L
    private var due = false

    fun start() {
        val m = DisplayMetrics()
        context.getSystemService(DisplayManager::class.java)!!.getDisplay(Display.DEFAULT_DISPLAY).getRealMetrics(m)
        // The display is made at the largest preset's size; each frame is scaled down to its preset.
        val s = minOf(1f, 1920f / maxOf(m.widthPixels, m.heightPixels))
        val w = (m.widthPixels * s).toInt()
        val h = (m.heightPixels * s).toInt()
        // Known before the first frame (each frame sets them again).
        val c = minOf(1f, preset().second.toFloat() / maxOf(w, h))
        width = (w * c).toInt()
        height = (h * c).toInt()
        val r = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 2)
        r.setOnImageAvailableListener({ frame(it) }, handler)
        reader = r
        // API 34: a callback must be registered before createVirtualDisplay.
        projection.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() = stop()
        }, handler)
        display = projection.createVirtualDisplay("capture", w, h, m.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, r.surface, null, handler)
    }

    /** Releases the display and the reader; the projection itself belongs to the caller. */
    fun stop() {
        handler.post { display?.release(); reader?.close(); display = null; reader = null }
        thread.quitSafely()
    }

    /** Sends the last frame again (a viewer joined, or the screen is still). */
    fun keyframe() {
        handler.post { last?.let(onFrame) }
    }

    private fun frame(r: ImageReader) {
        val (jpeg, cap, fps) = preset()
        // Too soon: come back when due, so the newest image (not a dropped one) is the last sent.
        val wait = lastAt + 1000 / fps - SystemClock.uptimeMillis()
        if (wait > 0) {
            if (!due) { due = true; handler.postDelayed({ due = false; frame(r) }, wait) }
            return
        }
        val image = r.acquireLatestImage() ?: return
        lastAt = SystemClock.uptimeMillis()
        val plane = image.planes[0]
        val full = Bitmap.createBitmap(plane.rowStride / plane.pixelStride, image.height, Bitmap.Config.ARGB_8888)
        full.copyPixelsFromBuffer(plane.buffer)
        val s = minOf(1f, cap.toFloat() / maxOf(image.width, image.height))
        val bmp = Bitmap.createBitmap(full, 0, 0, image.width, image.height, Matrix().apply { setScale(s, s) }, true)
        image.close()
        width = bmp.width
        height = bmp.height
        val bytes = ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, jpeg, it) }.toByteArray()
        last = bytes
        onFrame(bytes)
    }

    private fun preset() = PRESETS[quality] ?: PRESETS.getValue("balanced")

    private companion object {
        // JPEG quality, long-side cap and frames per second.
        val PRESETS = mapOf(
            "economy" to Triple(40, 960, 5),
            "balanced" to Triple(60, 1280, 10),
            "high" to Triple(80, 1920, 15),
        )
    }
}
