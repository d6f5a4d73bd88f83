package br.com.alletix.suporte

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.security.SecureRandom
import java.util.UUID
import kotlin.concurrent.thread

/**
 * Este aparelho disponível por ID + senha: presença em /ws/device, pedidos de acesso
 * (provas conferidas com [Unattended]) e a resposta do usuário.
 */
object DeviceEngine {

    data class Pending(val id: String, val operator: String, val preapproved: Boolean)

    @Volatile var listener: DeviceListener? = null
    /** DeviceService atualiza a notificação por aqui (o listener é da MainActivity). */
    @Volatile internal var onState: (() -> Unit)? = null
    /** O controle concedido no último respond, para o DeviceStream. */
    @Volatile internal var grantedControl = false

    private val app get() = Engine.application!!
    private val prefs get() = app.getSharedPreferences("device", Context.MODE_PRIVATE)
    private val handler by lazy { Handler(Looper.getMainLooper()) }
    private val random = SecureRandom()
    private const val REQUEST_NOTIF = 21

    @Volatile private var relay: Relay? = null
    private var cookie: String? = null
    private var foreground = false
    private var backoff = 1000L
    private val retry = Runnable { if (enabled && relay == null) connect() }

    var enabled: Boolean
        get() = prefs.getBoolean("enabled", false)
        set(v) { prefs.edit().putBoolean("enabled", v).apply() }

    @Volatile var code: String? = null
        private set
    @Volatile var online = false
        private set
    @Volatile var authFailed = false
        private set
    @Volatile var pending: Pending? = null

    private var operator = ""
    val sessionOperator: String get() = operator
    fun setSessionOperator(s: String) { operator = s }

    val accessPassword: String get() = prefs.getString("password", null) ?: newAccessPassword()

    fun newAccessPassword(): String {
        val p = (1..6).map { "abcdefghjkmnpqrstuvwxyz23456789"[random.nextInt(31)] }.joinToString("")
        prefs.edit().putString("password", p).apply()
        code?.let { c -> thread { attendedKey(c) } }
        return p
    }

    val unattendedEnabled get() = prefs.getString("unattended", null) != null

    /** Bloqueia (scrypt): roda fora da thread de UI. */
    fun setUnattended(password: String, code: String) {
        prefs.edit().putString("unattended", Unattended.INSTANCE.hex(Unattended.INSTANCE.deriveKey(password, code))).apply()
        hello(relay)
    }

    fun clearUnattended() {
        prefs.edit().remove("unattended").apply()
        hello(relay)
    }

    fun start() { if (enabled && relay == null) connect() }

    fun stop() {
        handler.removeCallbacks(retry)
        relay?.close()
        relay = null
        online = false
        changed(null)
    }

    fun onForeground() {
        foreground = true
        // Depois de entrar na conta, o aparelho se reapresenta com o cookie novo.
        if (relay != null && cookie != Account.cookie()) { relay?.close(); relay = null }
        start()
    }

    fun onBackground() { foreground = false }

    fun reconnectNow() {
        backoff = 1000
        start()
    }

    fun respond(id: String, accept: Boolean, control: Boolean) {
        relay?.send(JSONObject().put("type", "respond").put("id", id).put("accept", accept).put("control", control))
        pending = null
        grantedControl = control
        app.getSystemService(NotificationManager::class.java)!!.cancel(REQUEST_NOTIF)
    }

    @Synchronized private fun connect() {
        handler.removeCallbacks(retry)
        cookie = Account.cookie()
        relay = Relay("/ws/device", object : Relay.Listener {
            override fun onOpen(relay: Relay) { hello(relay) }
            override fun onText(relay: Relay, msg: JSONObject) = message(msg)
            override fun onClosed(relay: Relay, failed: Boolean, reason: String?) = dropped(relay)
        })
    }

    private fun hello(r: Relay?) {
        val id = prefs.getString("install_id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("install_id", it).apply() }
        val name = app.getSharedPreferences("terms", Context.MODE_PRIVATE).getString("name", null)
        r?.takeIf { it.open }?.send(JSONObject().put("type", "hello").put("install_id", id)
            .put("name", name?.takeIf { it.isNotBlank() } ?: Build.MODEL).put("unattended", unattendedEnabled))
    }

    private fun message(msg: JSONObject) {
        when (msg.optString("type")) {
            "hello_ok" -> {
                val c = msg.optString("code")
                code = c; online = true; authFailed = false; backoff = 1000
                thread { attendedKey(c) }
                changed(null)
            }
            "hello_error" -> {
                authFailed = true; online = false
                changed(msg.optString("detail").ifEmpty { app.getString(R.string.device_auth_failed) })
            }
            "request" -> request(msg)
            "cancel" -> if (pending?.id == msg.optString("id")) {
                pending = null
                app.getSystemService(NotificationManager::class.java)!!.cancel(REQUEST_NOTIF)
            }
        }
    }

    /**
     * Prova contra a chave desassistida -> sem consentimento; contra a chave da senha mostrada
     * (ou aparelho da própria conta/equipe, owner) -> folha de consentimento; senão recusa.
     * O nonce vem do servidor (challenge ao visualizador, repetido no request).
     */
    private fun request(msg: JSONObject) {
        val id = msg.optString("id")
        val nonce = msg.optString("nonce")
        val proof = msg.optString("proof")
        val c = code ?: ""
        val u = Unattended.INSTANCE
        val preapproved = prefs.getString("unattended", null)?.let { u.verify(it, nonce, proof, c, nonce) } == true
        if (!preapproved && !msg.optBoolean("owner") && !(proof.isNotEmpty() && u.verify(attendedKey(c), nonce, proof, c, nonce))) {
            respond(id, false, false)
            return
        }
        val operator = msg.optString("operator")
        pending = Pending(id, operator, preapproved)
        val l = listener
        if (l != null && foreground) { l.onDeviceRequest(id, operator); return }
        val open = PendingIntent.getActivity(app, REQUEST_NOTIF, Intent(app, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        app.getSystemService(NotificationManager::class.java)!!.notify(REQUEST_NOTIF, Notification.Builder(app, SupportApp.CHANNEL_REQUEST)
            .setSmallIcon(R.drawable.logo_symbol)
            .setContentTitle(app.getString(R.string.notif_request))
            .setContentText(app.getString(R.string.notif_request_text, operator))
            .setCategory(Notification.CATEGORY_CALL)
            .setContentIntent(open).setFullScreenIntent(open, true).setAutoCancel(true).build())
    }

    private var keyFor = ""
    private var keyHex = ""

    /** Chave da senha mostrada, guardada por senha (scrypt custa: calculada fora da UI). */
    @Synchronized private fun attendedKey(c: String): String {
        val p = accessPassword
        if (keyFor != "$p:$c") {
            keyHex = Unattended.INSTANCE.hex(Unattended.INSTANCE.deriveKey(p, c))
            keyFor = "$p:$c"
        }
        return keyHex
    }

    private fun dropped(r: Relay) {
        if (r !== relay) return
        relay = null
        online = false
        changed(null)
        if (enabled) handler.postDelayed(retry, backoff)
        backoff = minOf(backoff * 2, 30_000)
    }

    private fun changed(message: String?) {
        listener?.onDeviceState(online, message)
        onState?.invoke()
    }
}
