/*
 * Robolectric tests of MainActivity's first run, plus the helpers the settings tests reuse. The
 * helpers build and idle the activity, find views by the exact text they show, and tap them as a
 * finger would. They answer permission requests the way the platform returns them, and they preset
 * the preferences and the all-files app op that the app reads. Each test starts from a fresh
 * launch and checks screens, stored preferences and the intents the activity starts. The @After
 * step stops the device engine and clears engine state, so one test's session does not leak into
 * the next.
 */
package br.com.alletix.suporte

import android.app.AppOpsManager
import android.app.LocaleManager
import android.content.Intent
import android.net.Uri
import android.view.*
import android.widget.*
import br.com.alletix.suporte.R.string.*
import br.com.alletix.suporte.stub.StubServer
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Idles the main looper until [ok] holds (30 s at most). */
fun until(ok: () -> Boolean): Boolean = waitFor("the screen", f = ok)
/**
 * setup() creates, starts and resumes the activity, then it idles once. until { true } returns
 * after its first looper pass; the same idiom flushes posted work throughout these tests.
 */
fun launch(i: Intent? = null): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java, i).setup().also { until { true } }
val MainActivity.screen: View get() = window.decorView
/**
 * True only when a visible view under root shows exactly the resource's text, so text hidden by
 * visibility does not count.
 */
fun MainActivity.shows(res: Int, root: View = screen) = root.findText(getString(res)) != null
/** Taps [text] as a finger would: a disabled view ignores it. */
fun tap(text: String, root: View) {
    // Climbs from the matching text view through its parents to the first clickable one. first()
    // throws when the text is missing or no view on the way is clickable, which fails the test at
    // once.
    val v = generateSequence(root.findText(text)) { it.parent as? View }.first { it.isClickable }
    if (v.isEnabled) v.performClick(); until { true }
}
fun MainActivity.tap(res: Int, root: View = screen) = tap(getString(res), root)
/**
 * Decor view of the most recent dialog, whether or not it is still showing; the !! fails if the
 * dialog has no window.
 */
fun dialog(): View = ShadowDialog.getLatestDialog().window!!.decorView
/**
 * Mode 0 is MODE_PRIVATE, the same files the app opens under these names.
 */
fun prefs(name: String) = RuntimeEnvironment.getApplication().getSharedPreferences(name, 0)
/** Language, terms and onboarding done on an earlier run. */
fun pastFirstRun() {
    // Seeds terms version 1 and both settings flags, the values the later tests rely on to start
    // past the first-run screens.
    prefs("terms").edit().putInt("version", 1).commit()
    prefs("settings").edit().putBoolean("perms_done", true).putBoolean("lang_chosen", true).commit()
}
/** All-files access as the system's settings screen leaves it. */
fun filesAccess(on: Boolean) = RuntimeEnvironment.getApplication().let { shadowOf(it.getSystemService(AppOpsManager::class.java))
    .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, it.applicationInfo.uid, it.packageName, if (on) 0 else 2) }
/** The user's answer in the system's permission dialog, delivered the platform's way; returns the names asked. */
fun answer(a: MainActivity, req: Intent, grant: Boolean): List<String> {
    // The platform's permission request carries the asked names under this prefix plus NAMES, and
    // the answer returns grants under the prefix plus RESULTS.
    val n = "android.content.pm.extra.REQUEST_PERMISSIONS_"
    val names = req.getStringArrayExtra(n + "NAMES")!!
    // Granting on the shadow application first keeps later permission checks consistent with the
    // result delivered below.
    if (grant) shadowOf(a.application).grantPermissions(*names)
    // -1 is RESULT_OK. Each grant result is 0 (granted) or -1 (denied), one per asked name.
    shadowOf(a).receiveResult(req, -1, Intent().putExtra(n + "NAMES", names).putExtra(n + "RESULTS", IntArray(names.size) { if (grant) 0 else -1 }))
    // Returns short names: android.permission.RECORD_AUDIO becomes RECORD_AUDIO.
    until { true }; return names.map { it.substringAfterLast('.') }
}
fun codeLink(app: AppRule, code: String) = Intent(Intent.ACTION_VIEW, Uri.parse("${app.url}/s/$code"))
/**
 * Depth-first list of this view and every descendant, visible or not, unlike findText.
 */
fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: listOf())
/**
 * Returns the first EditText whose hint equals the given text; throws when there is none.
 */
fun View.edit(hint: String) = all().first { it is EditText && it.hint == hint } as EditText

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class FirstRunTest {
    @get:Rule val app = AppRule()
    /**
     * The engines outlive any one activity. Stopping the device engine and clearing the room and
     * code gives the next test a clean start.
     */
    @After fun stop() { DeviceEngine.stop(); Engine.leave(); Engine.setCode("") }

    @Test fun firstRun() {
        // All-files access starts off, so onboarding has to send the user to its settings screen.
        filesAccess(false)
        val c = launch(); val a = c.get()
        tap("English", a.screen); a.tap(terms_check); a.tap(btn_accept)
        // Read-only rows; Continue asks the missing runtime permissions (code 17).
        assertTrue(a.shows(perm_heading)); assertFalse(a.shows(perm_allow))
        a.tap(perm_continue)
        // The request starts the system permission activity, which is read back here as
        // nextStartedActivity.
        assertEquals(17, shadowOf(a).lastRequestedPermission.requestCode)
        assertEquals(listOf("POST_NOTIFICATIONS", "RECORD_AUDIO"), answer(a, shadowOf(a).nextStartedActivity, true))
        // Then the control help (disclosure, then the accessibility guide), then files access.
        a.tap(a11y_disclosure_ok, dialog()); assertTrue(a.shows(help_title, dialog()))
        // Cancelling the guide moves onboarding on to the files-access step.
        ShadowDialog.getLatestDialog().cancel(); until { true }
        assertEquals(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(a).nextStartedActivity.action)
        // The op is switched on before pause and resume, so the app sees access granted when it
        // rechecks on resume.
        filesAccess(true); c.pause().resume()
        // Finishing turns availability on: the device registers and its ID and password show.
        assertTrue(until { a.screen.findText(DeviceEngine.code.orEmpty().chunked(3).joinToString(" ")) != null })
        assertTrue(a.shows(mine_title) && a.screen.findText(DeviceEngine.accessPassword) != null)
    }

    /** What the system does after LocaleManager.setApplicationLocales: a new configuration, the activity recreated. */
    private fun applied(c: ActivityController<MainActivity>, text: String) {
        // An empty locale list means "follow the system", which these tests map to en-rUS.
        val tags = c.get().getSystemService(LocaleManager::class.java)!!.applicationLocales.toLanguageTags()
        // The + prefix adds the locale qualifier to the current ones, keeping the screen size from
        // @Config.
        RuntimeEnvironment.setQualifiers("+" + tags.ifEmpty { "en-rUS" })
        // recreate() rebuilds the activity with the new resources, as the system does after a
        // configuration change.
        c.recreate(); until { true }
        assertTrue(text, c.get().screen.findText(text) != null)
    }

    @Test fun languageSwitch() {
        val c = launch()
        tap("Español", c.get().screen); applied(c, "Antes de empezar")
        // Marks permissions done so that accepting the terms leads to the main tabs.
        prefs("settings").edit().putBoolean("perms_done", true).commit()
        c.get().run { tap(terms_check); tap(btn_accept); tap(tab_settings) }
        tap("Português", c.get().screen); applied(c, "Procurar atualização")
        // Choosing the system language clears the app locale, so applied falls back to en-rUS and
        // English text.
        c.get().tap(set_lang_system); applied(c, "Check for updates")
    }

    @Test fun termsGate() {
        // The room exists on the test server, so the code link can be resolved once the terms are
        // accepted.
        app.server.rooms["ABC234"] = StubServer.Room("ABC234", 1)
        prefs("settings").edit().putBoolean("lang_chosen", true).commit()
        // Language is preset but the terms are not, so the link has to pass the terms gate first.
        val a = launch(codeLink(app, "ABC234")).get()
        // Pressing accept before ticking the checkbox leaves the gate shown.
        a.tap(btn_accept); assertTrue(a.shows(terms_gate_heading))
        // The name has two leading spaces and 45 letters.
        a.screen.edit(a.getString(name_hint)).setText("  " + "N".repeat(45))
        a.tap(terms_check); a.tap(btn_accept)
        // The name is stored trimmed and cut to 40: the spaces go and 45 N become 40.
        assertEquals("N".repeat(40), prefs("terms").getString("name", null))
        // After acceptance the pending link goes on and the room code appears.
        assertTrue(until { a.screen.findText("ABC234") != null })
    }
}
