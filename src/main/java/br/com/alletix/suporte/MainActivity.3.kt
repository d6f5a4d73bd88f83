package br.com.alletix.suporte

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import org.json.JSONObject
import kotlin.concurrent.thread

class MainActivity : Activity(), EngineListener, DeviceListener {

    private var flow = Flow.NONE
    private var deviceFilter = ""
    private var endReason = ""

    private var shareControl: Switch? = null
    private var wantControl = false

    /* ---------- assist ---------- */
    private var supportBox: LinearLayout? = null
    private var assistRoom: JSONObject? = null   // {code, url}

    /* ---------- flow ---------- */
    enum class Flow {
        NONE, LANG, GATE, PERMS, LOGIN, SHARE, END
    }

    private fun copy(s: String?) {
        // Null or empty text is ignored, and no toast is shown.
        if (s.isNullOrEmpty()) return
        getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData.newPlainText("RemoteAid", s))
        toast(R.string.device_copied)
    }

    private fun createAssist(button: TextView) {
        // The button stays disabled until the request finishes, so repeated taps cannot create
        // several sessions.
        button.isEnabled = false
        thread {
            val result: Result<JSONObject> = try {
                Account.http.newCall(Account.request("/api/assist/sessions", JSONObject())).execute().use { response ->
                    val body = response.body?.string()
                    // An empty body becomes an empty object, so optString later returns "" instead
                    // of failing.
                    if (response.isSuccessful) Result.success(JSONObject(body ?: "{}"))
                    else Result.failure(Exception(Account.errorOf(body, getString(R.string.err_net))))
                }
            } catch (e: Exception) {
                // Any exception, whether from I/O or malformed JSON, is reported as the generic
                // network error.
                Result.failure(Exception(getString(R.string.err_net)))
            }
            // View and state changes must run on the UI thread, not on the worker thread.
            runOnUiThread {
                button.isEnabled = true
                result.onSuccess { room ->
                    assistRoom = room
                    supportBox?.let { fillSupport(it) }
                }
                val t = result.exceptionOrNull()
                if (t != null) toast(t.message ?: "")
            }
        }
    }

    /* ---------- team devices ---------- */
    private var devices: List<SavedDevice>? = null
    private var devicesLoading = false

    /* ---------- screen builders ---------- */
    private fun devicesPage(): View {
        val root = column(16)
        root.addView(connectCard())
        // When logged out, only the login card is shown, and devices are never fetched.
        if (!Account.loggedIn) {
            val locked = card(22, 12)
            locked.addView(
                row(12).apply {
                    addView(icon(R.drawable.i_monitor, 22, -11870592))
                    addView(text(getString(R.string.devices_title), 16f, -1642775, H4D.BOLD))
                }
            )
            locked.addView(muted(getString(R.string.devices_login)))
            locked.addView(
                button(getString(R.string.login), Tone.PRIMARY, R.drawable.i_user) { showLogin() }
            )
            root.addView(locked)
            return page(root)
        }
        root.addView(
            row(10).apply {
                addView(
                    column(2).apply {
                        addView(heading(getString(R.string.devices_title), 20f))
                        addView(muted(getString(R.string.devices_desc), 12.5f))
                    },
                    lp(0, weight = 1f)
                )
                addView(
                    iconButton(R.drawable.i_refresh, getString(R.string.devices_refresh), 44) {
                        loadDevices(true)
                    }
                )
            }
        )

        val list = column(10)
        root.addView(
            field(getString(R.string.devices_search), ime = EditorInfo.IME_ACTION_SEARCH).apply {
                // The saved filter is restored before the watcher is attached, so this does not
                // trigger a refilter.
                setText(deviceFilter)
                addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                    override fun afterTextChanged(s: Editable?) {
                        // The filter is kept in a field so that rebuilding the page keeps the
                        // search.
                        deviceFilter = s?.toString().orEmpty()
                        fillDevices(list)
                    }
                })
            }
        )
        root.addView(list)
        fillDevices(list)
        // Devices are fetched only once per activity unless a refresh is requested. fillDevices
        // shows loading or error text while the list is null.
        if (devices == null) loadDevices(false)
        return page(root)
    }

    private fun diagnostics(): String =
        getSharedPreferences("diag", MODE_PRIVATE).run {
            buildString {
                append("RemoteAid 0.8.2")
                append(" | Android ").append(Build.VERSION.RELEASE)
                append(" (API ").append(Build.VERSION.SDK_INT).append(")")
                append(" | ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL)
                append(" | TV=").append(isTv)
                append(" | a11y=").append(Engine.accessibilityEnabled)
                append(" | device=").append(DeviceEngine.enabled).append("/").append(DeviceEngine.online)
                append(" | unattended=").append(DeviceEngine.unattendedEnabled)
                // The last stored crash, if any, is appended after a blank line.
                getString("last_crash", null)?.let { append("\n\n").append(it) }
            }
        }

    private fun enableControl() {
        // Control can only be turned on with accessibility enabled. Otherwise the switch is reset,
        // the request is kept in wantControl, and help is shown.
        if (Engine.accessibilityEnabled) Engine.setControl(true)
        else {
            shareControl?.isChecked = false
            wantControl = true
            showControlHelp()
        }
    }

    private fun enableDevice() {
        DeviceEngine.enabled = true
        DeviceEngine.start()
        syncDevice()
    }

    private fun endAssist() {
        val code = assistRoom?.optString("code") ?: return
        // Local state is cleared before the DELETE is sent, so the UI resets even if the request
        // fails. Failures are ignored.
        assistRoom = null
        supportBox?.let { fillSupport(it) }
        thread {
            try {
                Account.http.newCall(Account.request("/api/assist/sessions/$code", method = "DELETE")).execute().close()
            } catch (e: Exception) {
            }
        }
    }

    private fun endPage(): View {
        val root = column(18)
        root.addView(flowHeader(0))
        root.addView(art(ArtView.Kind.END))
        root.addView(
            card(26, 14).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                addView(heading(getString(R.string.end_title), 22f).apply { gravity = Gravity.CENTER })
                addView(muted(endReason).apply { gravity = Gravity.CENTER })
                addView(button(getString(R.string.end_back), Tone.SOLID) { leaveFlow() })
            }
        )
        return page(root, 560)
    }

    private fun fillDevices(list: LinearLayout) {
        list.removeAllViews()
        val all = devices
        if (all == null) {
            // A null list means it is either still loading or the last load failed.
            list.addView(muted(getString(if (devicesLoading) R.string.devices_loading else R.string.devices_error)))
            return
        }
        val q = deviceFilter.trim().lowercase()
        val shown = all.filter {
            if (q.isEmpty()) true
            else it.name.lowercase().contains(q) ||
                    it.code.contains(q.filter(Char::isDigit).ifEmpty { "\u0000" })
        }.sortedWith(compareByDescending<SavedDevice> { it.online }.thenBy { it.name })
        if (shown.isEmpty()) {
            // This tells an empty account apart from a search that matched nothing.
            list.addView(muted(getString(if (all.isEmpty()) R.string.devices_empty else R.string.devices_none)))
            return
        }
        for (d in shown) {
            val tile = row(14).apply {
                isFocusable = true
                isClickable = true
                background = states(
                    round(-1727657464, 14, 620756991),
                    round(452984831, 14, -14498466, 2)
                )
                setPadding(dp(16), dp(14), dp(14), dp(14))
            }
            tile.addView(icon(R.drawable.i_monitor, 22, if (d.online) -11870592 else -9667213))
            tile.addView(
                column(2).apply {
                    addView(text(d.name, 15f, -1642775, H4D.MEDIUM).apply { maxLines = 1 })
                    addView(
                        text(
                            DeviceService.formatCode(d.code) + d.computer?.let { "  ·  $it" }.orEmpty(),
                            12.5f,
                            -6246234,
                            H4D.MONO
                        ).apply { maxLines = 1 }
                    )
                },
                lp(0, weight = 1f)
            )
            tile.addView(
                text(
                    getString(if (d.online) R.string.devices_online else R.string.devices_offline),
                    11.5f,
                    if (d.online) -11870592 else -9667213,
                    H4D.BOLD
                )
            )
            tile.pressable()
            tile.setOnClickListener { openDevice(d.code, d.name) }
            list.addView(tile)
        }
    }

    private fun fillSupport(box: LinearLayout) {
        box.removeAllViews()
        box.addView(
            row(10).apply {
                addView(icon(R.drawable.i_link, 18, -11870592))
                addView(text(getString(R.string.assist_title), 16f, -1642775, H4D.BOLD))
            }
        )
        val r = assistRoom
        if (r == null) {
            box.addView(muted(getString(R.string.assist_desc), 13f))
            box.addView(
                button(getString(R.string.assist_create), Tone.PRIMARY, R.drawable.i_plus) { createAssist(it as TextView) }
            )
            return
        }
        val code = r.optString("code")
        val url = r.optString("url")
        box.addView(muted(getString(R.string.assist_ready), 13f))
        box.addView(
            text(code, 30f, -11870592, H4D.MONO).apply {
                letterSpacing = 0.18f; gravity = Gravity.CENTER; setTextIsSelectable(true)
            }
        )
        box.addView(
            text(url, 12.5f, -6246234).apply { gravity = Gravity.CENTER; setTextIsSelectable(true) }
        )
        box.addView(
            row(8).apply {
                addView(
                    button(getString(R.string.copy), Tone.GHOST, R.drawable.i_copy, true) { copy(url) },
                    lp(0, weight = 1f)
                )
                addView(
                    button(getString(R.string.assist_share), Tone.PRIMARY, R.drawable.i_link, true) {
                        startActivity(
                            Intent.createChooser(
                                Intent(Intent.ACTION_SEND).setType("text/plain")
                                    .putExtra(Intent.EXTRA_TEXT, getString(R.string.assist_share_text, url, code)),
                                null
                            )
                        )
                    },
                    lp(0, weight = 1f)
                )
            }
        )
        box.addView(button(getString(R.string.assist_watch), Tone.SOLID, R.drawable.i_eye) { openUrl("$SITE/suporte") })
        box.addView(button(getString(R.string.assist_end), Tone.DANGER, full = true) { endAssist() })
    }

    private fun findPageColumn(root: View): ViewGroup? {
        // The page column is the first child of the ScrollView's single child; this depends on the
        // layout that page() builds.
        if (root is ScrollView) return (root.getChildAt(0) as? ViewGroup)?.getChildAt(0) as? ViewGroup
        if (root is ViewGroup) for (i in 0 until root.childCount) {
            // The search is depth-first and returns the first match; children without a ScrollView
            // are skipped.
            return findPageColumn(root.getChildAt(i)) ?: continue
        }
        return null
    }

    private fun finishOnboarding() {
        // The flag is saved before render() so the onboarding flow is not shown again.
        settings.edit().putBoolean("perms_done", true).apply()
        flow = Flow.NONE
        render()
        // The first completion offers availability. If the device engine is already running, it is
        // told the app is in the foreground instead.
        if (!DeviceEngine.enabled) setAvailable(true) else DeviceEngine.onForeground()
    }

    private fun fitOneScreen(scroll: ScrollView, art: ArtView, sizedCards: List<View>): ScrollView {
        var fitted = false
        scroll.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener stays registered, so this flag limits the shrink to the first
                // overflowing layout pass.
                if (fitted) return
                val content = scroll.getChildAt(0) ?: return
                val overflow = content.height - scroll.height
                if (overflow <= 0) return
                // Shrink the artwork once so the page fits without scrolling
                fitted = true
                // The artwork loses exactly the overflow, and its height never goes below 0. For
                // example, content 900 and scroll 800 give an overflow of 100, so 300px of art
                // becomes 200.
                art.layoutParams = art.layoutParams.apply { height = (art.height - overflow).coerceAtLeast(0) }
                // The cards are asked to lay out again so they can take up the freed height.
                sizedCards.forEach { it.requestLayout() }
            }
        })
        return scroll
    }

    private fun flowHeader(step: Int): View {
        val wrap = column(14)
        wrap.addView(
            row(10).apply {
                addView(logo(28))
                addView(View(context), lp(0, 1, 1f))
                // The engine code pill appears only on numbered steps and only once a code exists.
                // The close button appears only on step 2.
                if (Engine.code.isNotEmpty() && step > 0) {
                    addView(
                        text(Engine.code, 13f, -11870592, H4D.MONO).apply {
                            background = round(0, 999, 1428342110)
                            setPadding(dp(12), dp(5), dp(12), dp(5))
                        }
                    )
                }
                if (step == 2) addView(
                    iconButton(R.drawable.i_x, getString(R.string.help_close), 40, -6246234) { leaveFlow() }
                )
            }
        )
        if (step > 0) wrap.addView(steps(step))
        return wrap
    }
}
