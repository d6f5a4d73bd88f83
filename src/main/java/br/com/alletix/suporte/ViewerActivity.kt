/*
 * Technician-side viewer: it opens a relay socket on /ws/view/{id}, answers the server's challenge
 * with a proof derived from the password, shows the device's JPEG frames and sends taps, drags,
 * scrolls and keys back. Relay callbacks arrive on the socket thread. onText first offers each
 * message to the DirectLink, then answers a challenge on a worker thread or passes the message to
 * handle on the UI thread. Frames from either route go through show, and every outgoing event goes
 * through send, which tries the link before the relay. The flag over, once set, stops status
 * overwrites and the pinger, and link is built before relay because relay callbacks call into it.
 */
package br.com.alletix.suporte

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.os.Bundle
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * A tela do técnico: abre /ws/view/{id}, mostra a tela do aparelho e manda toques e teclas.
 * Quadros e entradas vão pelo DirectLink quando ele está de pé; senão, pelo relé do servidor.
 */
class ViewerActivity : Activity(), Relay.Listener {

    /**
     * The three extras written here are the ones onCreate reads back; a null name makes the id
     * serve as the title once frames arrive.
     */
    companion object {
        fun open(ctx: Context, id: String, password: String, name: String?) {
            ctx.startActivity(Intent(ctx, ViewerActivity::class.java)
                .putExtra("id", id).putExtra("password", password).putExtra("name", name))
        }

        /**
         * QUALITIES and QUALITY_NAMES are matched by index in nextQuality, so both lists must keep
         * the same order and length.
         */
        private val QUALITIES = listOf("economy", "balanced", "high")
        private val QUALITY_NAMES = listOf(R.string.viewer_q_economy, R.string.viewer_q_balanced, R.string.viewer_q_high)
    }

    private lateinit var id: String
    private var name: String? = null
    private var password = ""
    private lateinit var relay: Relay
    private lateinit var link: DirectLink
    private lateinit var status: TextView
    private lateinit var route: TextView
    private lateinit var screen: ImageView
    private lateinit var typing: EditText
    private lateinit var recButton: ImageView
    /**
     * The last decoded frame, kept so recordTick can redraw it at each recorder interval.
     */
    private var frame: Bitmap? = null
    /**
     * The frame size comes from a "monitors" message, or from the first bitmap if none has
     * arrived; it is passed to Recorder.start.
     */
    private var frameW = 0
    private var frameH = 0
    /**
     * live turns true at the first frame; over turns true at any end state and then blocks further
     * status text and pings.
     */
    private var live = false
    private var over = false
    /**
     * Mirrors the device's "control" message; while false, input sends nothing and returns false.
     */
    private var control = true
    /**
     * True from a sent mouse_down until the touch ends; only then does the touch listener forward
     * moves and the release.
     */
    private var dragging = false
    private var quality = "balanced"
    /**
     * The route label without the latency, kept apart from route.text so each pong can rebuild
     * "route · N ms" from it.
     */
    private var routeName = ""
    private var rec: Recorder? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing extras become empty strings, and an empty password makes the auth reply carry no
        // proof.
        id = intent.getStringExtra("id").orEmpty()
        name = intent.getStringExtra("name")
        password = intent.getStringExtra("password").orEmpty()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        status = text(getString(R.string.viewer_finding), 13.5f).apply { tag = "status" }
        routeName = getString(R.string.viewer_route_server)
        route = text(routeName, 11f, -9667213, H4D.BOLD).apply { tag = "route" }
        screen = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_CENTER; tag = "screen" }
        // O texto digitado vai inteiro como key_down{text} no Done.
        typing = field(getString(R.string.viewer_keyboard)) {
            // Done sends the whole field as one key_down with a text member, and clearing it
            // afterwards keeps the next Done from sending it again.
            send(JSONObject().put("type", "key_down").put("text", typing.text.toString()))
            typing.setText("")
        }.apply { tag = "keyboard"; visibility = View.GONE }
        recButton = iconButton(R.drawable.i_record, getString(R.string.viewer_record)) { record() }
        val content = column(8).apply {
            setPadding(dp(10), dp(10), dp(10), dp(10))
            addView(row(10).apply {
                addView(status, lp(0, weight = 1f))
                addView(route)
            })
            // A height of 0 with weight 1 gives the image all the height the status row, keyboard
            // field and button row leave.
            addView(screen, lp(height = 0, weight = 1f))
            addView(typing)
            addView(row(4).apply {
                gravity = Gravity.CENTER
                addView(iconButton(R.drawable.i_arrow_left, getString(R.string.viewer_back)) { key("Back") })
                addView(iconButton(R.drawable.i_home, getString(R.string.viewer_home)) { key("Home") })
                addView(iconButton(R.drawable.i_recents, getString(R.string.viewer_recents)) { key("Recents") })
                addView(iconButton(R.drawable.i_keyboard, getString(R.string.viewer_keyboard)) { keyboard() })
                addView(iconButton(R.drawable.i_gauge, getString(R.string.viewer_quality)) { nextQuality() })
                addView(recButton)
                addView(iconButton(R.drawable.i_power, getString(R.string.viewer_end), tint = -154449) { finish() })
            })
        }
        // Barras do sistema e teclado entram como padding, como na MainActivity.
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(0xFF060A08.toInt())
            setOnApplyWindowInsetsListener(InsetsListener())
            addView(content)
        })

        // Toque = click, dois toques = double_click, arrastar ou segurar = mouse_down/move/up,
        // dois dedos = scroll.
        val gestures = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            // These handlers return input's result, so a tap counts as consumed only if an image
            // is shown and control is on.
            override fun onSingleTapConfirmed(e: MotionEvent) = input("click", e)
            override fun onDoubleTap(e: MotionEvent) = input("double_click", e)
            // A hold starts a drag, and dragging becomes true only if the mouse_down was actually
            // sent.
            override fun onLongPress(e: MotionEvent) {
                dragging = input("mouse_down", e)
            }

            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
                // Two fingers scroll and never start a drag; dx and dy are the distances since the
                // previous scroll event.
                if (e2.pointerCount > 1) return input("scroll", e2, dx, dy)
                // The first one-finger scroll presses at the original down point (e1, or e2 when
                // e1 is null), so the drag starts where the finger first touched.
                if (!dragging) dragging = input("mouse_down", e1 ?: e2)
                return true
            }
        })
        // The detector sees each event first, so a long press or scroll can set dragging before
        // the same event is checked below; returning true keeps the rest of the gesture coming to
        // this listener.
        screen.setOnTouchListener { _, e ->
            gestures.onTouchEvent(e)
            if (dragging) when (e.actionMasked) {
                MotionEvent.ACTION_MOVE -> input("mouse_move", e)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { dragging = false; input("mouse_up", e) }
            }
            true
        }

        // DirectLink is given callbacks that send a JSON message through the relay, show frame
        // bytes, handle messages, relabel the route, and toast the server-route hint.
        link = DirectLink(this,
            { m: JSONObject -> relay.send(m) },
            { bytes: ByteArray -> show(bytes) },
            { m: JSONObject -> handle(m) },
            { direct: Boolean ->
                routeName = getString(if (direct) R.string.viewer_route_direct else R.string.viewer_route_server)
                // routeName changes too, so later pongs append the latency to the new route's
                // name.
                route.text = routeName
                route.tooltipText = getString(if (direct) R.string.viewer_route_hint_direct else R.string.viewer_route_hint_server)
            },
            { toast(getString(R.string.viewer_route_hint_server)) })
        // Built last, because its callbacks call link and the socket may start delivering at once.
        relay = Relay("/ws/view/$id", this)
    }

    // ── Relé (thread do OkHttp) ──
    override fun onText(relay: Relay, msg: JSONObject) {
        // Messages the link consumes go no further.
        if (link.onServerMessage(msg)) return
        if (msg.optString("type") == "challenge") {
            // scrypt leva tempo: fora da UI e da leitura do socket.
            thread {
                val auth = JSONObject().put("type", "auth")
                if (password.isNotEmpty()) {
                    // The key comes from the password and the id; the proof binds it to the id and
                    // the server's nonce.
                    val key = Unattended.INSTANCE.deriveKey(password, id)
                    auth.put("proof", Unattended.INSTANCE.proof(key, id, msg.optString("nonce")))
                }
                // Posted before the send, so the server's answer always lands after it.
                runOnUiThread { if (!over) status.text = getString(R.string.viewer_connecting) }
                relay.send(auth)
            }
        } else {
            // Everything else reaches handle on the UI thread, since handle writes to views.
            runOnUiThread { handle(msg) }
        }
    }

    override fun onBytes(relay: Relay, bytes: ByteArray) {
        // While the link says so, server frames are dropped and frames arrive through the link's
        // callback instead.
        if (!link.skipServerVideo()) show(bytes)
    }

    /**
     * Only the first end is reported: after, for example, a "denied" state sets over, the socket's
     * close leaves that text in place.
     */
    override fun onClosed(relay: Relay, failed: Boolean, reason: String?) = runOnUiThread {
        if (!over) status.text = getString(if (failed) R.string.viewer_failed else R.string.viewer_ended)
        over = true
    }

    // ── Mensagens do servidor e do aparelho (thread de UI) ──
    private fun handle(msg: JSONObject) {
        when (msg.optString("type")) {
            "state" -> {
                val state = msg.optString("state")
                // An unlisted state returns from handle and leaves the status unchanged.
                val res = when (state) {
                    "finding" -> R.string.viewer_finding
                    "offline" -> R.string.viewer_offline
                    "asking" -> R.string.viewer_asking
                    "denied", "auth_failed" -> R.string.viewer_denied
                    "timeout" -> R.string.viewer_timeout
                    "accepted" -> R.string.viewer_waiting
                    "ended" -> R.string.viewer_ended
                    else -> return
                }
                status.text = getString(res)
                if (state in listOf("offline", "denied", "auth_failed", "timeout", "ended")) over = true
                // On acceptance the pinger starts on the screen's handler and then reposts itself.
                if (state == "accepted") screen.post(pinger)
            }
            "monitors" -> {
                // The current value is the default, so a message without width or height keeps the
                // previous size.
                frameW = msg.optInt("width", frameW)
                frameH = msg.optInt("height", frameH)
            }
            "control" -> control = msg.optBoolean("on", true)
            "quality" -> quality = msg.optString("value", quality)
            "pong" -> route.text = "$routeName · ${System.currentTimeMillis() - msg.optLong("t")} ms"
            "bye" -> {
                status.text = getString(R.string.viewer_ended)
                over = true
            }
        }
    }

    // Um quadro JPEG, de qualquer thread.
    private fun show(bytes: ByteArray) {
        // Decoding runs on the calling thread; bytes that do not decode are dropped with no error.
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return
        runOnUiThread {
            frame = bmp
            screen.setImageBitmap(bmp)
            // The bitmap's size is used only while no positive size came from "monitors".
            if (frameW <= 0 || frameH <= 0) { frameW = bmp.width; frameH = bmp.height }
            if (!live && !over) status.text = name ?: id
            live = true
        }
    }

    /**
     * Pings every 3000 ms while the session is neither over nor the activity finishing.
     */
    private val pinger = object : Runnable {
        override fun run() {
            if (over || isFinishing) return
            send(JSONObject().put("type", "ping").put("t", System.currentTimeMillis()))
            screen.postDelayed(this, 3000L)
        }
    }

    // ── Entrada ──
    private fun send(ev: JSONObject) {
        // The link gets the event first; the relay carries it only when link.send returns false.
        if (!link.send(ev)) relay.send(ev)
    }

    private fun key(k: String) = send(JSONObject().put("type", "key_down").put("key", k))

    /** x,y normalizados (0..1) na imagem mostrada; dx,dy do scroll na mesma escala. */
    private fun input(type: String, e: MotionEvent, dx: Float = 0f, dy: Float = 0f): Boolean {
        // Sends nothing and returns false when no image is shown yet or control is off; the
        // gesture code uses this result to set dragging.
        val d = screen.drawable ?: return false
        if (!control) return false
        // Inverting imageMatrix maps view coordinates to bitmap pixels. Example: a 1080×1920 frame
        // in a 540×1200 view is scaled by 0.5 and shifted down 120, so a touch at (270, 600) maps
        // to (540, 960), sent as x 0.5, y 0.5.
        val inverse = Matrix().also { screen.imageMatrix.invert(it) }
        val p = floatArrayOf(e.x, e.y).also { inverse.mapPoints(it) }
        // mapVectors ignores translation, so scroll distances are only rescaled, never shifted by
        // the letterbox offset.
        val v = floatArrayOf(dx, dy).also { inverse.mapVectors(it) }
        val ev = JSONObject().put("type", type)
            .put("x", (p[0] / d.intrinsicWidth).coerceIn(0f, 1f).toDouble())
            .put("y", (p[1] / d.intrinsicHeight).coerceIn(0f, 1f).toDouble())
        // Scroll deltas are not clamped and keep GestureDetector's sign, previous minus current
        // position, so a finger moving up gives a positive dy.
        if (type == "scroll") ev.put("dx", (v[0] / d.intrinsicWidth).toDouble()).put("dy", (v[1] / d.intrinsicHeight).toDouble())
        send(ev)
        return true
    }

    private fun keyboard() {
        val show = typing.visibility != View.VISIBLE
        typing.visibility = if (show) View.VISIBLE else View.GONE
        if (show) {
            typing.requestFocus()
            // Focus is requested first so the soft keyboard attaches to this field.
            getSystemService(InputMethodManager::class.java)!!.showSoftInput(typing, 0)
        }
    }

    private fun nextQuality() {
        // Cycles economy → balanced → high → economy; an unknown value gives indexOf −1, so the
        // next pick is economy.
        val i = (QUALITIES.indexOf(quality) + 1) % QUALITIES.size
        quality = QUALITIES[i]
        // The local value changes at once, and a later "quality" message from the device
        // overwrites it.
        send(JSONObject().put("type", "quality").put("value", quality))
        toast(getString(QUALITY_NAMES[i]))
    }

    // ── Gravação ──
    private fun record() {
        // A second press while recording stops instead.
        if (rec != null) return stopRecording()
        // The cast picks Recorder's static field Companion over its nested class of the same name.
        rec = (Recorder.Companion as Recorder.Companion).start(this, name ?: id, frameW, frameH)
            ?: return toast(getString(R.string.viewer_record_jpeg))
        // Reached only when start returned a recorder; a null result leaves rec null and only
        // shows the toast.
        recButton.setImageResource(R.drawable.i_stop)
        recButton.contentDescription = getString(R.string.viewer_record_stop)
        toast(getString(R.string.viewer_recording))
        screen.post(recordTick)
    }

    // A cada INTERVAL_MS o último quadro vai, escalado, para o gravador.
    private val recordTick = object : Runnable {
        override fun run() {
            val r = rec ?: return
            // The frame is scaled into the recorder's bitmap; with no frame yet, push still runs
            // on the canvas as it stands.
            frame?.let { Canvas(r.canvasBitmap).drawBitmap(it, null, Rect(0, 0, r.width, r.height), null) }
            r.push()
            // The loop ends when rec is null, which stopRecording sets.
            screen.postDelayed(this, Recorder.INTERVAL_MS)
        }
    }

    private fun stopRecording() {
        // Clearing rec first makes any pending recordTick return, and it lets the next press start
        // a new recording.
        val r = rec ?: return
        rec = null
        recButton.setImageResource(R.drawable.i_record)
        recButton.contentDescription = getString(R.string.viewer_record)
        // finish() espera o encoder até 5 s: fora da UI.
        thread {
            val folder = r.finish()
            runOnUiThread {
                toast(if (folder != null) getString(R.string.viewer_record_saved, folder) else getString(R.string.viewer_record_empty))
            }
        }
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    override fun onDestroy() {
        super.onDestroy()
        stopRecording()
        // Sent before the link and relay are shut, so it can still go out by either route.
        send(JSONObject().put("type", "bye"))
        link.stop()
        relay.close()
    }
}
