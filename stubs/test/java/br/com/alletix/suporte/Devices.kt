/*
 * Stand-ins for the device's own parts that Robolectric lacks (used by ShareTest, DeviceTest and ViewerTest):
 * - consent(): the result Intent of the system's screen-capture consent dialog. It carries the
 *   projection service's token (IMediaProjection), which MediaProjectionManager.getMediaProjection
 *   reads; the token answers every call with a neutral value, so a VirtualDisplay can be made with
 *   it but nothing is ever drawn into it (no frames).
 * - microphone(): AudioRecord reads that take 40 ms of silence each, as a real mic paces them
 *   (Robolectric's default read returns at once).
 * - cameras(): a back and a front Camera2 camera; they open and accept a capture session, but
 *   deliver no frames.
 */
package br.com.alletix.suporte

import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.projection.IMediaProjection
import android.os.Binder
import android.os.Bundle
import android.os.IInterface
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowCameraCharacteristics
import java.lang.reflect.Proxy

object Devices {
    fun consent(): Intent {
        val token = object : Binder() {
            var impl: IInterface? = null
            override fun queryLocalInterface(descriptor: String) = impl
        }
        token.impl = Proxy.newProxyInstance(Devices::class.java.classLoader, arrayOf(IMediaProjection::class.java)) { _, m, _ ->
            when {
                m.name == "asBinder" -> token
                m.returnType == Boolean::class.javaPrimitiveType -> true
                m.returnType == Int::class.javaPrimitiveType -> 0
                else -> null
            }
        } as IInterface
        return Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token) })
    }

    fun microphone() = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            Thread.sleep(40)
            return sizeInBytes
        }
        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            Thread.sleep(40) // DeviceAudio reads shorts
            return sizeInShorts
        }
    })

    fun cameras(ctx: Context) = listOf(CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT).forEachIndexed { i, facing ->
        shadowOf(ctx.getSystemService(CameraManager::class.java)).addCamera("$i",
            ShadowCameraCharacteristics.newCameraCharacteristics().also { shadowOf(it).set(CameraCharacteristics.LENS_FACING, facing) })
    }
}
