package br.com.alletix.suporte

import android.content.Context
import android.media.projection.MediaProjection
import org.json.JSONObject

/**
 * Lado do aparelho numa sessão aceita: /ws/session/{id}?role=host, quadros JPEG da tela,
 * entrada do técnico (só com controle liberado), arquivos (FileManager), áudio e qualidade.
 */
object DeviceStream {

    private val INPUT = setOf("mouse_move", "mouse_down", "mouse_up", "click", "double_click",
        "scroll", "wheel", "key_down", "key_up", "release_all")
    private const val MAX_QUEUE = 512 * 1024

    private var ctx: Context? = null
    @Volatile private var relay: Relay? = null
    @Volatile private var capture: ScreenCapture? = null
    @Volatile private var announced = false

    @Volatile var isActive = false
        private set
    @Volatile var controlAllowed = false
        private set

    private val settings get() = Engine.application!!.getSharedPreferences("settings", Context.MODE_PRIVATE)

    fun start(service: Context, projection: MediaProjection, requestId: String) {
        val app = service.applicationContext
        ctx = app
        isActive = true
        announced = false
        controlAllowed = DeviceEngine.grantedControl && Engine.accessibilityEnabled
        val cap = ScreenCapture(service, projection, settings.getString("quality", "balanced") ?: "balanced") { jpeg ->
            relay?.takeIf { it.open && it.queueSize() < MAX_QUEUE }?.let {
                // O tamanho só se conhece no primeiro quadro.
                if (!announced) announced = it.send(JSONObject().put("type", "monitors").put("p2p", 0)
                    .put("width", capture?.width).put("height", capture?.height))
                it.send(jpeg)
            }
        }
        capture = cap
        relay = Relay("/ws/session/$requestId?role=host", object : Relay.Listener {
            override fun onOpen(relay: Relay) {
                relay.send(JSONObject().put("type", "control").put("on", controlAllowed))
                cap.keyframe()
            }
            override fun onText(relay: Relay, msg: JSONObject) = message(relay, msg)
            // O técnico saiu ou a conexão caiu: a sessão acaba.
            override fun onClosed(relay: Relay, failed: Boolean, reason: String?) {
                if (relay === this@DeviceStream.relay) stop(false)
            }
        })
        cap.start()
        DeviceAudio.start(projection, settings.getBoolean("dev_mic", true) && DeviceAudio.micAllowed(app),
            settings.getBoolean("dev_system_audio", true) && DeviceAudio.systemAvailable) { relay?.send(it) }
        if (PointerOverlay.available(app)) PointerOverlay.show(app)
        DeviceEngine.listener?.onDeviceSession(true, DeviceEngine.sessionOperator)
    }

    private fun message(r: Relay, msg: JSONObject) {
        val type = msg.optString("type")
        when {
            type == "keyframe" -> capture?.keyframe()
            type == "ping" -> r.send(JSONObject().put("type", "pong").put("t", msg.opt("t")))
            type == "quality" -> setQuality(msg.optString("value"), true)
            type == "bye" -> stop(false)
            FileManager.INSTANCE.handles.contains(type) ->
                FileManager.INSTANCE.handle(msg, controlAllowed, { r.send(it as JSONObject) }, { r.queueSize() })
            type in INPUT -> {
                val app = ctx
                if (type == "mouse_move" && app != null && PointerOverlay.available(app))
                    PointerOverlay.move(msg.optDouble("x").toFloat(), msg.optDouble("y").toFloat())
                if (controlAllowed) ControlService.perform(msg)
            }
        }
    }

    fun setControl(on: Boolean) {
        controlAllowed = on
        relay?.send(JSONObject().put("type", "control").put("on", on))
        DeviceEngine.listener?.onDeviceControl()
    }

    fun setQuality(quality: String, fromRemote: Boolean) {
        settings.edit().putString("quality", quality).apply()
        capture?.quality = quality
        if (fromRemote) DeviceEngine.listener?.onDeviceQuality(quality)
        else relay?.send(JSONObject().put("type", "quality").put("value", quality))
    }

    @Synchronized fun stop(endSession: Boolean) {
        val op = DeviceEngine.sessionOperator
        isActive = false
        controlAllowed = false
        capture?.stop()
        capture = null
        DeviceAudio.stop()
        PointerOverlay.hide()
        FileManager.INSTANCE.reset()
        ctx?.let { ShareService.stop(it) }
        DeviceEngine.setSessionOperator("")
        relay?.let { if (endSession) it.send(JSONObject().put("type", "bye")); it.close() }
        relay = null
        DeviceEngine.listener?.onDeviceSession(false, op)
    }
}
