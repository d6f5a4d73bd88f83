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
 * - credentials(): the platform's credential service (AppRule installs it), with a Google account
 *   when prefs "dev" has key "google" (an e-mail address): it answers with a Google ID-token
 *   credential whose token is "stub." + base64url-no-padding(UTF-8 {"email","name"}), the name being
 *   the address's local part, which the server stand-in reads. With no address it has no credential.
 */
package br.com.alletix.suporte

import android.content.Context
import android.content.Intent
import android.credentials.Credential
import android.credentials.GetCredentialException
import android.credentials.GetCredentialResponse
import android.credentials.ICredentialManager
import android.credentials.IGetCredentialCallback
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.projection.IMediaProjection
import android.os.Binder
import android.os.Bundle
import android.os.IInterface
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowServiceManager
import org.json.JSONObject
import java.util.Base64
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

    fun credentials(ctx: Context) = ShadowServiceManager.addBinderService(Context.CREDENTIAL_SERVICE, ICredentialManager::class.java,
        Proxy.newProxyInstance(Devices::class.java.classLoader, arrayOf(ICredentialManager::class.java)) { _, m, args ->
            if (m.name == "executeGetCredential") {
                val callback = args[1] as IGetCredentialCallback
                val email = ctx.getSharedPreferences("dev", Context.MODE_PRIVATE).getString("google", null).orEmpty()
                if (email.isEmpty()) callback.onError(GetCredentialException.TYPE_NO_CREDENTIAL, "no Google account")
                else {
                    val name = email.substringBefore('@')
                    val json = JSONObject().put("email", email).put("name", name).toString()
                    val google = GoogleIdTokenCredential.Builder().setId(email).setDisplayName(name)
                        .setIdToken("stub." + Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray())).build()
                    callback.onResponse(GetCredentialResponse(Credential(google.type, google.data)))
                }
            }
            if (m.returnType == Boolean::class.javaPrimitiveType) false else null
        } as IInterface)
}
