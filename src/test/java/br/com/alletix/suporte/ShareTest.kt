/*
 * Robolectric tests of the assisted share: joining by code, streaming, people and chat, remote
 * control, the call bar, and making a support session. start walks the first run with every
 * permission granted, and open joins a room through a code link. Tech connects an OkHttp WebSocket
 * to the test server as the technician and queues every message it receives. consent and answer
 * deliver the capture consent and permission results back to MainActivity. until idles while
 * polling and lists the shown texts on timeout. The @After step stops any share and clears the
 * engine's room, the code and the control service instance.
 */
package br.com.alletix.suporte

import android.Manifest.permission.*
import android.app.Activity
import android.content.*
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.*
import android.view.*
import android.widget.EditText
import br.com.alletix.suporte.stub.StubServer
import okhttp3.*
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.*
import org.robolectric.annotation.Config
import org.robolectric.shadows.*
import java.util.concurrent.LinkedBlockingQueue

/** The assisted share, driven through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ShareTest {
    @get:Rule val app = AppRule()
    lateinit var ctl: ActivityController<MainActivity>
    /**
     * Read through ctl each time, so a recreated activity is followed.
     */
    val act get() = ctl.get()
    val sa get() = shadowOf(act.application)
    val root: View get() = act.window.decorView
    val code = "K7M2QX"
    fun s(id: Int, vararg a: Any): String = act.getString(id, *a)
    fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Lazy depth-first walk of this view and its descendants; inside this class it shadows the
     * file-level list version.
     */
    fun View.all(): Sequence<View> = sequenceOf(this) +
        ((this as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { g.getChildAt(it).all() } } ?: emptySequence())
    /**
     * A showing dialog is searched before the activity window.
     */
    fun views() = listOfNotNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView, root)
    fun texts() = views().flatMap { it.visibleTexts() }
    /**
     * Clicks the first matching text in the dialog or the window, and fails with the shown texts
     * when there is none.
     */
    fun click(t: String) { assertTrue("$t in ${texts()}", views().any { it.clickText(t) }); idle() }
    /**
     * Finds views by content description among shown views, for icon buttons without text.
     */
    fun tap(d: String) { root.all().first { it.isShown && it.contentDescription?.toString() == d }.performClick(); idle() }
    fun edit(hint: Int) = root.all().filterIsInstance<EditText>().first { it.hint == s(hint) }

    fun until(what: String, step: () -> Unit = ::idle, ok: () -> Boolean) { waitFor(what, { texts() }, step, ok) }

    /** The technician: a WebSocket client in the room, as the web panel joins it. */
    inner class Tech(name: String = "Tec") {
        /**
         * OkHttp's reader thread fills the queue and await drains it on the test thread, hence a
         * concurrent queue.
         */
        val got = LinkedBlockingQueue<JSONObject>()
        val ws: WebSocket = OkHttpClient().newWebSocket(Request.Builder()
            .url(app.url.replace("http", "ws") + "/ws/assist/$code?role=tech&name=$name").build(), object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) { got += JSONObject(text) }
            })
        /**
         * Sends one JSON object holding the type plus the given fields.
         */
        fun send(type: String, vararg f: Pair<String, Any>) = ws.send(JSONObject(mapOf("type" to type, *f)).toString())
        fun await(type: String, ok: (JSONObject) -> Boolean = { true }): JSONObject {
            var m: JSONObject? = null
            // Polls the queue and discards each message of another type or failing ok. When the
            // queue is empty the inner loop breaks, and until idles and tries again. Discarded
            // messages are lost to later awaits.
            until("tech gets $type") { while (m == null) m = (got.poll() ?: break).takeIf { it.optString("type") == type && ok(it) }; m != null }
            return m!!
        }
    }

    /**
     * Engine and ControlService.instance outlive the activity, so they are reset even after a
     * failure.
     */
    @After fun leave() { if (Engine.sharing) Engine.stopSharing(); Engine.leave(); Engine.setCode(""); ControlService.instance = null }

    /**
     * Creates the room for code under the server's lock; a second call replaces it.
     */
    fun room() = synchronized(app.server) { app.server.rooms[code] = StubServer.Room(code, 1) }

    /** First run as launch/LaunchScreen walks it, "Ana" in the terms, every permission granted. */
    fun start() {
        Devices.microphone()
        ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        click("English")
        // The name goes into the first text field of the terms screen.
        root.all().filterIsInstance<EditText>().first().setText("Ana")
        click(s(R.string.terms_check)); click(s(R.string.btn_accept))
        // Grants every permission the manifest requests, so later checks pass without dialogs.
        sa.grantPermissions(*act.packageManager.getPackageInfo(act.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
        click(s(R.string.perm_continue)); click(s(R.string.a11y_disclosure_ok))
        // Cancels the control help, then pauses and resumes so the app rechecks what was granted.
        ShadowDialog.getLatestDialog().cancel(); ctl.pause().resume(); idle()
        // Drains the intents the first run started, so later reads see only new ones.
        while (sa.nextStartedActivity != null || sa.nextStartedService != null) continue
    }

    /** Opened from a code link, with the technician in the room. */
    fun open(): Tech {
        start()
        room()
        ctl.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://service.example/s/$code")))
        until("waiting") { s(R.string.st_waiting) in texts() }
        // The technician's join must show on the page before the test goes on.
        return Tech().also { until("joined") { s(R.string.joined, "Tec") in texts() } }
    }

    /** Answers the capture consent (code 11); on OK the system starts ShareService. */
    fun consent(ok: Boolean): ServiceController<ShareService>? {
        // The share asks for capture consent with request code 11.
        val r = shadowOf(act).nextStartedActivityForResult
        assertEquals(11, r.requestCode)
        // On OK the consent intent is handed back as data; on cancel there is none.
        shadowOf(act).receiveResult(r.intent, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, if (ok) Devices.consent() else null)
        idle()
        if (!ok) return null
        // Starts the service the app asked for and waits until the page shows live.
        return Robolectric.buildService(ShareService::class.java, sa.nextStartedService).create().startCommand(0, 1)
            .also { until("live") { s(R.string.st_live) in texts() } }
    }

    /** Answers the app's runtime permission request [req]. */
    fun answer(req: Int, grant: Boolean): List<String> {
        // Unlike the file-level answer, this calls onRequestPermissionsResult directly, with 0 for
        // granted and -1 for denied.
        val r = shadowOf(act).lastRequestedPermission
        assertEquals(req, r.requestCode)
        if (grant) sa.grantPermissions(*r.requestedPermissions)
        act.onRequestPermissionsResult(req, r.requestedPermissions, IntArray(r.requestedPermissions.size) { if (grant) 0 else -1 })
        return r.requestedPermissions.toList()
    }

    @Test fun codeCardChecksTheCodeAndJoins() {
        start()
        room()
        fun enter(c: String) { edit(R.string.code_hint).setText(c); click(s(R.string.btn_continue)) }
        // Four characters is too short, so only a toast appears.
        enter("AB12")
        assertEquals(s(R.string.code_short), ShadowToast.getTextOfLatestToast())
        // A well-formed code that the server does not know shows its error text.
        enter("ZZZZZZ")
        until("server's detail") { "Código não encontrado ou expirado." in texts() }
        ShadowDialog.getLatestDialog().dismiss()
        edit(R.string.code_hint).setText(code)
        // Clicked without idling, so the connecting state can still be caught.
        root.clickText(s(R.string.btn_continue))
        val looper = shadowOf(Looper.getMainLooper())
        // Runs one due task per pass instead of idling everything, so the page is seen while it
        // still shows connecting.
        until("share page", { if (looper.nextScheduledTaskTime.toMillis() <= SystemClock.uptimeMillis()) looper.runOneTask() }) { s(R.string.mic_check) in texts() }
        assertTrue(s(R.string.st_connecting) in texts())
        until("waiting") { s(R.string.st_waiting) in texts() }
    }

    @Test fun shareStreamsToTheRoomUntilStopped() {
        val tech = open()
        // Both permissions start denied, so the share has to ask.
        sa.denyPermissions(RECORD_AUDIO, POST_NOTIFICATIONS)
        click(s(R.string.mic_check))
        click(s(R.string.btn_share))
        // After the first mic click only POST_NOTIFICATIONS is asked (request code 10); after the
        // second click, RECORD_AUDIO is asked too.
        assertEquals(listOf(POST_NOTIFICATIONS), answer(10, false))
        consent(false)
        // Cancelling the consent leaves the page showing the cancelled message.
        assertTrue(s(R.string.share_cancelled) in texts())
        click(s(R.string.mic_check))
        click(s(R.string.btn_share))
        assertEquals(listOf(RECORD_AUDIO, POST_NOTIFICATIONS), answer(10, true))
        val svc = consent(true)!!
        // The technician must get a state with sharing and mic both on, and then audio.
        tech.await("state") { it.getBoolean("sharing") && it.getBoolean("mic") }
        tech.await("audio")
        // The capture runs on a virtual display named capture.
        assertTrue(act.getSystemService(DisplayManager::class.java)!!.displays.any { it.name == "capture" })
        assertEquals(ArtView.Kind.LIVE, root.all().filterIsInstance<ArtView>().first().kind)
        val dot = (root.findText(s(R.string.st_live))!!.parent as ViewGroup).getChildAt(0)
        // The status dot's fill must equal this colour while live.
        assertEquals(0xFF4ADE80.toInt(), (dot.background as GradientDrawable).color!!.defaultColor)
        val stop = shadowOf(svc.get()).lastForegroundNotification.actions.single()
        assertEquals(s(R.string.notif_stop), stop.title.toString())
        // Delivers the notification's stop action to the service the way the system would.
        svc.get().onStartCommand(shadowOf(stop.actionIntent).savedIntent, 0, 2)
        until("end page") { s(R.string.stopped_you) in texts() }
        tech.await("bye")
    }

    @Test fun roomPeopleChatAndTechnicianEnd() {
        val tech = open()
        // A second technician joins and leaves at once, and the page announces the leave.
        Tech("Bia").ws.close(1000, null)
        until("Bia came and went") { s(R.string.left, "Bia") in texts() }
        tech.send("chat", "text" to "Olá", "name" to "Tec")
        // A chat line shows as the name, a newline, then the text.
        until("technician's chat") { "Tec\nOlá" in texts() }
        edit(R.string.chat_hint).setText("Oi")
        tap(s(R.string.send))
        tech.await("chat") { it.getString("text") == "Oi" }
        tech.send("end")
        until("end page") { s(R.string.ended_tech) in texts() }
        // Back from the end page shows the code card and clears Engine.code.
        click(s(R.string.end_back))
        assertTrue(s(R.string.code_title) in texts())
        assertEquals("", Engine.code)
        // Leaving clears the room's sharer on the server.
        until("left the room") { synchronized(app.server) { app.server.rooms[code]!!.sharer == null } }
    }

    @Test fun controlRequestSwitchAndInput() {
        val tech = open()
        click(s(R.string.btn_share))
        consent(true)
        click(s(R.string.control_check))
        // Ticking control before the service is enabled opens the help.
        assertTrue(s(R.string.help_title) in texts())
        ShadowDialog.getLatestDialog().cancel()
        fun request(allow: Boolean) {
            tech.send("control_request", "name" to "Tec")
            until("request sheet") { s(R.string.control_req_title, "Tec") in texts() }
            click(s(if (allow) R.string.control_allow else R.string.control_deny))
            tech.await("control_reply") { it.getBoolean("allow") == allow }
        }
        val a11y = Robolectric.setupService(ControlService::class.java)
        // Control is allowed, then denied, while the accessibility service is not connected.
        request(true); request(false)
        a11y.connect(); idle()
        // Connecting after a deny must not turn control on.
        assertFalse("\"Not now\" was the last answer", Engine.controlOn)
        // Unbinding drops the service, so the next allow has to send the user to the guide.
        a11y.onUnbind(null)
        request(true)
        // Feeds the activity the app started back to it as a new intent, which shows the help.
        ctl.newIntent(sa.nextStartedActivity)
        assertTrue(s(R.string.help_title) in texts())
        // The user turns accessibility on in the settings; the system connects the service.
        a11y.connect()
        tech.await("state") { it.getBoolean("control") }
        idle()
        assertTrue(s(R.string.control_active) in texts())
        tech.send("click", "x" to 0.5, "y" to 0.5)
        // A click at the screen centre becomes one dispatched gesture.
        until("gesture") { shadowOf(a11y).gesturesDispatched.size == 1 }
        click(s(R.string.control_check))
        tech.await("state") { !it.getBoolean("control") }
        // With control off the click must be ignored. The chat sent after it arrives in order, so
        // once the chat shows, the click has been handled.
        tech.send("click", "x" to 0.5, "y" to 0.5)
        tech.send("chat", "text" to "ok", "name" to "Tec")
        until("chat after click") { "Tec\nok" in texts() }
        assertEquals(1, shadowOf(a11y).gesturesDispatched.size)
    }

    @Test fun callBarMicCameraAndEnd() {
        val tech = open()
        Devices.cameras(act)
        click(s(R.string.btn_share))
        val svc = consent(true)!!
        tap(s(R.string.mic))
        tech.await("state") { !it.getBoolean("mic") }
        // The mic button's description changes to muted, and tapping it turns the mic back on.
        tap(s(R.string.muted))
        tech.await("state") { it.getBoolean("mic") }
        // The camera starts denied, so the camera button asks with request code 12.
        sa.denyPermissions(CAMERA)
        tap(s(R.string.camera))
        answer(12, true)
        // The service start for the camera is delivered by hand.
        svc.get().onStartCommand(sa.nextStartedService, 0, 2)
        tech.await("state") { it.getBoolean("camera") }
        tap(s(R.string.camera_flip))
        // Flipping keeps the camera on.
        tech.await("state") { it.getBoolean("camera") }
        tap(s(R.string.camera_on))
        tech.await("state") { !it.getBoolean("camera") }
        tap(s(R.string.btn_end))
        until("end page") { s(R.string.stopped_you) in texts() }
        tech.await("bye")
    }

    @Test fun supportCardMakesAndEndsASession() {
        assertNull(Account.login("ana@exemplo.test", "senha123"))
        start()
        click(s(R.string.assist_create))
        // The room map is read under the server's lock while the app creates the session.
        until("made") { synchronized(app.server) { app.server.rooms.isNotEmpty() } }
        // The only room is the one just made, and its code forms the link.
        val made = app.server.rooms.keys.single()
        val url = "${app.url}/s/$made"
        until("shown") { made in texts() && url in texts() }
        click(s(R.string.copy))
        assertEquals(url, act.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        click(s(R.string.assist_share))
        val chooser = sa.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps a text intent whose text is formatted with the link and the code.
        assertEquals(s(R.string.assist_share_text, url, made), chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
        click(s(R.string.assist_watch))
        // Watching opens the support page on the same server.
        assertEquals("${app.url}/suporte", sa.nextStartedActivity.dataString)
        click(s(R.string.assist_end))
        // Ending the session deletes the room, and the card returns to its create button.
        until("deleted") { synchronized(app.server) { app.server.rooms.isEmpty() } }
        assertTrue(s(R.string.assist_create) in texts())
    }
}
