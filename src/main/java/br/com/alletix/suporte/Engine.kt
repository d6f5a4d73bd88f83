package br.com.alletix.suporte

import android.app.Application
import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import org.json.JSONObject
import kotlin.concurrent.thread

/**
 * Compartilhamento assistido: com o código de um técnico, a sala /ws/assist/{code} leva a tela
 * (ou a câmera), o microfone, o chat e o pedido de controle. Também guarda a Application.
 *
 * O listener é chamado sempre na thread principal, e na hora quando já se está nela (leaveFlow
 * conta com isso); avisos postados de uma sessão deixada com [leave] são descartados.
 */
object Engine {
    var application: Application? = null
    var listener: EngineListener? = null

    private val app get() = application!!
    private val main = Handler(Looper.getMainLooper())

    private var currentCode = ""
    /** Código da sessão ("" = nenhum); definido por um [lookup] bem-sucedido. */
    val code: String get() = currentCode
    fun setCode(code: String) { currentCode = code }

    @Volatile var sharing = false
        private set
    var controlOn = false
        private set
    @Volatile var cameraOn = false
        private set
    var hasMic = false
        private set
    @Volatile var micEnabled = false
        private set

    val accessibilityEnabled: Boolean get() = ControlService.instance != null

    @Volatile private var relay: Relay? = null
    @Volatile private var capture: ScreenCapture? = null
    private var camera: CameraFeed? = null
    private var front = true
    private var name = ""
    private var inRoom = false
    private var backoff = 1000L
    private var people = emptyList<String>()
    private var wantControl = false
    private var gen = 0

    fun refreshAccount(cb: () -> Unit) {
        Account.refresh()
        cb()
    }

    /** Blocking. `null` = the code exists (now [code]); otherwise the text to show. */
    fun lookup(code: String): String? = try {
        Account.http.newCall(Account.request("/api/public/assist/" + Uri.encode(code))).execute().use { r ->
            when {
                r.isSuccessful -> { setCode(code); null }
                r.code == 429 -> app.getString(R.string.err_many)
                r.code == 409 -> app.getString(R.string.busy)
                else -> Account.errorOf(r.body?.string(), app.getString(if (r.code == 404) R.string.err_link else R.string.err_net))
            }
        }
    } catch (e: Exception) {
        app.getString(R.string.err_net)
    }

    /** Joins the room of [code] under [name]. */
    fun accept(name: String) {
        this.name = name
        inRoom = true
        backoff = 1000
        connect()
    }

    private fun connect() {
        relay?.close()
        say(R.string.st_connecting, false)
        relay = Relay("/ws/assist/" + Uri.encode(code) + "?name=" + Uri.encode(name), room)
    }

    private val retry = Runnable { if (inRoom && relay == null) connect() }

    fun reconnectNow() {
        if (!inRoom || relay != null) return
        main.removeCallbacks(retry)
        backoff = 1000
        connect()
    }

    /** Closes the room and forgets its people and any pending control; no callback. */
    fun leave() {
        gen++
        inRoom = false
        main.removeCallbacks(retry)
        relay?.close()
        relay = null
        people = emptyList()
        wantControl = false
    }

    // Relay events come on OkHttp's thread; they run on the main thread while the relay is current.
    private val room = object : Relay.Listener {
        private fun current(r: Relay, block: () -> Unit) { main.post { if (r === relay) block() } }

        override fun onOpen(relay: Relay) = current(relay) {
            backoff = 1000
            roomStatus()
            sendState()
        }

        override fun onText(relay: Relay, msg: JSONObject) = current(relay) { handle(msg) }

        override fun onClosed(relay: Relay, failed: Boolean, reason: String?) = current(relay) {
            Engine.relay = null
            roomStatus()
            main.postDelayed(retry, backoff)
            backoff = minOf(backoff * 2, 30_000)
        }
    }

    private fun handle(msg: JSONObject) {
        when (msg.optString("type")) {
            "people" -> {
                val a = msg.optJSONArray("names")
                val names = (0 until (a?.length() ?: 0)).map { a!!.optString(it) }
                (names - people).forEach { n -> tell { it.onChat(app.getString(R.string.joined, n), false, true, null) } }
                (people - names).forEach { n -> tell { it.onChat(app.getString(R.string.left, n), false, true, null) } }
                // Whoever just arrived gets the state and the current picture.
                if ((names - people).isNotEmpty()) { sendState(); capture?.keyframe() }
                people = names
                tell { it.onPeople(names) }
            }
            "chat" -> tell { it.onChat(msg.optString("text"), false, false, msg.str("name")) }
            "control_request" -> tell { it.onControlRequest(msg.optString("name")) }
            "keyframe" -> capture?.keyframe()
            "end" -> { finish(app.getString(R.string.ended_tech)); leave() }
            // The code is gone (expired or ended): no point in reconnecting.
            "error" -> { finish(msg.str("detail") ?: app.getString(R.string.err_link)); leave() }
            // Input kinds from the technician, only while control is allowed.
            else -> if (controlOn) ControlService.perform(msg)
        }
    }

    private fun roomStatus() = when {
        relay?.open != true -> say(R.string.reconnecting, false)
        sharing -> say(R.string.st_live, true)
        else -> say(R.string.st_waiting, false)
    }

    // ---- compartilhamento (ShareService) ---------------------------------

    fun startSharing(service: Context, projection: MediaProjection, mic: Boolean) {
        val quality = service.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("quality", "balanced") ?: "balanced"
        capture = ScreenCapture(service, projection, quality) { if (!cameraOn) frame(it) }.apply { start() }
        hasMic = mic
        micEnabled = mic
        // The flag flips before the status: MainActivity re-renders when sharing changed.
        sharing = true
        if (mic) startMic()
        ShareService.refresh(service)
        sendState()
        roomStatus()
    }

    fun stopSharing() = finish(app.getString(R.string.stopped_you))

    fun onProjectionStopped() {
        if (sharing) finish(app.getString(R.string.stopped_system))
    }

    fun fail(message: String) = finish(message)

    private fun finish(message: String) {
        capture?.stop()
        capture = null
        camera?.stop()
        camera = null
        sharing = false
        cameraOn = false
        controlOn = false
        hasMic = false
        micEnabled = false
        send(JSONObject().put("type", "bye"))
        ShareService.stop(app)
        tell { it.onFinished(message) }
    }

    private fun frame(jpeg: ByteArray) {
        relay?.takeIf { it.queueSize() < 512 * 1024 }?.send(jpeg)
    }

    // 16 kHz mono PCM16 in 40 ms pieces, for as long as this share lasts.
    private fun startMic() {
        val owner = capture
        thread(name = "mic") {
            try {
                val rec = AudioRecord(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, 16000)
                val buf = ByteArray(1280)
                rec.startRecording()
                while (capture === owner) {
                    val n = rec.read(buf, 0, buf.size)
                    if (n < 0) break
                    if (n > 0 && micEnabled) send(JSONObject().put("type", "audio").put("rate", 16000)
                        .put("data", Base64.encodeToString(buf, 0, n, Base64.NO_WRAP)))
                }
                rec.release()
            } catch (_: Exception) {
            }
        }
    }

    fun toggleMic() {
        micEnabled = !micEnabled
        sendState()
    }

    /** Camera frames replace the screen's while on; `false` when there is no camera or it fails. */
    fun startCamera(front: Boolean): Boolean {
        camera?.stop()
        camera = try { CameraFeed(app, front, ::frame) { main.post { stopCamera() } } } catch (e: Exception) { null }
        this.front = front
        cameraOn = camera != null
        if (!cameraOn) capture?.keyframe()
        sendState()
        return cameraOn
    }

    fun stopCamera() {
        camera?.stop()
        camera = null
        cameraOn = false
        capture?.keyframe()
        sendState()
    }

    fun switchCamera() {
        if (cameraOn) startCamera(!front)
    }

    // ---- controle e chat -------------------------------------------------

    fun setControl(on: Boolean) {
        controlOn = on
        wantControl = false
        sendState()
        if (sharing) ShareService.refresh(app)
        tell { it.onControl(on) }
    }

    /** Always true (the sheet closes). Without accessibility, control waits for [onAccessibility]. */
    fun respondControlRequest(allow: Boolean): Boolean {
        send(JSONObject().put("type", "control_reply").put("allow", allow))
        if (allow && accessibilityEnabled) setControl(true)
        else if (allow) {
            wantControl = true
            app.startActivity(Intent(app, MainActivity::class.java).setAction("br.com.alletix.suporte.CONTROL_HELP")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } else wantControl = false // the last answer stands: a refusal drops an earlier allow
        return true
    }

    /** From ControlService when it connects or goes away. */
    fun onAccessibility(connected: Boolean) {
        if (connected && wantControl && sharing) setControl(true)
        else if (!connected && controlOn) setControl(false)
    }

    fun chat(text: String) {
        if (text.isBlank()) return
        send(JSONObject().put("type", "chat").put("text", text))
        tell { it.onChat(text, true, false, null) }
    }

    fun describe(t: Throwable): String = "${t.javaClass.simpleName}: ${t.message}"

    // ---- helpers ---------------------------------------------------------

    private fun send(msg: JSONObject) {
        relay?.send(msg)
    }

    private fun sendState() = send(JSONObject().put("type", "state").put("sharing", sharing)
        .put("camera", cameraOn).put("mic", hasMic && micEnabled).put("control", controlOn))

    private fun say(res: Int, live: Boolean) = tell { it.onStatus(app.getString(res), live) }

    // On the main thread at once; from elsewhere posted, and dropped if the session was left.
    private fun tell(call: (EngineListener) -> Unit) {
        val g = gen
        if (Looper.myLooper() == Looper.getMainLooper()) listener?.let(call)
        else main.post { if (g == gen) listener?.let(call) }
    }
}
