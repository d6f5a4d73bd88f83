/*
 * Robolectric tests of the settings tab and of the main activity's outer behaviour. They cover the
 * device name and unattended access; the permission, control, video and audio rows; update checks
 * and links; crash reports; deep links, keys and Back; and insets and layout modes. Most tests
 * start past the first run through pastFirstRun and drive the UI with the shared helpers. They
 * check preferences, the test server's devices and rooms, toasts, the clipboard and started
 * activities. The @After step stops the device engine and clears the engine state that is shared
 * across tests.
 */
package br.com.alletix.suporte

import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Insets
import android.view.*
import android.widget.*
import br.com.alletix.suporte.R.string.*
import br.com.alletix.suporte.stub.StubServer
import br.com.alletix.suporte.stub.msg
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class SettingsTest {
    @get:Rule val app = AppRule()
    @After fun stop() { DeviceEngine.stop(); Engine.leave(); Engine.setCode("") }

    // Starts past the first run and opens the settings tab. A test that already launched gets a
    // second activity from this call.
    private fun settings(): MainActivity { pastFirstRun(); return launch().get().also { it.tap(tab_settings) } }
    // Text of the clipboard's first item; the !! fails when nothing was copied.
    private fun clip() = "${RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text}"
    // Drains every activity started since the last call, stopping at the first null. It strips
    // each URI from abi= onward, so a link ending ?abi=x compares as ending ?.
    private fun MainActivity.opened() = generateSequence { shadowOf(this).nextStartedActivity }.map { it.dataString!!.replace(Regex("abi=.*"), "") }.toSet()

    @Test fun deviceRows() {
        // Notification permission is granted up front, before availability is switched on.
        val a = settings(); shadowOf(a.application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        a.screen.edit(a.getString(device_name_hint)).setText("  Sala 3" + " x".repeat(30))
        // The name is trimmed and limited to 40 characters, and it is written to the same terms
        // preference the terms gate uses.
        assertEquals(("Sala 3" + " x".repeat(30)).take(40), prefs("terms").getString("name", null))
        // Turning availability on registers the device; the test polls until the engine reports it
        // is online.
        a.tap(mine_available); assertTrue(until { DeviceEngine.online })
        a.tap(unattended_check)
        dialog().edit(a.getString(unattended_pw_hint)).setText("abcdef")
        dialog().edit(a.getString(unattended_pw_again)).setText("abcdef")
        a.tap(unattended_set, dialog())
        // Passes once the row offers a change and the server's single registered device is marked
        // unattended.
        assertTrue(until { a.shows(unattended_change) && app.server.devices.values.single().unattended })
    }

    @Test fun permissionControlVideoAudioRows() {
        filesAccess(false)
        val a = settings()
        // Microphone: asks RECORD_AUDIO (code 18); a denial sets the switch back.
        a.tap(set_mic); assertEquals(18, shadowOf(a).lastRequestedPermission.requestCode)
        answer(a, shadowOf(a).nextStartedActivity, false)
        // The switch is the second child of the row that holds the label's parent.
        val mic = (a.screen.findText(a.getString(set_mic))!!.parent.parent as ViewGroup).getChildAt(1) as Switch
        assertFalse(prefs("settings").getBoolean("dev_mic", true) || mic.isChecked)
        assertEquals(a.getString(set_mic_denied), ShadowToast.getTextOfLatestToast())
        // Re-queried for each index rather than held, so every click uses the views shown at that
        // moment.
        fun allows() = a.screen.all().filter { it is TextView && it.text == a.getString(perm_allow) }
        val got = allows().indices.map { i ->
            allows()[i].performClick(); until { true }
            // An activity without data is a runtime permission request: it is denied and named by
            // its first permission. Other activities are settings screens, named by the last part
            // of their action. No activity means the row opened a dialog.
            shadowOf(a).nextStartedActivity?.let { if (it.dataString == null) answer(a, it, false)[0] else it.action!!.substringAfterLast('.') } ?: "dialog"
        }
        assertEquals(listOf("POST_NOTIFICATIONS", "RECORD_AUDIO", "dialog", "MANAGE_OVERLAY_PERMISSION",
            "MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", "REQUEST_IGNORE_BATTERY_OPTIMIZATIONS"), got)
        // The dialog opened by the control row is the accessibility disclosure.
        assertTrue(a.shows(a11y_disclosure_title, dialog()))
        a.tap(settings_control_default); a.tap(settings_cam_back); a.tap(settings_dev_system)
        a.tap(settings_q_high_short); assertTrue(a.shows(settings_qh_high))
        // The defaults are true, so each false proves a stored choice made by the taps above.
        assertEquals("high false false false", prefs("settings").run { "${getString("quality", "")} ${getBoolean("ctl_default", true)} " +
            "${getBoolean("cam_back", true)} ${getBoolean("dev_system_audio", true)}" })
    }

    @Test fun generalAboutRows() {
        val a = settings()
        a.tap(set_mark_tab); a.tap(set_keep_screen)
        assertFalse(a.shows(tab_mark) || prefs("settings").getBoolean("keep_screen", true))
        // Each published version (none, 0.8.2, 0.9.0) must produce its own message, formatted with
        // that version and 0.8.2.
        for ((latest, res) in listOf(null to update_none_published, "0.8.2" to update_latest, "0.9.0" to update_available)) {
            // Changed under the server's lock, like the other accesses to server state in these
            // tests.
            synchronized(app.server) { app.server.latest = latest }
            a.tap(update_check); assertTrue(until { a.screen.findText(a.getString(res, latest, "0.8.2")) != null })
        }
        // These rows open the update download, the terms and the privacy pages in turn.
        a.tap(update_check); a.tap(set_terms); a.tap(set_privacy)
        assertEquals(setOf("$SITE/download/agente/android?", "$SITE/termos", "$SITE/privacidade"), a.opened())
        a.tap(settings_terms_btn); assertTrue(a.shows(terms_gate_heading))
        a.tap(terms_check); a.tap(btn_accept); assertTrue(a.shows(set_diag))
    }

    @Test fun crashReport() {
        pastFirstRun()
        // An uncaught exception on another thread before launch; the next launch is expected to
        // offer the crash report.
        Thread { throw IllegalStateException("boom") }.apply { start(); join() }
        val a = launch().get()
        assertTrue(a.shows(crash_title, dialog()))
        a.tap(crash_copy, dialog()); assertTrue("boom" in clip())
        val shown = ShadowDialog.getShownDialogs().size
        // The second launch must not show the crash dialog again.
        val b = settings(); assertEquals(shown, ShadowDialog.getShownDialogs().size)
        // The diagnostics row copies the same report.
        b.tap(set_diag); assertTrue("boom" in clip())
    }

    @Test fun linksKeysAndBack() {
        pastFirstRun()
        val room = StubServer.Room("ABC234", 1).also { app.server.rooms["ABC234"] = it }
        val c = launch(); val a = c.get()
        // Presses Back, lets it settle, and reports whether the main tab's title is shown.
        fun back(): Boolean { a.onBackPressed(); until { true }; return a.shows(mine_title) }
        // The control-help action opens the accessibility disclosure even in a running activity.
        c.newIntent(Intent("br.com.alletix.suporte.CONTROL_HELP")); until { true }
        assertTrue(a.shows(a11y_disclosure_title, dialog())); ShadowDialog.getLatestDialog().cancel()
        // An unknown code from a link shows the server's error text in a dialog.
        c.newIntent(codeLink(app, "ZZZ999")); assertTrue(until { dialog().findText("Código não encontrado ou expirado.") != null })
        // Releasing the menu key opens settings.
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)); assertTrue(a.shows(set_diag))
        assertTrue(back())
        a.tap(login); assertFalse(a.shows(mine_title)); assertTrue(back())
        // A known code joins the room: the server records a sharer and the code shows.
        c.newIntent(codeLink(app, "ABC234")); assertTrue(until { room.sharer != null && a.screen.findText("ABC234") != null })
        // Back from the share leaves the room, so the server clears the sharer.
        assertTrue(back()); assertTrue(until { room.sharer == null })
        c.newIntent(codeLink(app, "ABC234")); assertTrue(until { room.sharer != null })
        // An end message from the sharer's socket shows the end page, and Back returns to the main
        // tab.
        room.sharer!!.msg("end"); assertTrue(until { a.shows(end_title) }); assertTrue(back())
        // Back on the main tab finishes the activity.
        back(); assertTrue(a.isFinishing)
    }

    @Test fun insetsRailCompact() {
        pastFirstRun()
        val c = launch(); val a = c.get()
        // The content view's first child holds, as its second child, the view that takes the
        // system-bar insets.
        val root = (a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(1)
        root.dispatchApplyWindowInsets(WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 24, 3, 48)).build())
        // The insets become padding, unchanged on all four sides.
        assertEquals(listOf(1, 24, 3, 48), listOf(root.paddingLeft, root.paddingTop, root.paddingRight, root.paddingBottom))
        // Switches qualifiers, applies the change to the running activity, and reports whether the
        // tab bar stacks its tabs vertically as a rail.
        fun rail(q: String): Boolean { RuntimeEnvironment.setQualifiers(q); c.configurationChange(); until { true }
            return (a.screen.findText(a.getString(tab_settings))!!.parent.parent as LinearLayout).orientation == LinearLayout.VERTICAL }
        // A 360dp portrait phone keeps the bottom bar; an 800dp-wide screen uses the rail.
        assertFalse(rail("w360dp-h640dp")); assertTrue(rail("w800dp-h600dp"))
        // Landscape phone: compact; FitOneScreenListener hides the hint, shrinks the art until the tab fits.
        assertTrue(rail("w780dp-h360dp")); assertTrue(a.shows(mine_send_short)); assertFalse(a.shows(mine_hint))
        val scroll = generateSequence(a.screen.findText(a.getString(mine_title))) { it.parent as? View }.first { it is ScrollView } as ScrollView
        // The compact main tab must fit without scrolling: the content is no taller than the
        // scroll view.
        assertTrue(scroll.getChildAt(0).height <= scroll.height)
        // With the leanback feature the rail is used even at phone size.
        shadowOf(a.packageManager).setSystemFeature("android.software.leanback", true); assertTrue(rail("w360dp-h640dp"))
    }
}
