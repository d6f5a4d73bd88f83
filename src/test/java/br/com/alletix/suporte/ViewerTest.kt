package br.com.alletix.suporte

import android.accessibilityservice.AccessibilityService.*
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent.*
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The technician's screen against this app's own device side (DeviceEngine, DeviceStream, ControlService) on the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ViewerTest {
    @get:Rule val app = AppRule()
    private val ctx = RuntimeEnvironment.getApplication()
    private val main get() = shadowOf(Looper.getMainLooper())
    private var viewer: ActivityController<ViewerActivity>? = null
    private lateinit var a: ViewerActivity
    private var t0 = 0L

    private fun until(what: String, cond: () -> Boolean) { waitFor(what, f = cond) }
    private fun <T : View> tag(t: String): T = a.window.decorView.findViewWithTag(t)
    private fun shows(res: Int) = until(a.getString(res)) { tag<TextView>("status").text == a.getString(res) }
    private fun button(res: Int) = ArrayList<View>().also { a.window.decorView.findViewsWithText(it, a.getString(res), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.single()
    private fun login() = assertNull(Account.login("ana@exemplo.test", "senha123"))

    /** This device on /ws/device, under the account logged in at the time (or none). */
    private fun device(): String {
        DeviceEngine.listener = null // no MainActivity on this device; an earlier test class's may linger in this JVM
        DeviceEngine.enabled = true
        DeviceEngine.onForeground()
        until("device online") { DeviceEngine.online }
        return DeviceEngine.code!!
    }

    private fun open(code: String, password: String) {
        viewer?.pause()?.stop()?.destroy()
        val from = Robolectric.buildActivity(Activity::class.java).setup().get() // the caller (MainActivity in the app)
        ViewerActivity.open(from, code, password, "Tablet")
        viewer = Robolectric.buildActivity(ViewerActivity::class.java, shadowOf(from).nextStartedActivity).setup()
        a = viewer!!.get()
    }

    /** Own device, empty password, the device's user accepts with control. */
    private fun accepted(): String {
        login()
        open(device(), "")
        until("request") { DeviceEngine.pending != null }
        val id = DeviceEngine.pending!!.id
        DeviceEngine.respond(id, true, true)
        shows(R.string.viewer_waiting)
        return id
    }

    /** DeviceStream runs; Robolectric gives no projection frames, so a JPEG goes into its frame sink and must show. */
    private fun session(): ControlService {
        val svc = Robolectric.buildService(ControlService::class.java).create().get().connect()
        val id = accepted()
        DeviceStream.start(ctx, ctx.getSystemService(MediaProjectionManager::class.java)!!.getMediaProjection(Activity.RESULT_OK, Devices.consent()), id)
        val cap = DeviceStream::class.java.getDeclaredField("capture").apply { isAccessible = true }.get(DeviceStream)
        @Suppress("UNCHECKED_CAST") val sink = ScreenCapture::class.java.getDeclaredField("onFrame").apply { isAccessible = true }.get(cap) as (ByteArray) -> Unit
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888)
            .apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
        until("frame") { sink(jpeg); tag<ImageView>("screen").drawable != null }
        assertEquals("Tablet", tag<TextView>("status").text)
        return svc
    }

    /** One touch event on the screen; pointer i at p[2i], p[2i+1]. */
    private fun touch(t: Long, action: Int, vararg p: Float) {
        val n = p.size / 2
        tag<ImageView>("screen").dispatchTouchEvent(obtain(t0, t0 + t, action, n,
            Array(n) { PointerProperties().apply { id = it; toolType = TOOL_TYPE_FINGER } },
            Array(n) { PointerCoords().apply { x = p[2 * it]; y = p[2 * it + 1]; pressure = 1f; size = 1f } }, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }
    private fun next() { main.idleFor(Duration.ofMillis(400)); t0 = SystemClock.uptimeMillis() }

    @After fun down() {
        viewer?.pause()?.stop()?.destroy()
        DeviceStream.stop(false)
        ControlService.instance?.onDestroy()
        DeviceEngine.enabled = false
        DeviceEngine.pending = null
        DeviceEngine.stop()
    }

    @Test fun statesAndProof() {
        val code = device() // before login: not the account's device, so the proof decides
        login()
        open("123456789", "x")
        shows(R.string.viewer_offline)
        open(code, "errada")
        shows(R.string.viewer_denied)
        app.server.answerSeconds = 3 // short, yet long enough for a loaded machine to see "asking" and the request first
        open(code, DeviceEngine.accessPassword)
        shows(R.string.viewer_asking)
        until("request") { DeviceEngine.pending != null } // the viewer may hear "asking" before the device gets the request
        assertEquals("Ana Ribeiro", DeviceEngine.pending!!.operator)
        shows(R.string.viewer_timeout)
    }

    @Test fun inputReachesTheDevice() {
        val shadow = shadowOf(session())
        val typed = mutableListOf<CharSequence?>()
        val field = object : AccessibilityNodeInfo() { // the focused text field of the device's foreground app
            override fun performAction(action: Int, args: Bundle?) = typed.add(args?.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE))
        }.apply { isEditable = true }
        shadow.setRootInActiveWindow(object : AccessibilityNodeInfo() { override fun findFocus(focus: Int) = field })
        val (w, h) = tag<ImageView>("screen").let { it.width / 2f to it.height / 2f }
        next()
        touch(0, ACTION_DOWN, w, h); touch(50, ACTION_UP, w, h); next()
        touch(0, ACTION_DOWN, w, h); touch(50, ACTION_UP, w, h); touch(150, ACTION_DOWN, w, h); touch(200, ACTION_UP, w, h); next()
        touch(0, ACTION_DOWN, w, h); touch(20, ACTION_MOVE, w + 40, h + 80); touch(40, ACTION_MOVE, w + 80, h + 160); touch(60, ACTION_UP, w + 80, h + 160); next()
        touch(0, ACTION_DOWN, w, h); touch(10, ACTION_POINTER_DOWN or (1 shl 8), w, h, w + 100, h)
        touch(30, ACTION_MOVE, w, h - 100, w + 100, h - 100); touch(40, ACTION_POINTER_UP or (1 shl 8), w, h - 100, w + 100, h - 100); touch(50, ACTION_UP, w, h - 100)
        for (b in listOf(R.string.viewer_back, R.string.viewer_home, R.string.viewer_recents, R.string.viewer_keyboard)) button(b).performClick()
        tag<EditText>("keyboard").apply { setText("abc"); onEditorAction(EditorInfo.IME_ACTION_DONE) }
        until("typed") { typed.isNotEmpty() }
        assertEquals(listOf<CharSequence>("abc"), typed)
        assertEquals(listOf(GLOBAL_ACTION_BACK, GLOBAL_ACTION_HOME, GLOBAL_ACTION_RECENTS), shadow.globalActionsPerformed)
        // click, double click, drag (dispatched on mouse_up), two-finger scroll
        val g = shadow.gesturesDispatched.map { it.description() }
        assertEquals(listOf(1 to 50L, 2 to 50L, 1 to 300L), listOf(g[0], g[1], g[3]).map { it.strokeCount to it.getStroke(0).duration })
        val (tap, drag, scroll) = listOf(g[0], g[2], g[3]).map { RectF().apply { it.getStroke(0).path.computeBounds(this) } }
        assertEquals(359.5f, tap.centerX(), 1f); assertEquals(639.5f, tap.centerY(), 1f) // the middle of the 720x1280 display
        assertTrue(drag.width() > 50 && drag.height() > 100 && scroll.width() == 0f && scroll.height() > 50)
    }

    @Test fun qualityRecordEnd() {
        session()
        button(R.string.viewer_quality).performClick()
        assertEquals(a.getString(R.string.viewer_q_high), ShadowToast.getTextOfLatestToast())
        until("device quality") { ctx.getSharedPreferences("settings", 0).getString("quality", "") == "high" }
        button(R.string.viewer_record).performClick()
        assertEquals(a.getString(R.string.viewer_recording), ShadowToast.getTextOfLatestToast())
        @Suppress("DEPRECATION") // the MediaStore entry Recorder.start made, named after the device
        assertTrue(shadowOf(ctx.contentResolver).insertStatements.single().contentValues.getAsString("_display_name").endsWith(" Tablet.mp4"))
        val rec = ViewerActivity::class.java.getDeclaredField("rec").apply { isAccessible = true }.get(a) as Recorder
        main.idleFor(Duration.ofMillis(Recorder.INTERVAL_MS))
        val px = rec.canvasBitmap.getPixel(rec.width / 2, rec.height / 2) // the frame drawn in
        assertTrue(Color.blue(px) > 200 && Color.red(px) < 50)
        val t = System.currentTimeMillis()
        button(R.string.viewer_record_stop).performClick()
        assertTrue(System.currentTimeMillis() - t < 3000) // finish (here 5 s: it waits out the encoder) runs off the UI thread
        // Robolectric's encoder has no input surface: push draws nothing, so finish keeps nothing.
        until("record result") { ShadowToast.getTextOfLatestToast() == a.getString(R.string.viewer_record_empty) }
        main.idleFor(Duration.ofSeconds(16))
        assertNull(tag<TextView>("route").tooltipText) // p2p:0: DirectLink never started, so never fell back
        button(R.string.viewer_end).performClick()
        assertTrue(a.isFinishing)
        viewer!!.pause().stop().destroy(); viewer = null
        until("device stream stops") { !DeviceStream.isActive }
    }

    @Test fun directLinkFallsBackToRelay() {
        // A host that announces p2p:1 (not this app): a plain socket on /ws/session/{id}?role=host.
        val got = LinkedBlockingQueue<JSONObject>()
        val host = Account.http.newWebSocket(Request.Builder().url(app.url.replaceFirst("http", "ws") + "/ws/session/${accepted()}?role=host").build(),
            object : WebSocketListener() { override fun onMessage(webSocket: WebSocket, text: String) { got.add(JSONObject(text)) } })
        fun next(type: String): JSONObject = generateSequence { until(type) { got.isNotEmpty() }; got.poll() }.first { it.optString("type") == type }
        host.send(JSONObject().put("type", "monitors").put("p2p", 1).put("width", 360).put("height", 640).toString())
        assertTrue(next("p2p_offer").getString("sdp").isNotEmpty())
        val route = tag<TextView>("route")
        assertNull(route.tooltipText)
        main.idleFor(Duration.ofSeconds(15)) // DirectLink's open timeout, on the main looper
        assertEquals(a.getString(R.string.viewer_route_hint_server), route.tooltipText)
        button(R.string.viewer_back).performClick()
        assertEquals("Back", next("key_down").getString("key"))
        host.close(1000, null)
        shows(R.string.viewer_ended)
    }
}
