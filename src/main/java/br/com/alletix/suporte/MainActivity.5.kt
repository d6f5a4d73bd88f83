package br.com.alletix.suporte

import android.app.Activity
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.concurrent.thread
import org.json.JSONObject

class MainActivity : Activity(), EngineListener, DeviceListener {

    private var wide = false
    private var tab = Tab.ACCESS
    private var flow = Flow.NONE

    private var lastStatus: Pair<String, Boolean>? = null
    private var assistRoom: JSONObject? = null
    private val chatLog = mutableListOf<Triple<String, Boolean, Boolean>>()

    private var devices: List<SavedDevice>? = null
    private var markBusy = false

    enum class Tab { ACCESS, DEVICES, MARK, SETTINGS, TEAM }

    enum class Flow { NONE, LANG, GATE, PERMS, LOGIN, SHARE, END }

    private fun forgotPasswordClick(
        emailInput: EditText,
        activity: MainActivity,
        error: TextView,
        passwordInput: EditText,
        errorFieldBg: StateListDrawable,
        form: LinearLayout,
    ) {
        val mail = emailInput.text.toString().trim()
        if (!mail.contains("@")) {
            showLoginMessage(error, activity, emailInput, passwordInput, errorFieldBg, activity.getString(R.string.login_forgot_email))
            return
        }
        thread {
            try {
                val body = JSONObject().put("email", mail).put("lang", form.resources.configuration.locales[0].language)
                Account.http.a(Account.request("/api/auth/forgot", body)).e().close()
                activity.runOnUiThread {
                    showLoginMessage(
                        error,
                        activity,
                        emailInput,
                        passwordInput,
                        errorFieldBg,
                        activity.getString(R.string.login_forgot_sent),
                        true,
                    )
                }
            } catch (e: Exception) {
                activity.runOnUiThread {
                    showLoginMessage(
                        error,
                        activity,
                        emailInput,
                        passwordInput,
                        errorFieldBg,
                        activity.getString(R.string.err_net),
                    )
                }
            }
        }
    }

    private fun checkLoginView(view: View) {
    }

    private fun onSendClick(
        email: EditText,
        password: EditText,
        send: TextView,
        registerMode: Boolean,
        name: EditText,
        activity: MainActivity,
        error: TextView,
        errorFieldBg: StateListDrawable,
        extraInput: EditText,
        view: View,
    ) {
        sendLogin(email, password, send, registerMode, name, activity, error, errorFieldBg, extraInput)
    }

    private fun onPasswordEditorAction(
        email: EditText,
        password: EditText,
        send: TextView,
        registerMode: Boolean,
        name: EditText,
        activity: MainActivity,
        error: TextView,
        errorFieldBg: StateListDrawable,
        extraInput: EditText,
        view: TextView,
        actionId: Int,
        event: KeyEvent?,
    ): Boolean {
        // 6 is the IME "done" action
        if (actionId != 6) {
            return false
        }
        sendLogin(email, password, send, registerMode, name, activity, error, errorFieldBg, extraInput)
        return true
    }

    private fun openTerms(activity: MainActivity) {
        activity.openUrl("$SITE/termos")
    }

    private fun openPrivacy(activity: MainActivity) {
        activity.openUrl("$SITE/privacidade")
    }

    private fun onGoogleClick(
        activity: MainActivity,
        error: TextView,
        emailInput: EditText,
        passwordInput: EditText,
        errorFieldBg: StateListDrawable,
        button: View,
    ) {
        button.isEnabled = false
        activity.googleLogin { err ->
            onGoogleResult(
                button,
                error,
                activity,
                emailInput,
                passwordInput,
                errorFieldBg,
                err,
            )
        }
    }

    private fun onGoogleResult(
        button: View,
        error: TextView,
        activity: MainActivity,
        email: EditText,
        password: EditText,
        errorFieldBg: StateListDrawable,
        err: String?,
    ) {
        button.isEnabled = true
        if (err != null) {
            showLoginMessage(error, activity, email, password, errorFieldBg, err)
        }
    }

    // On failure the fields get a copy of the given background, otherwise the regular focusable style.
    private fun markFields(
        emailInput: EditText,
        passwordInput: EditText,
        errorFieldBg: StateListDrawable,
        activity: MainActivity,
        bad: Boolean,
    ) {
        for (field in listOf(emailInput, passwordInput)) {
            field.background =
                if (bad) {
                    errorFieldBg.constantState!!.newDrawable().mutate()
                } else {
                    activity.states(
                        activity.round(1711276032, 12, 620756991),
                        activity.round(1711276032, 12, -14498466, 2),
                    )
                }
            field.setPadding(activity.dp(16), activity.dp(14), activity.dp(16), activity.dp(14))
        }
    }

    private fun sendLogin(
        emailInput: EditText,
        passwordInput: EditText,
        loginButton: TextView,
        registerMode: Boolean,
        nameInput: EditText,
        activity: MainActivity,
        error: TextView,
        errorFieldBg: StateListDrawable,
        extraInput: EditText,
    ) {
        val email =
            emailInput.text
                .toString()
                .trim()
        val password = passwordInput.text.toString()
        if (!loginButton.isEnabled) {
            return
        }
        if (email.isEmpty() || password.isEmpty()) {
            showLoginMessage(error, activity, emailInput, passwordInput, errorFieldBg, activity.getString(R.string.login_fill))
            return
        }
        if (registerMode) {
            if (nameInput.text.isBlank()) {
                showLoginMessage(error, activity, emailInput, passwordInput, errorFieldBg, activity.getString(R.string.login_fill))
                return
            }
        }
        loginButton.isEnabled = false
        thread {
            val err =
                if (registerMode) {
                    Account.register(
                        nameInput.text
                            .toString()
                            .trim(),
                        email,
                        extraInput.text
                            .toString()
                            .trim(),
                        password,
                    )
                } else {
                    Account.login(email, password)
                }
            activity.runOnUiThread {
                loginButton.isEnabled = true
                when (err) {
                    null -> {
                        activity.flow = Flow.NONE
                        activity.afterLogin()
                    }
                    "pending" -> showLoginMessage(error, activity, emailInput, passwordInput, errorFieldBg, activity.getString(R.string.login_pending), true)
                    else -> showLoginMessage(error, activity, emailInput, passwordInput, errorFieldBg, err)
                }
            }
        }
    }

    private fun showLoginMessage(
        text: TextView,
        activity: MainActivity,
        emailInput: EditText,
        passwordInput: EditText,
        errorFieldBg: StateListDrawable,
        message: String,
        success: Boolean = false,
    ) {
        val icon: Drawable
        text.text = message
        text.setTextColor(if (success) -11870592 else -154449)
        text.background =
            activity.round(
                if (success) 438486366 else 653541214,
                12,
                if (success) 1713554782 else -1712046242,
            )
        icon = activity.getDrawable(if (success) R.drawable.i_check else R.drawable.i_info)!!.mutate()
        icon.setBounds(0, 0, activity.dp(18), activity.dp(18))
        icon.setTint(if (success) -11870592 else -770210)
        text.setCompoundDrawablesRelative(icon, null, null, null)
        text.visibility = View.VISIBLE
        text.enter()
        markFields(emailInput, passwordInput, errorFieldBg, activity, !success)
    }

    private fun logout() {
        Team.clear()
        if (assistRoom?.optString("code") != null) {
            endAssist()
        }
        devices = null
        thread { logoutWork(this) }
    }

    private fun logoutWork(activity: MainActivity) {
        Account.logout()
        activity.runOnUiThread { renderAfterLogout(activity) }
    }

    private fun renderAfterLogout(activity: MainActivity) {
        activity.render()
    }

    private fun lookup(
        value: String,
        button: TextView? = null,
    ) {
        val code =
            value
                .trim()
        if (code.length < 6) {
            toast(R.string.code_short)
            return
        }
        button?.isEnabled = false
        button?.text = getString(R.string.verifying)
        thread { lookupWork(code, this, button) }
    }

    private fun lookupWork(
        code: String,
        activity: MainActivity,
        button: TextView?,
    ) {
        val err = Engine.lookup(code)
        activity.runOnUiThread { showLookupResult(button, activity, err) }
    }

    private fun showLookupResult(button: TextView?, activity: MainActivity, err: String?) {
        button?.isEnabled = true
        button?.text = activity.getString(R.string.btn_continue)
        if (err != null) {
            activity.sheet(activity.getString(R.string.code_title), message = err, actions = emptyList())
            return
        }
        Engine.listener = activity
        Engine.accept(activity.termsPrefs.getString("name", "") ?: "")
        activity.chatLog.clear()
        activity.lastStatus = Pair(activity.getString(R.string.status_ready), false)
        activity.flow = Flow.SHARE
        activity.render()
    }

    private fun markAsked(vararg permissions: String) {
        settings.edit().putStringSet("perm_asked", askedPermissions + permissions).apply()
    }

    private fun navItem(
        spec: Triple<Tab, Int, Int>,
        dense: Boolean,
    ): View {
        val tab: Tab = spec.first
        val iconRes = spec.second
        val label = spec.third
        val selected: Boolean = tab == this.tab
        val labelColor = if (selected) -11870592 else -9667213
        val item: LinearLayout = column(4)
        item.gravity = Gravity.CENTER
        item.isFocusable = true
        item.isClickable = true
        item.contentDescription = getString(label)
        item.background = states(round(0, 14), round(352321535, 14, -14498466, 2))
        item.setPadding(dp(6), dp(8), dp(6), dp(8))
        val iconView = icon(iconRes, 22, labelColor)
        (iconView.layoutParams as LinearLayout.LayoutParams).gravity = Gravity.CENTER_HORIZONTAL
        item.addView(iconView)
        val labelView = text(getString(label), if (dense) 11f else 11.5f, labelColor, H4D.BOLD)
        labelView.gravity = Gravity.CENTER
        labelView.maxLines = 1
        item.addView(labelView)
        item.pressable()
        item.setOnClickListener { selectTab(this, tab, it) }
        if (dense) {
            item.minimumHeight = dp(if (compact) 52 else 64)
        }
        if (dense && compact) {
            item.setPadding(dp(4), dp(4), dp(4), dp(4))
        }
        return item
    }

    private fun selectTab(
        activity: MainActivity,
        tab: Tab,
        view: View,
    ) {
        if (activity.tab != tab) {
            activity.tab = tab
            activity.render()
        }
    }

    private fun onMarkSendClick(input: EditText, activity: MainActivity, messages: LinearLayout, scroll: ScrollView, view: View) {
        askMark(input, activity, messages, scroll)
    }

    private fun onMarkEditorAction(
        input: EditText,
        activity: MainActivity,
        messages: LinearLayout,
        scroll: ScrollView,
        view: TextView,
        actionId: Int,
        keyEvent: KeyEvent?,
    ): Boolean {
        // 4 is the IME "send" action
        if (actionId != 4) {
            return false
        } else {
            askMark(input, activity, messages, scroll)
            return true
        }
    }

    private fun scrollToBottom(s: ScrollView) {
        s.fullScroll(130)
    }

    private fun scrollToBottomAgain(s: ScrollView) {
        s.fullScroll(130)
    }

    private fun scrollReplyToBottom(s: ScrollView) {
        s.fullScroll(130)
    }

    private fun markPage(): View {
        val messages: LinearLayout = column(10)
        val content: LinearLayout = column(16)
        val header = row(14)
        header.addView(icon(R.drawable.i_mark, 52, null))
        val titles: LinearLayout = column(2)
        titles.addView(heading(getString(R.string.mark_title), 22f))
        titles.addView(muted(getString(R.string.mark_desc), 13f))
        header.addView(titles, lp(0, weight = 1f))
        content.addView(header)
        content.addView(messages)
        val scroll: ScrollView = page(content)

        if (Mark.history.isEmpty()) {
            messages.addView(markBubble(getString(R.string.mark_hello), false))
        }
        for (message: Mark.Message in Mark.history) {
            messages.addView(markBubble(message.text, message.mine))
        }
        val input: EditText = field(getString(R.string.mark_hint), 16385, maxLines = 4)
        val send: View =
            iconButton(
                R.drawable.ic_send,
                getString(R.string.send),
                50,
                -11870592,
            ) { }
        send.setOnClickListener { onMarkSendClick(input, this, messages, scroll, it) }
        input.setOnEditorActionListener { view, actionId, keyEvent -> onMarkEditorAction(input, this, messages, scroll, view, actionId, keyEvent) }
        scroll.post { scrollToBottom(scroll) }
        val screen: LinearLayout = column()
        screen.addView(scroll, lp(height = 0, weight = 1f))
        val bar = FrameLayout(screen.context)
        val inputRow = row(10)
        inputRow.addView(input, lp(0, weight = 1f))
        inputRow.addView(send)
        bar.addView(
            inputRow,
            FrameLayout.LayoutParams(minOf(bar.resources.displayMetrics.widthPixels - dp(40), dp(760)), -2, 1),
        )
        bar.setPadding(0, dp(8), 0, dp(12))
        screen.addView(bar)
        return screen
    }

    private fun askMark(input: EditText, activity: MainActivity, messages: LinearLayout, scroll: ScrollView) {
        val text = input.text.toString().trim()
        if (text.isEmpty() || activity.markBusy) {
            return
        }
        input.setText("")
        Mark.history.add(Mark.Message(text, true))
        messages.addView(activity.markBubble(text, true))
        val typing: TextView = activity.muted(activity.getString(R.string.mark_typing), 12.5f)
        messages.addView(typing)
        activity.markBusy = true
        scroll.post { scrollToBottomAgain(scroll) }
        thread { askAssistantWork(text, activity, messages, typing, scroll) }
    }

    private fun askAssistantWork(
        question: String,
        activity: MainActivity,
        messages: LinearLayout,
        typing: TextView,
        scroll: ScrollView,
    ) {
        val language = activity.resources.configuration.locales[0].language
        val reply = Mark.ask(question, language)
        activity.runOnUiThread { showAssistantReply(activity, messages, typing, reply, scroll) }
    }

    private fun showAssistantReply(
        activity: MainActivity,
        messages: LinearLayout,
        typing: TextView,
        result: Result<String>,
        scroll: ScrollView,
    ) {
        activity.markBusy = false
        messages.removeView(typing)
        val reply = result.getOrElse { it.message ?: activity.getString(R.string.mark_error) }
        val history = Mark.history
        if (result.isSuccess) {
            history.add(Mark.Message(reply, false))
        } else {
            // A failed question is dropped from the history.
            if (history.isNotEmpty()) {
                history.removeAt(history.size - 1)
            }
        }
        val bubble = activity.markBubble(reply, false)
        if (result.isFailure) {
            bubble.setTextColor(-770210)
        }
        messages.addView(bubble)
        scroll.post { scrollReplyToBottom(scroll) }
    }

    private fun markBubble(message: String, mine: Boolean): TextView {
        val bubble: TextView = text(message, 14.5f, -1642775)
        bubble.background = round(if (mine) 639812958 else -15920112, 16, if (mine) 1713554782 else 318767103)
        bubble.setPadding(dp(14), dp(10), dp(14), dp(10))
        bubble.setTextIsSelectable(true)
        bubble.maxWidth =
            ((bubble.resources.displayMetrics.widthPixels * if (wide) 0.55f else 0.8f).toInt())
        bubble.layoutParams = lp(-2).apply { gravity = if (mine) Gravity.END else Gravity.START }
        return bubble
    }
}
