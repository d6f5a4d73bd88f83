package br.com.alletix.suporte

import android.animation.ObjectAnimator
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.concurrent.thread

class MainActivity : Activity(), EngineListener, DeviceListener {

    enum class Flow { NONE, LANG, GATE, PERMS, LOGIN, SHARE, END }

    enum class Tab { ACCESS, DEVICES, MARK, SETTINGS, TEAM }

    private val askedPermissions: Set<String>
        get() = getSettings().getStringSet("perm_asked", emptySet()) ?: emptySet()

    private val compact: Boolean get() = resources.configuration.screenHeightDp < 480

    private fun getSettings(): SharedPreferences = getSharedPreferences("settings", MODE_PRIVATE)
    private val markEnabled: Boolean get() = getSettings().getBoolean("mark_tab", true)
    private var tab = Tab.ACCESS
    private var flow = Flow.NONE

    private val termsAccepted: Boolean get() = getTermsPrefs().getInt("version", 0) >= 1
    private fun getTermsPrefs(): SharedPreferences = getSharedPreferences("terms", MODE_PRIVATE)
    private var pendingCode: String? = null
    private var wantControl = false
    private var endReason = ""
    private val chatLog = mutableListOf<k1.e_2>()
    private var micOn = true
    private var consentDialog: Dialog? = null
    private var pulse: ObjectAnimator? = null
    private var devices: List<SavedDevice>? = null
    private var devicesLoading = false

    private var loginMode = "login"

    /**
     * Calls done with an error message or null. With a client id, the 1.5 s timer also calls
     * done(null), so done can run more than once and must tolerate repeats.
     */
    private fun googleLogin(done: (String?) -> Unit) {
        // No client id: log in through the site's Google page in a browser instead.
        fun fallback() {
            val back = Uri.parse(Account.browserLoginUrl())
            val next = back.path + "?" + back.query
            val url = "$SITE/auth/google?next=${Uri.encode(next)}"
            // Uses the external browser when the in-app browser cannot open the URL.
            if (!GoogleSignIn.openInAppBrowser(this, url)) openUrl(url)
            done(null)
        }

        // The client id is loaded off the UI thread. Every branch that touches views or calls done
        // is posted back with runOnUiThread.
        thread {
            val clientId = GoogleSignIn.loadClientId()
            runOnUiThread {
                if (clientId == null) {
                    fallback()
                } else {
                    GoogleSignIn.start(this, clientId, { email ->
                        thread {
                            val result = Account.googleLogin(email)
                            runOnUiThread {
                                when {
                                    result.error != null -> done(result.error)
                                    // Releases the caller's wait before the phone step dialog
                                    // opens.
                                    result.phoneStep != null -> {
                                        done(null)
                                        askGooglePhone(result.phoneStep, result.email)
                                    }
                                    else -> {
                                        done(null)
                                        // Clears the flow before afterLogin so the login page is
                                        // not rendered again.
                                        flow = Flow.NONE
                                        afterLogin()
                                    }
                                }
                            }
                        }
                    }) { fallback() }
                    // Release the wait after 1.5 s.
                    window.decorView.postDelayed({ done(null) }, 1500)
                }
            }
        }
    }

    private fun granted(p: String) = checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED

    /**
     * Returns true when back was consumed. While a share is live, the SHARE flow is left alone, so
     * back never ends an active share.
     */
    private fun handleBack(): Boolean {
        when {
            flow == Flow.LOGIN -> { closeLogin(); return true }
            flow == Flow.END || (flow == Flow.SHARE && !Engine.sharing) -> { leaveFlow(); return true }
            flow == Flow.NONE && tab != Tab.ACCESS -> { tab = Tab.ACCESS; render(); return true }
        }
        return false
    }

    private fun handleLink(intent: Intent?) {
        // Checked before the null test. The safe call means a null intent just falls through to
        // the return below.
        if (intent?.action == "br.com.alletix.suporte.CONTROL_HELP") {
            showControlHelp()
            return
        }
        if (intent == null) return
        val link = intent.data ?: return
        // Return from the browser login: one-time token -> session.
        if (link.scheme == "help4desk" && link.host == "entrar") {
            // A link without "t" is ignored. Clearing the data keeps a later call with the same
            // intent from redeeming the one-time token again.
            val token = link.getQueryParameter("t") ?: return
            intent.data = null
            thread {
                val error = Account.finishBrowserLogin(token)
                runOnUiThread {
                    if (error == null) afterLogin() else toast(error)
                }
            }
            return
        }
        // Any other link is treated as a code taken from its last path segment. It is dropped
        // while sharing and held in pendingCode until the terms are accepted.
        val code = link.lastPathSegment ?: return
        if (Engine.sharing) return
        if (!termsAccepted) { pendingCode = code; return }
        lookup(code)
    }

    private fun handleRequest(id: String, name: String) {
        // Only one consent dialog exists at a time. Requests arriving while it is open are
        // dropped.
        if (consentDialog != null) return
        val pending = DeviceEngine.pending
        // A request approved in advance skips the consent dialog.
        if (pending != null && pending.preapproved) {
            // Cleared before projection starts, so one preapproval covers a single request.
            DeviceEngine.pending = null
            startDeviceProjection(id, name, Engine.accessibilityEnabled)
            return
        }
        showConsent(id, name)
    }

    private fun isTv() = packageManager.hasSystemFeature("android.software.leanback")

    private fun languagePage(): View {
        val column = column(28)
        column.gravity = Gravity.CENTER_HORIZONTAL
        column.setPadding(0, dp(48), 0, 0)

        column.addView(logo(40).apply {
            (layoutParams as LinearLayout.LayoutParams).gravity = Gravity.CENTER_HORIZONTAL
            scaleType = ImageView.ScaleType.FIT_CENTER
        })

        val card = card(24, 12)

        card.addView(icon(R.drawable.i_globe, 32, 0xFF4ADE80.toInt()).apply {
            (layoutParams as LinearLayout.LayoutParams).gravity = Gravity.CENTER_HORIZONTAL
        })

        // The same question in each supported language.
        listOf("Escolha o idioma", "Choose your language", "Elige el idioma").forEachIndexed { i, prompt ->
            card.addView(text(prompt, if (i == 0) 20f else 15f,
                if (i == 0) 0xFFE6EEE9.toInt() else 0xFFA0B0A6.toInt(),
                if (i == 0) H4D.BOLD else null).apply { gravity = Gravity.CENTER })
        }

        card.addView(View(card.context), lp(h = dp(4)))

        listOf("pt" to "Português", "en" to "English", "es" to "Español").forEach { (code, label) ->
            card.addView(button(label, Tone.PRIMARY) {
                // The choice is stored before the language switch, and the flow moves on to GATE.
                getSettings().edit().putBoolean("lang_chosen", true).apply()
                flow = Flow.GATE
                setLanguage(code)
                if (Build.VERSION.SDK_INT >= 33) render()
            })
        }

        column.addView(card, lp())
        return page(column, 480)
    }

    private fun leaveFlow() {
        // Sharing is stopped before leaving. The rest resets per-session state to its defaults,
        // with the mic back on.
        if (Engine.sharing) Engine.stopSharing()
        Engine.leave()
        Engine.setCode("")
        endReason = ""
        chatLog.clear()
        wantControl = false
        micOn = true
        pulse?.cancel()
        flow = Flow.NONE
        render()
    }

    private fun link(label: String, click: () -> Unit): TextView =
        text(label, 13f, 0xFF4ADE80.toInt(), H4D.MEDIUM).apply {
            isFocusable = true
            isClickable = true
            setPadding(0, dp(6), 0, dp(6))
            background = states(round(0, 6), round(0x1A22C55E, 6))
            setOnClickListener { click() }
        }

    private fun loadDevices(force: Boolean) {
        // Skips the load while another is running, and also when a cached list exists unless force
        // is set.
        if (devicesLoading || (!force && devices != null)) return
        devicesLoading = true
        thread {
            val list = Account.devices()
            runOnUiThread {
                devicesLoading = false
                // A failed load (null) keeps the previous list.
                if (list != null) devices = list
                // Re-renders only when logged out or when the devices tab is showing.
                if (!Account.loggedIn || tab == Tab.DEVICES) render()
            }
        }
    }

    private fun loginPage(): View {
        // Register mode adds the name and phone fields and changes the submit label.
        val coach = loginMode == "register"
        val form = column(16)

        form.addView(row(10).apply {
            addView(logo(26))
            addView(View(context), lp(0, 1, 1f))
            addView(iconButton(R.drawable.i_x, getString(R.string.help_close), size = 42, color = 0xFFA0B0A6.toInt()) { closeLogin() })
        })

        val box = card(22, 14)
        box.addView(eyebrow(getString(R.string.login_eyebrow)))
        box.addView(heading(getString(R.string.login_title), 22f))

        box.addView(segmented(listOf("login" to getString(R.string.login), "register" to getString(R.string.login_register)), loginMode) {
            showLogin(it)
        })

        val name = field(
            getString(R.string.login_name),
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME or InputType.TYPE_TEXT_FLAG_CAP_WORDS,
            imeAction = EditorInfo.IME_ACTION_NEXT,
        )
        val email = field(
            "",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
            imeAction = EditorInfo.IME_ACTION_NEXT,
        )
        // Prefilled with Brazil's country code.
        val phone = field(
            "+55 (11) 91234-5678",
            InputType.TYPE_CLASS_PHONE,
            imeAction = EditorInfo.IME_ACTION_NEXT,
        ).apply {
            setText("+55 ")
        }
        val password = passwordField(getString(R.string.login_show_password))
        val errorText = text("", 13.5f, 0xFFF43F5E.toInt(), H4D.MEDIUM).apply {
            visibility = View.GONE
            setPadding(dp(14), dp(12), dp(14), dp(12))
            compoundDrawablePadding = dp(10)
        }
        val errorBox = states(
            round(0x26F43F5E, 12, 0xFFF43F5E.toInt(), 2),
            round(0x26F43F5E, 12, 0xFFF43F5E.toInt(), 2),
        )
        // Both fields reset the error box whenever either input changes.
        val clearError = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Does nothing unless an error is showing, so ordinary typing leaves the field
                // errors alone.
                if (errorText.visibility != View.VISIBLE) return
                errorText.visibility = View.GONE
                email.error = null
                password.error = null
            }
        }
        email.addTextChangedListener(clearError)
        password.addTextChangedListener(clearError)

        if (coach) {
            box.addView(label(getString(R.string.login_name)))
            box.addView(name)
        }

        box.addView(label(getString(R.string.login_email)))
        box.addView(email)

        if (coach) {
            box.addView(label(getString(R.string.login_phone)))
            box.addView(phone)
        }

        box.addView(label(getString(R.string.login_password)))
        box.addView(password)

        // "Esqueci a senha" só aparece no modo de entrar.
        if (!coach) {
            box.addView(link(getString(R.string.login_forgot)) {
                email.error = null
                val account = email.text.toString().trim()
                if (account.isEmpty()) {
                    errorText.text = getString(R.string.login_forgot_empty)
                    errorText.background = errorBox
                    errorText.visibility = View.VISIBLE
                    // An empty error flags the field while the message itself stays in errorText.
                    email.error = ""
                    email.requestFocus()
                    return@link
                }
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.login_forgot_title))
                    .setMessage(getString(R.string.login_forgot_email, account))
                    .setPositiveButton(getString(R.string.login_forgot_send)) { _, _ ->
                        thread {
                            val ok = Account.forgotPassword(account)
                            runOnUiThread {
                                toast(getString(if (ok) R.string.login_forgot_sent else R.string.login_forgot_failed))
                            }
                        }
                    }
                    .setNegativeButton(getString(R.string.cancel), null)
                    .show()
            }.apply {
                gravity = Gravity.END
                layoutParams = lp()
            })
        }

        box.addView(errorText)

        // The real handler is attached below so that it can refer to submit itself.
        val submit = button(getString(if (coach) R.string.login_create else R.string.login), Tone.SOLID, R.drawable.i_arrow_right) {}
        submit.setOnClickListener {
            val address = email.text.toString().trim()
            val secret = password.text.toString()
            val fullName = name.text.toString().trim()
            val phoneNumber = phone.text.toString().trim()

            fun problem(message: String, vararg culprits: EditText) {
                errorText.text = message
                errorText.background = errorBox
                errorText.visibility = View.VISIBLE
                // Only the fields behind this problem are marked.
                email.error = if (email in culprits) "" else null
                password.error = if (password in culprits) "" else null
                name.error = if (name in culprits) "" else null
                phone.error = if (phone in culprits) "" else null
                culprits.firstOrNull()?.requestFocus()
            }

            when {
                // Checks run in order and only the first failure is shown. A name needs at least 2
                // characters, a password at least 4, and a phone at least 10 digits. "+55 (11)
                // 91234-5678" has 13 digits and passes. The bare prefill "+55 " has 2 and fails.
                coach && fullName.length < 2 -> problem(getString(R.string.login_error_name), name)
                !address.contains("@") -> problem(getString(R.string.login_error_email), email)
                secret.length < 4 -> problem(getString(R.string.login_error_password), password)
                coach && phoneNumber.replace(Regex("\\D"), "").length < 10 ->
                    problem(getString(R.string.login_error_phone), phone)
                else -> {
                    // Disabled while the request runs so it cannot be sent twice. The button is
                    // re-enabled and relabelled whatever the result.
                    submit.isEnabled = false
                    submit.text = getString(R.string.loading)
                    thread {
                        // In login mode, name and phone are sent empty.
                        val result = Account.login(address, secret, if (coach) fullName else "", if (coach) phoneNumber else "")
                        runOnUiThread {
                            submit.isEnabled = true
                            submit.text = getString(if (coach) R.string.login_create else R.string.login)
                            if (result.error != null) {
                                // A server error does not say which field is wrong, so email and
                                // password are both marked.
                                problem(result.error, email, password)
                            } else {
                                flow = Flow.NONE
                                afterLogin()
                            }
                        }
                    }
                }
            }
        }
        // Returning false lets the default editor action run after the submit.
        password.setOnEditorActionListener { _, _, _ -> submit.performClick(); false }
        box.addView(submit)

        box.addView(text(getString(R.string.login_terms), 12f, 0xFF6C7D73.toInt()).apply { gravity = Gravity.CENTER })
        box.addView(row(14).apply {
            gravity = Gravity.CENTER
            // Falls back to the built-in URL when presets or the URL in them are null.
            addView(link(getString(R.string.set_terms)) { openUrl(Account.presets()?.termsUrl ?: H4D.TERMS_URL) }.apply { textSize = 12.5f })
            addView(link(getString(R.string.set_privacy)) { openUrl(Account.presets()?.privacyUrl ?: H4D.PRIVACY_URL) }.apply { textSize = 12.5f })
        })

        box.addView(row(10).apply {
            addView(View(context).apply { setBackgroundColor(0x24FFFFFF) }, lp(0, dp(1), 1f))
            addView(text(getString(R.string.login_or), 12f, 0xFF6C7D73.toInt()))
            addView(View(context).apply { setBackgroundColor(0x24FFFFFF) }, lp(0, dp(1), 1f))
        })

        box.addView(button(getString(R.string.login_google), Tone.GHOST, R.drawable.ic_google) {
            email.error = null
            password.error = null
            errorText.visibility = View.GONE
            // Only a non-null error is shown. A null result leaves the cleared error box hidden.
            googleLogin { error ->
                if (error != null) {
                    errorText.text = error
                    errorText.background = errorBox
                    errorText.visibility = View.VISIBLE
                    email.error = ""
                }
            }
        })

        form.addView(box)
        return page(form, 520)
    }
}
