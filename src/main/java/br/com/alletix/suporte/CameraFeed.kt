package br.com.alletix.suporte

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import java.io.ByteArrayOutputStream

/**
 * Câmera (Camera2) em quadros JPEG pro Engine: ImageReader YUV_420_888 -> NV21 -> YuvImage,
 * girada pela orientação do sensor, até 10 por segundo. Sem a lente pedida usa a primeira; sem
 * câmera nenhuma o construtor lança. [onLost] avisa quando a câmera cai depois de aberta.
 */
class CameraFeed(context: Context, front: Boolean, private val onFrame: (ByteArray) -> Unit, private val onLost: () -> Unit) {
    private val manager = context.getSystemService(CameraManager::class.java)!!
    private val facing = if (front) CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK
    private val id = manager.cameraIdList.let { ids ->
        ids.firstOrNull { manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == facing } ?: ids.first()
    }
    private val rotation = manager.getCameraCharacteristics(id).get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
    private val reader = ImageReader.newInstance(640, 480, ImageFormat.YUV_420_888, 2)
    private var device: CameraDevice? = null
    private var stopped = false
    private var lastAt = 0L

    init {
        reader.setOnImageAvailableListener({ r ->
            r.acquireLatestImage()?.use { if (SystemClock.uptimeMillis() - lastAt >= 100) { lastAt = SystemClock.uptimeMillis(); onFrame(jpeg(it)) } }
        }, handler)
        manager.openCamera(id, object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) {
                if (stopped) return camera.close()
                device = camera
                camera.createCaptureSession(listOf(reader.surface), object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(session: CameraCaptureSession) {
                        if (stopped) return
                        session.setRepeatingRequest(camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
                            .apply { addTarget(reader.surface) }.build(), null, handler)
                    }

                    override fun onConfigureFailed(session: CameraCaptureSession) = onLost()
                }, handler)
            }

            override fun onDisconnected(camera: CameraDevice) { camera.close(); onLost() }

            override fun onError(camera: CameraDevice, error: Int) { camera.close(); onLost() }
        }, handler)
    }

    fun stop() {
        handler.post { stopped = true; device?.close(); reader.close() }
    }

    private fun jpeg(image: Image): ByteArray {
        val w = image.width
        val h = image.height
        val nv21 = ByteArray(w * h * 3 / 2)
        val (y, u, v) = image.planes
        for (row in 0 until h) {
            y.buffer.position(row * y.rowStride)
            y.buffer.get(nv21, row * w, w)
        }
        var i = w * h
        for (row in 0 until h / 2) for (col in 0 until w / 2) {
            nv21[i++] = v.buffer.get(row * v.rowStride + col * v.pixelStride)
            nv21[i++] = u.buffer.get(row * u.rowStride + col * u.pixelStride)
        }
        val raw = ByteArrayOutputStream().also { YuvImage(nv21, ImageFormat.NV21, w, h, null).compressToJpeg(Rect(0, 0, w, h), 80, it) }.toByteArray()
        val upright = Bitmap.createBitmap(BitmapFactory.decodeByteArray(raw, 0, raw.size), 0, 0, w, h,
            Matrix().apply { postRotate(rotation.toFloat()) }, true)
        return ByteArrayOutputStream().also { upright.compress(Bitmap.CompressFormat.JPEG, 60, it) }.toByteArray()
    }

    private companion object {
        // One camera thread for the process; a feed never outlives its close on it.
        val handler by lazy { Handler(HandlerThread("camera").apply { start() }.looper) }
    }
}
