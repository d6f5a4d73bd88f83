/*
 * Drives MainActivity under Robolectric through the Team screens and the Mark assistant, against
 * the StubServer that AppRule runs at app.url. Each test starts from the first-run walk in start,
 * and logs in through the UI as Ana when it needs an account. The server side is changed directly
 * inside server { } under the StubServer's lock, or over HTTP and WebSocket as Bruno through
 * OkHttp. Team and Mark.history are process-wide, so they are cleared before each activity is
 * built. Waits poll the visible texts through until, while clock moves the main looper's virtual
 * time for the chat poller.
 */
package br.com.alletix.suporte

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import br.com.alletix.suporte.stub.StubServer
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The Team tab (chat, members, accesses) and the Mark assistant, used through MainActivity against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class TeamMarkTest {
    @get:Rule val app = AppRule()
    private lateinit var ctl: ActivityController<MainActivity>
    /**
     * A getter rather than a stored value, so a and root follow ctl when noTeamShowsTheSiteCard
     * rebuilds the controller.
     */
    private val a get() = ctl.get()
    private val root: View get() = a.window.decorView
    private val http = OkHttpClient()
    private fun s(id: Int) = a.getString(id)

    private fun until(what: String, cond: () -> Boolean) { waitFor(what, { root.visibleTexts() }, f = cond) }
    /**
     * About 200 ms of real sleeps between main-looper idles, so OkHttp threads can finish and
     * their posts to the main thread run; a single idle runs only what is already queued.
     */
    private fun settle() = repeat(10) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
    /**
     * Fails with "no <text>" when clickText reports nothing clicked, then settles so the click's
     * effects land.
     */
    private fun tap(text: String, on: View = root) { assertTrue("no $text", on.clickText(text)); settle() }
    private fun shown(text: String) = root.findText(text) != null
    /**
     * Depth-first in layout order, and a non-visible parent prunes its whole subtree; login
     * depends on this order, with email first and password second.
     */
    private fun edits(v: View = root): List<EditText> = if (v.visibility != View.VISIBLE) emptyList() else if (v is EditText) listOf(v)
        else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { edits(g.getChildAt(it)) } }.orEmpty()
    /**
     * When several views share the description the last found is used; with none, last() throws
     * NoSuchElementException.
     */
    private fun byDesc(d: String) = ArrayList<View>().also { root.findViewsWithText(it, d, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.last()
    /**
     * Targets computed from older timestamps can already be past, so negatives clamp to zero:
     * opened 1000 and now 5600 gives 1000+4500-5600 = -100, so it idles 0 ms.
     */
    private fun clock(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(maxOf(ms, 0)))
    /**
     * Takes the same monitor that the Zeta-offline wait takes on app.server, so edits from the
     * test thread do not interleave with it.
     */
    private fun server(change: StubServer.() -> Unit) = synchronized(app.server) { app.server.change() }

    /** First run as in launch/LaunchScreen: language, terms, permissions. */
    @Before fun start() {
        Team.clear(); Mark.history.clear() // a new process starts with neither
        // setup() creates, starts and resumes the activity before the first settle.
        ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        tap("English"); tap(s(R.string.terms_check)); tap(s(R.string.btn_accept))
        // Grants every permission the manifest requests; orEmpty covers a null array.
        shadowOf(a.application).grantPermissions(*a.packageManager
            .getPackageInfo(a.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions.orEmpty())
        tap(s(R.string.perm_continue))
        // Acknowledges the disclosure dialog if one appeared, then cancels whatever dialog is
        // still showing.
        ShadowDialog.getLatestDialog()?.let { it.window!!.decorView.clickText(s(R.string.a11y_disclosure_ok)); settle() }
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.cancel()
        // Pausing and resuming makes onResume run again after the grants and dialogs.
        ctl.pause().resume(); settle()
    }

    private fun login() {
        tap(s(R.string.login))
        // Destructuring throws if fewer than two visible fields are found.
        val (email, password) = edits()
        email.setText("ana@exemplo.test"); password.setText("senha123")
        password.onEditorAction(EditorInfo.IME_ACTION_DONE)
        until("logged in") { shown(s(R.string.team_title)) }
    }
    /**
     * The sheet is a dialog in its own window, so its button is searched in the dialog's decor
     * view, not in root.
     */
    private fun accountSheet(action: Int) {
        byDesc("Ana Ribeiro").performClick(); settle()
        tap(s(action), ShadowDialog.getLatestDialog().window!!.decorView)
    }

    /** Bruno (no password: a Google account) on the web panel: a session of his own. */
    private fun bruno() = "h4d_session=bruno".also { server { sessions["bruno"] = 2 } }
    /**
     * Posts as Bruno to team 7's chat; the response is only closed, not checked.
     */
    private fun brunoSays(text: String) = http.newCall(Request.Builder().url("${app.url}/api/me/teams/7/chat").header("Cookie", bruno())
        .post(JSONObject().put("text", text).toString().toRequestBody()).build()).execute().close()
    /** One of Bruno's devices announcing itself on /ws/device; returns its code and socket. */
    private fun device(name: String): Pair<String, WebSocket> {
        // Carries server messages from OkHttp's reader thread to the test thread; poll waits up to
        // 10 s, and !! fails the test if no reply arrives.
        val q = LinkedBlockingQueue<String>()
        val ws = http.newWebSocket(Request.Builder().url(app.url.replaceFirst("http", "ws") + "/ws/device").header("Cookie", bruno()).build(),
            object : WebSocketListener() { override fun onMessage(webSocket: WebSocket, text: String) { q.add(text) } })
        ws.send(JSONObject().put("type", "hello").put("install_id", name).put("name", name).put("unattended", false).toString())
        return JSONObject(q.poll(10, TimeUnit.SECONDS)!!).getString("code") to ws
    }

    @Test fun chatShowsSendsAndPollsEveryFiveSeconds() {
        login()
        val opened = SystemClock.uptimeMillis() // the poller starts between here and `painted`
        tap(s(R.string.team_title)) // the account chip's Team button
        until("chat") { shown("Bruno Costa\n🎤 Cliente da loja 3 pediu acesso") }
        // The poller started at or before this moment, so its first tick falls between opened+5000
        // and painted+5000.
        val painted = SystemClock.uptimeMillis()
        assertEquals(0xFFFBBF24.toInt(), (root.findText("Manutenção do servidor hoje às 22h") as TextView).currentTextColor)
        // The padded input shows as "Cheguei", so the sent text is trimmed.
        edits().last().setText("  Cheguei ")
        byDesc(s(R.string.send)).performClick()
        until("sent") { shown("Cheguei") }
        // Own messages sit at END and other members' at START.
        fun side(t: String) = (root.findText(t)!!.layoutParams as LinearLayout.LayoutParams).gravity
        assertEquals(listOf(Gravity.END, Gravity.START), listOf(side("Cheguei"), side("Bruno Costa\n🎤 Cliente da loja 3 pediu acesso")))

        brunoSays("Vou atender")
        // opened+4500 is before the earliest possible first tick, so Bruno's new message must not
        // show yet.
        clock(opened + 4500 - SystemClock.uptimeMillis()); settle() // animations move the clock a little too
        assertFalse(shown("Bruno Costa\nVou atender"))
        // painted+5000 is at or after the latest possible first tick, so the message must have
        // arrived.
        clock(painted + 5000 - SystemClock.uptimeMillis())
        until("pulled at 5 s") { shown("Bruno Costa\nVou atender") }
        val bubble = root.findText("Bruno Costa\nVou atender")!!
        // A further tick with nothing new must keep the same bubble view attached, not rebuild the
        // list.
        clock(5000); settle()
        assertTrue("repainted with nothing new", bubble.isAttachedToWindow)

        tap(s(R.string.tab_settings)) // the chat leaves the screen: polling stops
        brunoSays("Ninguém lê")
        // Ten seconds is two poll periods; getValue throws if team 7 has no cached messages.
        clock(10_000); settle()
        assertTrue(Team.messages.getValue(7).none { it.text == "Ninguém lê" })
    }

    @Test fun membersAndAccessesFromAccountSheet() {
        val (zeta, gone) = device("Notebook Zeta")
        // Zeta says hello and then disconnects while Alfa stays connected, giving one offline and
        // one online device.
        gone.close(1000, null)
        val (alfa, _) = device("Tablet Alfa")
        until("Zeta offline") { synchronized(app.server) { app.server.devices.getValue("Notebook Zeta").socket == null } }
        login()
        accountSheet(R.string.team_title)
        until("team") { shown(s(R.string.team_members_count).format(2) + "  ·  " + s(R.string.team_admin)) }
        tap(s(R.string.team_members))
        until("members") { shown("Carla Dias") }
        val t = root.visibleTexts()
        // Ana's row is her name, her email and the uppercased admin badge, in that order.
        assertEquals(listOf("Ana Ribeiro", "ana@exemplo.test", s(R.string.team_admin).uppercase()), t.subList(t.indexOf("Ana Ribeiro"), t.indexOf("Ana Ribeiro") + 3))
        assertEquals(s(R.string.team_pending).uppercase(), t[t.indexOf("carla@exemplo.test") + 1])

        tap(s(R.string.team_access))
        until("accesses") { shown("Tablet Alfa") && shown("Notebook Zeta") }
        root.visibleTexts().let { assertTrue("online first", it.indexOf("Tablet Alfa") < it.indexOf("Notebook Zeta")) }
        // The offline device still lists its formatted code and its owner.
        assertTrue(shown(DeviceService.formatCode(zeta) + "  ·  Bruno Costa"))
        tap("Tablet Alfa")
        val open = shadowOf(a.application).nextStartedActivity
        assertEquals(ViewerActivity::class.java.name, open.component!!.className)
        // The viewer is opened with the device code, an empty password and the device name.
        assertEquals(listOf(alfa, "", "Tablet Alfa"), listOf("id", "password", "name").map(open::getStringExtra))

        server { teams[0].members.removeAll { it.userId == 1 } } // Ana leaves on the panel: the team's calls fail
        for (view in listOf(R.string.team_members, R.string.team_access)) {
            tap(s(view))
            until("error") { shown(s(R.string.devices_error)) }
        }
    }

    @Test fun logoutClearsTheTeamsAndSeveralGetASwitch() {
        login()
        tap(s(R.string.team_title))
        until("team") { shown("Suporte Exemplo") }
        accountSheet(R.string.logout)
        until("logged out") { shown(s(R.string.login)) }
        assertFalse(shown("Suporte Exemplo"))
        // Adds a second team with Ana (userId 1) as a member, so the next login sees two teams.
        server { teams += StubServer.Team(8, "Plantão Noturno", mutableListOf(StubServer.Member(1, "", "", "member", false))) }
        login()
        tap(s(R.string.team_title))
        until("switch") { shown("Plantão Noturno") && shown("Suporte Exemplo") }
        tap("Plantão Noturno")
        // Picking team 8 shows its single member in the header count.
        until("second team") { shown(s(R.string.team_members_count).format(1)) }
    }

    /** Dora, in no team, signs up after Ana's session was dropped on the panel (the start's refresh gets 401). */
    @Test fun noTeamShowsTheSiteCard() {
        login()
        tap(s(R.string.team_title))
        until("Ana's team") { shown("Suporte Exemplo") }
        // The old activity is destroyed before sessions are cleared, so the rebuilt one starts
        // with a refresh the server rejects.
        ctl.pause().stop().destroy()
        server { sessions.clear() }
        ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        until("logged out") { shown(s(R.string.login)) }
        tap(s(R.string.login)); tap(s(R.string.login_register))
        // zip pairs the fields and values in layout order; any extra field is left empty.
        edits().zip(listOf("Dora Lima", "dora@exemplo.test", "+55 31 98888-7777", "segredo1")).forEach { (e, t) -> e.setText(t) }
        tap(s(R.string.login_create))
        until("Dora in") { shown(s(R.string.team_title)) }
        tap(s(R.string.team_title))
        until("none") { shown(s(R.string.team_none)) }
        tap(s(R.string.team_open_site))
        shadowOf(a.application).nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertTrue(it.dataString!!.endsWith("/minha-equipe"))
        }
    }

    private fun ask(q: String, key: Boolean, replies: Int) {
        edits().last().setText(q)
        // key chooses between the IME send action and the send button, so both paths get
        // exercised.
        if (key) edits().last().onEditorAction(EditorInfo.IME_ACTION_SEND) else byDesc(s(R.string.send)).performClick()
        // The typing line shows right after sending and is gone once the reply count is reached;
        // replies are counted by texts containing either marker, which the session-expired reply
        // also contains.
        assertTrue("typing line", shown(s(R.string.mark_typing)))
        until("reply $replies") { root.visibleTexts().count { "Histórico" in it || "Sessão" in it } == replies }
        assertFalse(shown(s(R.string.mark_typing)))
    }
    private fun lastReply() = root.visibleTexts().last { "Histórico" in it || "Sessão" in it }

    @Test fun markAnswersWithTheLastTwelveMessages() {
        tap(s(R.string.tab_settings)); tap(s(R.string.set_mark_tab))
        assertFalse(shown(s(R.string.tab_mark)))
        tap(s(R.string.set_mark_tab)); tap(s(R.string.tab_mark))
        assertTrue(shown(s(R.string.mark_hello)))
        // Blank input sends nothing, so no typing line appears.
        edits().last().setText("   ")
        byDesc(s(R.string.send)).performClick(); settle()
        assertFalse(shown(s(R.string.mark_typing)))

        ask("Como compartilhar a tela?", true, 1)
        assertTrue(shown("Como compartilhar a tela?"))
        assertTrue(lastReply(), lastReply().startsWith("sua pergunta tem 3 palavra(s)-chave: como, compartilhar, tela. Histórico: 0 mensagem(ns), 0 sua(s)."))
        ask("Pergunta dois", false, 2)
        assertTrue(lastReply(), "Histórico: 2 mensagem(ns), 1 sua(s)" in lastReply()) // the question goes once, not in the history
        // Before the eighth question the history holds 14 messages (7 questions, 7 replies);
        // keeping the last 12 leaves 6 of them the user's.
        for (i in 3..8) ask("Pergunta $i", i % 2 == 0, i)
        assertTrue(lastReply(), "Histórico: 12 mensagem(ns), 6 sua(s)" in lastReply())
    }

    @Test fun markFailureShowsRedAndDropsTheQuestion() {
        login()
        tap(s(R.string.tab_mark))
        ask("Onde vejo meus aparelhos?", false, 1)
        assertTrue(lastReply(), lastReply().startsWith("Ana Ribeiro, ")) // /api/me/assistant
        val saved = HashMap<String, Int>()
        // Keeps the sessions aside and empties them, so the next call fails as expired and can
        // later be restored.
        server { saved += sessions; sessions.clear() }
        ask("Pergunta perdida", true, 2)
        assertEquals(0xFFF43F5E.toInt(), (root.findText("Sessão expirada.") as TextView).currentTextColor)
        server { sessions += saved }
        ask("Pergunta seguinte", false, 3)
        // The failed question and its error reply stay out of the history: only the first exchange
        // counts, which gives 2 messages, 1 the user's.
        assertTrue(lastReply(), "Histórico: 2 mensagem(ns), 1 sua(s)" in lastReply())
    }
}
