/*
 * Robolectric tests drive MainActivity through its visible texts and content descriptions against
 * the StubServer that AppRule starts for each test, covering sign-up, login errors, password
 * reset, browser and Google login, the account sheet, deletion and the Devices tab. start writes
 * the prefs a finished first run leaves and then launches, so each test opens on the main screen.
 * Helpers find views by text or description, and until polls while idling the main looper, because
 * network replies arrive on other threads and post back to it. Server state is read and changed
 * through server{}, which locks the StubServer the socket threads also touch.
 */
package br.com.alletix.suporte

import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import br.com.alletix.suporte.stub.StubServer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.Request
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The account jobs and the Devices tab, through MainActivity against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AccountTest {
    @get:Rule val app = AppRule()
    lateinit var ctl: ActivityController<MainActivity>
    /**
     * These getters are read on each use, so they follow a relaunched activity and the newest
     * dialog.
     */
    val a get() = ctl.get()
    val root: View get() = a.window.decorView
    val sheet: View get() = ShadowDialog.getLatestDialog().window!!.decorView
    fun s(id: Int, vararg f: Any) = a.getString(id, *f)

    /** Past the first run: the prefs the language, terms and permission steps leave. */
    @Before fun start() {
        Account.logout() // a new process holds no session nor photo
        val c = RuntimeEnvironment.getApplication()
        // commit writes synchronously, so the prefs are in place before launch creates the
        // activity.
        c.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("lang_chosen", true).putBoolean("perms_done", true).commit()
        c.getSharedPreferences("terms", Context.MODE_PRIVATE).edit().putInt("version", 1).commit()
        launch()
    }
    /**
     * setup() runs create, start and resume, and settle then lets the posted startup work finish.
     */
    fun launch() { ctl = Robolectric.buildActivity(MainActivity::class.java).setup(); settle() }

    /** Polls [f] (idling the main looper) until it gives neither null nor false. */
    fun <T> until(what: String, f: () -> T): T = waitFor(what, { root.visibleTexts() }, f = f)
    /**
     * Five 20 ms sleeps, each followed by idling the main looper, so replies posted from network
     * threads get handled.
     */
    fun settle() = repeat(5) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
    /**
     * Fails the test if no view shows the text.
     */
    fun tap(text: String) { assertTrue("no $text", root.clickText(text)); settle() }
    /** On the open sheet, taps the last view with [text] (buttons come after the title). */
    fun press(text: String) { ArrayList<View>().also { sheet.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.last().performClick(); settle() }
    fun shown(text: String, on: View = root) = on.findText(text) != null
    /**
     * Collects visible EditTexts depth-first in layout order and skips hidden subtrees, so the
     * destructurings below count only the fields on screen.
     */
    fun edits(v: View = root): List<EditText> = if (v.visibility != View.VISIBLE) emptyList() else if (v is EditText) listOf(v)
        else (0 until ((v as? ViewGroup)?.childCount ?: 0)).flatMap { edits((v as ViewGroup).getChildAt(it)) }
    fun byDesc(d: String) = ArrayList<View>().also { root.findViewsWithText(it, d, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.last()
    fun <T> server(f: StubServer.() -> T) = synchronized(app.server) { app.server.f() }
    fun toast() = ShadowToast.getTextOfLatestToast()?.toString()
    /**
     * Compares the field's current background fill with one fixed color; the login tests use it to
     * tell a flagged field.
     */
    fun marked(e: EditText) = (e.background.current as GradientDrawable).color!!.defaultColor == 0x26F43F5E
    /**
     * Pops the next started activity intent, or null if there is none, so until can poll it.
     */
    fun opened() = shadowOf(a.application).nextStartedActivity

    fun login() {
        tap(s(R.string.login))
        val (e, p) = edits()
        e.setText("ana@exemplo.test"); p.setText("senha123")
        p.onEditorAction(EditorInfo.IME_ACTION_DONE)
        // Both conditions are needed: the session alone could be set before the screen drops the
        // login button.
        until("logged in") { Account.loggedIn && !shown(s(R.string.login)) }
    }
    /** Google through the credentials stand-in: the address in prefs "dev"/"google", or none. */
    fun google(address: String?) {
        a.getSharedPreferences("dev", Context.MODE_PRIVATE).edit().putString("google", address).commit()
        tap(s(R.string.login)); tap(s(R.string.login_google))
    }

    /**
     * The first address stays pending, so the app shows login_pending; the second creates an
     * approved account with the same phone, and the server keeps both records in that order.
     */
    @Test fun registerWaitsForApprovalOrLogsIn() {
        tap(s(R.string.login)); tap(s(R.string.login_register))
        val (name, email, phone, password) = edits()
        name.setText("Dora Lima"); email.setText("dora@pendente.test"); phone.setText("+55 31 98888-7777"); password.setText("segredo1")
        tap(s(R.string.login_create))
        until("pending") { shown(s(R.string.login_pending)) }
        email.setText("dora@exemplo.test"); tap(s(R.string.login_create))
        until("in") { Account.loggedIn }
        assertEquals(listOf(true, false), server { users.filter { it.phone == "+55 31 98888-7777" }.map { it.pending } })
    }

    /**
     * An empty submit flags both fields, and any edit clears every flag. A wrong password shows
     * the server's message and flags only the password until it is edited again.
     */
    @Test fun loginErrorsAreMarkedUntilTheNextEdit() {
        tap(s(R.string.login))
        val (email, password) = edits()
        password.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertTrue(shown(s(R.string.login_fill)) && marked(email) && marked(password))
        email.setText("ana@exemplo.test")
        assertFalse(shown(s(R.string.login_fill)) || marked(email) || marked(password))
        password.setText("senha12"); password.onEditorAction(EditorInfo.IME_ACTION_DONE)
        until("detail") { shown("E-mail ou senha incorretos.") && marked(password) }
        password.setText("senha123")
        assertFalse(marked(password))
        password.onEditorAction(EditorInfo.IME_ACTION_DONE)
        until("in") { Account.loggedIn }
    }

    @Test fun forgotPasswordNeedsAnAddress() {
        tap(s(R.string.login))
        val email = edits()[0]
        // An address without @ is refused before any request.
        email.setText("ana"); tap(s(R.string.login_forgot))
        assertTrue(shown(s(R.string.login_forgot_email)))
        email.setText(" ana@exemplo.test "); tap(s(R.string.login_forgot))
        until("sent") { shown(s(R.string.login_forgot_sent)) }
        // The surrounding spaces are trimmed before sending, and the server records the address
        // with the app language.
        assertEquals("ana@exemplo.test en", server { forgotRequests.joinToString { "${it.email} ${it.lang}" } })
    }

    /** No Google provider: the site's Google page in the browser, back through help4desk://entrar?t=. */
    @Test fun browserLoginRedeemsItsOwnTicket() {
        fun page() = until("browser") { opened() }.dataString!!
        // Runs the request without following redirects and hands the Location header to the
        // activity as a new VIEW intent, as the browser would return it.
        fun back(url: String) = ctl.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(Account.http.newBuilder().followRedirects(false).build()
            .newCall(Request.Builder().url(url).build()).execute().use { it.header("Location")!! })))
        google(null)
        assertTrue(page().startsWith("${app.url}/auth/google?next=%2Fapp%2Fentrar%3Fc%3D"))
        back("${app.url}/app/entrar?c=outro") // a ticket issued for another challenge
        until("refused") { toast() == "Login expirado. Tente de novo." }
        tap(s(R.string.login_google))
        // After the refusal the button is tapped again, so page() yields a ticket for the current
        // challenge.
        back(page())
        until("in") { Account.loggedIn && !shown(s(R.string.login_google)) }
        assertEquals("Bruno Costa", Account.user!!.name)
    }

    @Test fun googleAsksThePhoneOfANewAccount() {
        google("dora.lima@exemplo.test")
        until("phone step") { ShadowDialog.getLatestDialog() != null && shown(s(R.string.google_phone_title), sheet) }
        // An empty phone is refused inside the sheet, and the welcome toast uses the part of the
        // address before @.
        press(s(R.string.login_create))
        until("refused") { shown("Telefone inválido.", sheet) }
        edits(sheet)[0].setText("+55 31 98888-7777"); press(s(R.string.login_create))
        until("in") { toast() == s(R.string.login_welcome, "dora.lima") && !shown(s(R.string.login_google)) }
    }

    @Test fun afterLoginGreetingChipAndSheet() {
        login()
        assertEquals(s(R.string.login_welcome, "Ana"), toast())
        assertTrue(shown("AR"))
        val chip = byDesc("Ana Ribeiro") as ViewGroup
        // Polls until the chip's ImageView has a drawable, that is, until the photo has loaded.
        until("photo") { (chip.getChildAt(1) as ImageView).drawable }
        // Each entry reopens the sheet from the chip, because pressing an entry closes it.
        fun account(action: Int) { byDesc("Ana Ribeiro").performClick(); settle(); press(s(action)) }
        account(R.string.account_panel)
        assertEquals("${app.url}/painel", opened().dataString)
        account(R.string.team_title)
        until("team") { shown("Suporte Exemplo") }
        account(R.string.logout)
        until("out") { shown(s(R.string.login)) }
        // Logout also ends the session on the server.
        assertTrue(server { sessions.isEmpty() })
    }

    @Test fun startRefreshLogsOutADroppedSession() {
        login()
        // The activity is destroyed before the sessions are cleared, so the refresh that finds no
        // session runs on the next launch.
        ctl.pause().stop().destroy()
        server { sessions.clear() }
        launch()
        until("out") { shown(s(R.string.login)) }
        assertFalse(Account.loggedIn)
    }

    @Test fun deleteAccountWithPasswordOrWord() {
        // A password account confirms with its password, and a Google-only account with the word
        // DELETE; each round tries a wrong value first and starts logged out, since the previous
        // deletion logs out.
        for ((who, wrong, right) in listOf(Triple("ana", "senha", "senha123"), Triple("bruno", "EXCLUA", "DELETE"))) {
            if (who == "ana") login() else { google("bruno@exemplo.test"); until("in") { Account.loggedIn } }
            tap(s(R.string.tab_settings)); tap(s(R.string.delete_title))
            edits(sheet)[0].setText(wrong); press(s(R.string.delete_title))
            until("error") { shown(if (who == "ana") "Senha incorreta." else "Digite a palavra de confirmação.", sheet) }
            edits(sheet)[0].setText(right); press(s(R.string.delete_title))
            until("deleted") { toast() == s(R.string.delete_done) && shown(s(R.string.login)) }
            // No user whose address begins with that prefix may remain.
            assertNull(server { users.find { it.email.startsWith(who) } })
        }
    }

    /** One of Ana's devices on /ws/device (the app on her tablet); returns its ID. */
    fun online(name: String): String {
        val q = LinkedBlockingQueue<String>()
        // Registers the session token "tablet" for user 1, so this socket belongs to the same
        // account the tests log into.
        server { sessions["tablet"] = 1 }
        Account.http.newWebSocket(Request.Builder().url(app.url.replaceFirst("http", "ws") + "/ws/device").header("Cookie", "h4d_session=tablet").build(),
            object : WebSocketListener() { override fun onMessage(webSocket: WebSocket, text: String) { q.add(text) } })
            .send(JSONObject().put("type", "hello").put("install_id", name).put("name", name).toString())
        // Waits up to 10 s for the server's first reply and returns its "code"; no reply fails the
        // !!.
        return JSONObject(q.poll(10, TimeUnit.SECONDS)!!).getString("code")
    }
    /** One the panel lists while it is off. */
    fun offline(name: String, code: String) = server { devices[name] = StubServer.Device(name, code).also { it.name = name; it.ownerId = 1 } }
    /**
     * Needs an offline "Notebook Beta" added first, since the wait ends only when that entry
     * shows.
     */
    fun devices() { login(); tap(s(R.string.tab_devices)); until("list") { shown("Notebook Beta") } }
    /**
     * Checks that ViewerActivity was started and returns its id, password and name extras in that
     * order.
     */
    fun viewer() = opened().let { assertEquals(ViewerActivity::class.java.name, it.component!!.className); listOf("id", "password", "name").map(it::getStringExtra) }

    @Test fun devicesOnlineFirstByNameSearchRefreshOpen() {
        offline("Notebook Beta", "444555666"); offline("apoio PC", "111222333")
        val tablet = online("Tablet Alfa")
        devices()
        val names = listOf("Celular Gama", "Tablet Alfa", "apoio PC", "Notebook Beta")
        fun listed() = root.visibleTexts().filter { it in names }
        // Online devices come first, then offline ones, each sorted ignoring case, so "apoio PC"
        // precedes "Notebook Beta"; the first name is not online yet.
        assertEquals(names.drop(1), listed())
        val search = edits().last()
        search.setText("BETA"); assertEquals(listOf("Notebook Beta"), listed())
        // Search matches names ignoring case and codes ignoring spaces: "111 222" finds 111222333.
        search.setText("111 222"); assertEquals(listOf("apoio PC"), listed())
        search.setText("nenhum"); assertTrue(shown(s(R.string.devices_none)))
        search.setText("")
        // This device connects after the list loaded, so it appears only after a refresh.
        online("Celular Gama")
        byDesc(s(R.string.devices_refresh)).performClick()
        until("refreshed") { listed() == names }
        tap("Tablet Alfa")
        // An online device opens the viewer with an empty password.
        assertEquals(listOf(tablet, "", "Tablet Alfa"), viewer())
        server { sessions.clear() } // the session ends on the panel: the next load logs out
        byDesc(s(R.string.devices_refresh)).performClick()
        until("logged out") { shown(s(R.string.login)) && !shown(s(R.string.tab_devices)) }
    }

    @Test fun connectCardNeedsNineDigits() {
        offline("Notebook Beta", "444555666")
        devices()
        val (id, password) = edits()
        id.setText("44455566"); tap(s(R.string.remote_connect))
        // Eight digits are refused with an error on the field and no viewer.
        assertEquals(s(R.string.remote_id_invalid), id.error)
        id.setText("444555666"); password.setText(" x7k2pq "); tap(s(R.string.remote_connect))
        // Nine digits open the viewer with the password trimmed and the name taken from the listed
        // device with that code.
        assertEquals(listOf("444555666", "x7k2pq", "Notebook Beta"), viewer())
    }
}
