/*
 * Robolectric tests of this device's side, with an inner Viewer socket acting as the technician.
 * launch walks the first run until the device shows as online on the StubServer and returns its
 * nine-digit code. Viewer opens /ws/view/{code} with a fresh server session, answers the challenge
 * with a proof from its password, and queues everything received; next removes matching messages
 * in arrival order. The engines are process-wide, so launch resets DeviceEngine, and end stops the
 * stream, the engine, the control service and the audio source after each test. The tests cover
 * availability, incoming consent, unattended access and remote files.
 */
package br.com.alletix.suporte

import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK
import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME
import android.app.*
import android.content.ClipboardManager
import android.content.pm.PackageManager
import android.view.*
import android.widget.EditText
import br.com.alletix.suporte.R.string.*
import okhttp3.*
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.*
import java.io.File
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList

/** This device's jobs; a viewer socket plays the technician. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class DeviceTest {
    @get:Rule val app = AppRule()
    private lateinit var ctl: ActivityController<MainActivity>
    private val a get() = ctl.get()
    /**
     * The operator name that the consent and session texts are formatted with.
     */
    private val op = "Ana Ribeiro"

    /** Polls, idling the main looper, until [f] gives neither null nor false (30 s at most). */
    private fun <T> until(what: String = "", f: () -> T?): T = waitFor(what, { screen().visibleTexts() }, f = f)
    private fun s(id: Int, vararg f: Any) = a.getString(id, *f)
    /**
     * The showing dialog's window if there is one, else the activity's, so every lookup sees what
     * is on top.
     */
    private fun screen(): View = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView ?: a.window.decorView
    private fun shown(text: String) = screen().findText(text) != null
    private fun shown(id: Int) = shown(s(id))
    /**
     * On failure the message lists the visible texts; until { true } then idles the looper once.
     */
    private fun click(text: String) { check(screen().clickText(text)) { "no '$text' in ${screen().visibleTexts()}" }; until { true } }
    private fun click(id: Int) = click(s(id))
    /**
     * The view followed by all its descendants, depth-first.
     */
    private fun View.tree(): List<View> = listOf(this) + (this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } }.orEmpty()
    private fun tap(d: Int) = screen().tree().first { it.contentDescription == s(d) }.performClick()
    /**
     * Values go to the EditTexts in tree order; values beyond the number of fields are dropped.
     */
    private fun type(vararg v: String) = v.zip(screen().tree().filterIsInstance<EditText>()).forEach { (t, f) -> f.setText(t) }
    /**
     * The status line reads "●  " followed by the uppercased text.
     */
    private fun status(id: Int) = until(s(id)) { shown("●  " + s(id).uppercase()) }
    /**
     * Searches the activity's window even while a dialog shows.
     */
    private fun shown(r: Regex) = a.window.decorView.visibleTexts().firstOrNull { it.matches(r) }
    /**
     * The password is the first visible text of exactly six characters from a–z and 2–9.
     */
    private fun password() = shown(Regex("[a-z2-9]{6}"))!!
    /** The system starts the service that the app asked for. */
    private inline fun <reified S : Service> run() = Robolectric.buildService(S::class.java, until { shadowOf(a.application).nextStartedService?.takeIf {
        it.component?.className == S::class.java.name } }).create().startCommand(0, 1)
    /**
     * single() fails unless the server knows exactly one device.
     */
    private fun device() = synchronized(app.server) { app.server.devices.values.single() }
    /**
     * Drains stopped-service intents until one names the class.
     */
    private fun stopped(c: Class<*>) = until { generateSequence { shadowOf(a.application).nextStoppedService }.any { it.component?.className == c.name } }

    /** The first run walked (language, terms, permissions): it ends with the device available. */
    private fun launch(): String {
        // A fresh process: the engines outlive an activity.
        DeviceEngine.stop(); DeviceEngine.onBackground(); DeviceEngine.pending = null
        Devices.microphone()
        ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        click("English"); click(terms_check); click(btn_accept)
        // Grants every permission the manifest requests before the permission step continues.
        shadowOf(a.application).grantPermissions(*a.packageManager.getPackageInfo(a.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
        click(perm_continue); click(a11y_disclosure_ok)
        ShadowDialog.getLatestDialog()?.cancel()
        // Pausing and resuming runs the resume path again with the permissions now granted.
        ctl.pause().resume()
        status(mine_online)
        // The code shows as "ddd ddd ddd"; the spaces are removed.
        return until { shown(Regex("\\d{3} \\d{3} \\d{3}")) }.filter(Char::isDigit)
    }

    /** The system binds the accessibility service. */
    private fun accessibility() = Robolectric.setupService(ControlService::class.java).connect()

    @After fun end() { DeviceStream.stop(false); DeviceEngine.stop(); ControlService.instance?.onUnbind(null); ShadowAudioRecord.clearSource() }

    /** The technician: a signed-in viewer on /ws/view/{code}, answering the challenge with [password]. */
    inner class Viewer(val code: String, val password: String) : WebSocketListener() {
        val got = CopyOnWriteArrayList<JSONObject>()
        /**
         * Each Viewer logs in as user 1 with a new token registered on the server.
         */
        private val ws = OkHttpClient().newWebSocket(Request.Builder().url(app.url.replaceFirst("http", "ws") + "/ws/view/$code")
            .header("Cookie", "h4d_session=" + synchronized(app.server) { app.server.token().also { app.server.sessions[it] = 1 } }).build(), this)
        override fun onMessage(w: WebSocket, text: String) {
            val m = JSONObject(text)
            // The proof is built as in ViewerActivity.onText: key from password and code, then
            // proof over key, code and nonce.
            if (m.optString("type") == "challenge") Unattended.INSTANCE.run { send("auth", "proof" to proof(deriveKey(password, code), code, m.getString("nonce"))) }
            got.add(m)
        }
        fun send(type: String, vararg f: Pair<String, Any?>) = ws.send(JSONObject().put("type", type).apply { f.forEach { put(it.first, it.second) } }.toString())
        /** Takes the next message of [type] that passes [test]. */
        fun next(type: String, test: (JSONObject) -> Boolean = { true }) =
            until(type) { got.firstOrNull { it.optString("type") == type && test(it) }?.also { got.remove(it) } }
        fun state(s: String) = next("state") { it.optString("state") == s }
    }

    /** Answers the system's screen-capture consent (code 13). */
    private fun capture(ok: Boolean = true) {
        // Finds the consent request, answers it with Devices.consent() as the data, and on OK
        // starts the ShareService the app then asked for.
        val req = until { generateSequence { shadowOf(a).nextStartedActivityForResult }.firstOrNull { it.requestCode == 13 } }
        shadowOf(a).receiveResult(req.intent, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, Devices.consent())
        if (ok) run<ShareService>()
    }

    @Test fun availability() {
        val code = launch()
        val d = device()
        assertEquals(d.code, code)
        tap(copy)
        assertEquals(DeviceService.formatCode(code), a.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        val old = password()
        tap(mine_new_password)
        assertTrue(password() != old)
        // Dropped by the server: connecting; back in the app it reconnects.
        synchronized(app.server) { d.socket!!.close(1001, null) }
        status(mine_connecting)
        ctl.pause().resume()
        status(mine_online)
        // Signed in, then the session dies on the server: refused.
        Account.login("ana@exemplo.test", "senha123")
        synchronized(app.server) { app.server.sessions.clear() }
        ctl.pause().stop().start().resume()
        // With a session that no longer exists on the server, the device is refused instead of
        // going online.
        status(mine_refused)
        click(mine_available)
        status(mine_off)
        // Turning availability off drops the socket, blanks the code and stops DeviceService.
        until { d.socket == null && shown("— — —") }
        stopped(DeviceService::class.java)
    }

    @Test fun incomingAccess() {
        val code = launch()
        val control = accessibility()
        shadowOf(a.application).denyPermissions(android.Manifest.permission.RECORD_AUDIO)
        val title = s(consent_title, op)
        // A wrong password is denied before any consent sheet shows.
        Viewer(code, "errada").state("denied")
        assertTrue(!shown(title))
        Viewer(code, password()).apply { until { shown(title) }; click(consent_deny) }.state("denied")
        val v = Viewer(code, password())
        until { shown(title) && shown(consent_control) }
        click(consent_allow)
        // The request must carry code 16; the grant and the result are delivered by hand, because
        // Robolectric does not call back.
        val perm = shadowOf(a).lastRequestedPermission.apply { assertEquals(16, requestCode) }.requestedPermissions
        shadowOf(a.application).grantPermissions(*perm)
        a.onRequestPermissionsResult(16, perm, intArrayOf(0))
        capture()
        // On acceptance the technician gets, in turn, the state, control on and an audio message.
        v.state("accepted"); v.next("control") { it.getBoolean("on") }; v.next("audio")
        until { shown(s(device_session, op)) && shown(device_overlay_btn) }
        val actions = shadowOf(control).globalActionsPerformed
        v.send("key_down", "key" to "Back")
        until { GLOBAL_ACTION_BACK in actions }
        click(device_control_check)
        v.next("control") { !it.getBoolean("on") }
        // With control off the Home key has no effect, while ping is still answered; the pong
        // shows the device has handled the messages sent before it, so the assertion below is not
        // premature.
        v.send("key_down", "key" to "Home"); v.send("ping", "t" to 7); v.next("pong")
        assertTrue(GLOBAL_ACTION_HOME !in actions)
        // Quality from this side, then from the technician's.
        click(tab_settings); click(settings_q_high_short)
        v.next("quality") { it.optString("value") == "high" }
        v.send("quality", "value" to "economy")
        // Quality flows both ways: a pick here reaches the technician, and the technician's value
        // shows here.
        until { shown(settings_qh_economy) }
        click(tab_access); click(device_session_end)
        v.next("bye"); v.state("ended")
        until { !shown(s(device_session, op)) }
        stopped(ShareService::class.java)
    }

    @Test fun unattended() {
        val code = launch()
        val d = device()
        fun save(p1: String, p2: String = p1) { ShadowToast.reset(); type(p1, p2); click(unattended_set) }
        click(tab_settings); click(unattended_check)
        // Passwords shorter than 6 are refused, and a mismatch is refused too.
        save("abc12"); assertTrue(shown(s(unattended_short, 6)))
        save("segredo1", "segredo2"); assertTrue(shown(unattended_mismatch))
        save("segredo1")
        until { d.unattended && ShadowToast.getTextOfLatestToast() == s(unattended_saved) }
        run<DeviceService>()
        // Notification 20 of DeviceService shows the formatted code.
        val n = shadowOf(a.getSystemService(NotificationManager::class.java)).getNotification(20)
        assertEquals(s(notif_device_text, DeviceService.formatCode(code)), n.extras.getString(Notification.EXTRA_TEXT))
        // The right proof skips the consent sheet; the technician ends the session.
        val v = Viewer(code, "segredo1")
        capture()
        // With the right unattended proof no consent sheet appears; the capture consent is still
        // answered.
        assertTrue(!shown(s(consent_title, op)))
        v.state("accepted"); v.next("control")
        // The technician's bye ends sharing and stops ShareService.
        v.send("bye")
        stopped(ShareService::class.java)
        click(unattended_change); save("outra123")
        until { ShadowToast.getTextOfLatestToast() == s(unattended_saved) }
        // After the change the old password is denied, and the new one is denied too when the
        // capture consent is refused.
        Viewer(code, "segredo1").state("denied")
        Viewer(code, "outra123").apply { capture(false) }.state("denied")
        click(unattended_check)
        // Unchecking clears the unattended flag on the server and stops DeviceService.
        until { !d.unattended }
        stopped(DeviceService::class.java)
    }

    @Test fun remoteFiles() {
        val v = Viewer(launch(), password())
        until { shown(consent_allow) }; click(consent_allow); capture()
        v.next("control") { !it.getBoolean("on") }
        v.send("fs_list", "path" to "", "ref" to 1)
        // File listing fails with files_need_control until control is on.
        assertEquals(s(files_need_control), v.next("fs_list_result").getString("error"))
        accessibility(); click(device_control_check); v.next("control") { it.getBoolean("on") }
        v.send("fs_list", "path" to "", "ref" to 2)
        val root = v.next("fs_list_result")
        // The last shortcut's path is the folder uploads without dest_dir land in.
        val received = root.getJSONArray("shortcuts").let { it.getJSONObject(it.length() - 1).getString("path") }
        v.send("fs_mkdir", "path" to root.getJSONArray("drives").getJSONObject(0).getString("path"), "name" to "Nova", "ref" to 3)
        val dir = v.next("fs_mkdir_result").getString("path")
        // Bytes cycle through 0..250, so chunks joined out of order would not match.
        val bytes = ByteArray(300_000) { (it % 251).toByte() }
        // Upload a goes to that default folder, b into the new folder's Sub subfolder, which is
        // made on demand, and c is cancelled after its data.
        for ((id, dest) in listOf("a" to null, "b" to dir, "c" to null)) {
            v.send("file_start", "id" to id, "name" to "$id.bin", "size" to bytes.size, "dest_dir" to dest,
                "rel_dir" to dest?.let { "Sub" }) // a subfolder not made yet
            v.send("file_chunk", "id" to id, "data" to Base64.getEncoder().encodeToString(bytes))
            v.send(if (id == "c") "file_cancel" else "file_end", "id" to id)
        }
        v.next("fs_upload_done"); assertArrayEquals(bytes, File(dir, "Sub/b.bin").readBytes())
        v.send("fs_list", "path" to received, "ref" to 4)
        // Only a remains there: b went to the new folder and c was discarded.
        assertEquals(1, v.next("fs_list_result").getJSONArray("entries").length()) // "c" was discarded
        v.send("fs_download", "path" to "$received/a.bin", "ref" to 6)
        val id = v.next("file_start") { it.opt("ref") == 6 }.getString("id")
        v.next("file_end") { it.getString("id") == id }
        // The download's chunks, joined in arrival order, must equal the uploaded bytes.
        assertArrayEquals(bytes, v.got.filter { it.optString("type") == "file_chunk" && it["id"] == id }
            .map { Base64.getDecoder().decode(it.getString("data")) }.reduce { x, y -> x + y })
    }
}
