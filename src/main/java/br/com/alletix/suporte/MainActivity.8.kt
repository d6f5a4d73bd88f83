package br.com.alletix.suporte

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import java.util.Locale
import kotlin.concurrent.thread

class MainActivity : Activity(), EngineListener, DeviceListener {

    // ── Estado da UI ──
    enum class Flow { NONE, LANG, GATE, PERMS, LOGIN, SHARE, END }
    enum class Tab { ACCESS, DEVICES, MARK, SETTINGS, TEAM }

    private var tab = Tab.ACCESS
    private var flow = Flow.NONE
    private var wide = false
    private var loginMode = "login"
    private var consentId: String? = null

    // Referências vivas (atualizadas por syncDevice)
    private var myId: TextView? = null
    private var myPassword: TextView? = null
    private var myStatus: TextView? = null
    private var myAvailable: Switch? = null
    private var mySession: LinearLayout? = null
    private var myDetails: View? = null
    private var supportBox: LinearLayout? = null
    private var consentDialog: Dialog? = null
    private var pendingProjection: Triple<String, String, Boolean>? = null
    private var wantControl = false
    private var consentOperator: String? = null
    private var consentControl = false    // o cliente concordou com sessão total?
    private var helpDialog: Dialog? = null

    private fun showAccount() {
        // Does nothing when no user is signed in.
        val u = Account.user ?: return
        sheet(this, u.name, message = u.email, actions = listOf(
            Triple(getString(R.string.team_title), Tone.PRIMARY) { tab = Tab.TEAM; render(); true },
            Triple(getString(R.string.account_panel), Tone.GHOST) { openUrl("$SITE/painel"); true },
            Triple(getString(R.string.logout), Tone.DANGER) { logout(); true },
        ))
    }

    private fun showConsent(id: String, operator: String) {
        val wrap = column(this, 8)
        // Controle remoto pré-ligado por padrão (pref ctl_default), se a acessibilidade estiver ativa.
        val wantsControl = Array(1) { Engine.accessibilityEnabled && pref("ctl_default", true) }
        val (_, toggle) = toggleRow(
            this,
            getString(R.string.consent_control),
            if (Engine.accessibilityEnabled) null else getString(R.string.consent_control_hint),
            wantsControl[0],
        ) { wantsControl[0] = it }
        // Without accessibility the switch stays off and dimmed, so Allow can only start a
        // view-only session.
        if (!Engine.accessibilityEnabled) { toggle.isEnabled = false; toggle.alpha = 0.55f }
        wrap.addView(toggle)
        val actions = mutableListOf(
            Triple(getString(R.string.consent_allow), Tone.SOLID) {
                startDeviceProjection(id, operator, wantsControl[0]); true },
            Triple(getString(R.string.consent_deny), Tone.DANGER) {
                DeviceEngine.respond(id, false, false); true },
        )
        // The enable shortcut is offered only while accessibility is off.
        if (!Engine.accessibilityEnabled) {
            actions.add(Triple(getString(R.string.consent_enable), Tone.GHOST)
            { showControlHelp(); false })
        }
        consentDialog = sheet(this, getString(R.string.consent_title, operator),
            wrap, getString(R.string.consent_body), false, actions,
            onDismiss = { consentDialog = null })
    }

    // Ativação do controle remoto — consentimento de acessibilidade é OBRIGATÓRIO e
    // exige interação real do usuário (uma vez por instalação, registrado em prefs).
    private fun showControlHelp(after: (() -> Unit)? = null) {
        // Only one help sheet at a time; a second call while one is open does nothing.
        if (helpDialog != null) return
        val consented = settings.getBoolean("a11y_consent", false)
        if (!consented) {
            // After the disclosure closes, an accepted consent re-enters this method to show the
            // settings guide; a declined one runs the callback directly.
            helpDialog = sheet(this, getString(R.string.a11y_disclosure_title),
                message = getString(R.string.a11y_disclosure), actions = listOf(
                    Triple(getString(R.string.a11y_disclosure_ok), Tone.SOLID)
                    { settings.edit().putBoolean("a11y_consent", true).apply(); true },
                ), onDismiss = {
                    helpDialog = null
                    if (settings.getBoolean("a11y_consent", false)) showControlHelp(after) else after?.invoke()
                }, onCancel = { wantControl = false })
            // The settings guide is never shown until the disclosure has been accepted once.
            return
        }
        helpDialog = sheet(this, getString(R.string.help_title),
            message = getString(R.string.help_steps), actions = listOf(
                Triple(getString(R.string.help_open_a11y), Tone.PRIMARY) {
                    try { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) } catch (_: Exception) {}; false },
                Triple(getString(R.string.help_open_app), Tone.PRIMARY) {
                    try { startActivity(Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:$packageName"))) } catch (_: Exception) {}; false },
            ), onDismiss = {
                helpDialog = null
                after?.invoke()
            }, onCancel = { wantControl = false })
    }

    // ── Crash guard silencioso ──
    private fun showLastCrash() {
        val sp = getSharedPreferences("diag", Context.MODE_PRIVATE)
        // Returns early when there is no pending crash, so nothing is shown twice.
        val report = sp.getString("crash", null) ?: return
        val env = sp.getString("env", "") ?: ""
        val merged = "$env\n\n$report"
        // Copia para a gaveta persistente "último crash" e consome o pendente (não repete).
        sp.edit().remove("crash").putString("last_crash", merged).apply()
        val text = text(this, merged, 11f, 0xFFA0B0A6.toInt(), H4D.MONO)
        text.setTextIsSelectable(true)
        sheet(this, getString(R.string.crash_title), text,
            actions = listOf(Triple(getString(R.string.crash_copy), Tone.PRIMARY) { copy(merged); true }))
    }

    private fun showLogin(mode: String = "login") { loginMode = mode; flow = Flow.LOGIN; render() }

    // Sem permissão de microfone (com "dev_mic" ligado), pede primeiro e guarda o pedido pendente.
    private fun startDeviceProjection(id: String, operator: String, withControl: Boolean) {
        if (pref("dev_mic", true)) {
            if (!DeviceAudio.micAllowed(application)) {
                // Kept so the projection can resume once the request code 16 permission result
                // arrives.
                pendingProjection = Triple(id, operator, withControl)
                requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 16)
                return
            }
        }
        consentId = id
        consentOperator = operator
        consentControl = withControl
        // Android 14+: captura restrita à tela padrão.
        val mpm = getSystemService(MediaProjectionManager::class.java)!!
        val intent = if (Build.VERSION.SDK_INT >= 34)
            mpm.createScreenCaptureIntent(
                android.media.projection.MediaProjectionConfig.createConfigForDefaultDisplay())
        else mpm.createScreenCaptureIntent()
        // The consent fields are set before launching so the result for request code 13 can still
        // read who asked and whether control was granted.
        startActivityForResult(intent, 13)
    }

    // Onboarding: permissões BÁSICAS pendentes de uma vez; sem pendências, segue para o controle.
    private fun startOnboarding() {
        // Entries whose runtime is null have no runtime permission to request and are dropped; the
        // rest go out together under request code 17.
        val pending = basicPermissions().filter { !it.granted }.mapNotNull { it.runtime }
        if (pending.isNotEmpty()) { requestPermissions(pending.toTypedArray(), 17); return }
        onboardControl()
    }

    private fun steps(active: Int): View = row(this, 6).apply {
        val labels = listOf(R.string.step_terms, R.string.step_share, R.string.step_live)
        labels.forEachIndexed { i, r ->
            val on = i + 1 <= active
            addView(text(this@MainActivity, "${i + 1}  ${getString(r)}", 12f,
                if (on) 0xFF4ADE80.toInt() else 0xFF6C7D73.toInt(), H4D.BOLD).apply {
                gravity = Gravity.CENTER
                // A 999 radius rounds each label into a pill regardless of its height.
                background = round(
                    this@MainActivity,
                    if (on) 0x1F22C55E else 0x00000000,
                    999,
                    if (on) 0x5522C55E else 0x12FFFFFF,
                )
                setPadding(dp(8), dp(6), dp(8), dp(6))
            }, lp(0, weight = 1f))
        }
    }

    /**
     * The card is remembered in supportBox so its content can be refilled later.
     */
    private fun supportCard(): View = card(this, 20, 12).also { supportBox = it }.also { fillSupport(it) }

    private fun syncDevice() {
        val on = DeviceEngine.enabled
        myAvailable?.isChecked = on
        myDetails?.alpha = if (on) 1f else 0.45f
        val code = DeviceEngine.code
        // Dashes from formatCode become spaces, e.g. "123-456" shows as "123 456"; without a code
        // or while disabled, placeholders show.
        myId?.text = if (on && code != null) {
            DeviceService.formatCode(code).replace("-", " ")
        } else "— — —"
        myPassword?.text = DeviceEngine.accessPassword
        myStatus?.let {
            // Order matters: off wins over everything, and authFailed is checked before online, so
            // a refused device never shows as online.
            val (label, color) = when {
                !on -> getString(R.string.mine_off) to 0xFF6C7D73.toInt()
                DeviceEngine.authFailed -> getString(R.string.mine_refused) to 0xFFF43F5E.toInt()
                DeviceEngine.online && code != null -> getString(R.string.mine_online) to 0xFF4ADE80.toInt()
                else -> getString(R.string.mine_connecting) to 0xFFFBBF24.toInt()
            }
            it.text = "●  ${label.uppercase(Locale.ROOT)}"
            it.setTextColor(color)
        }
        mySession?.let { s ->
            s.removeAllViews()
            val on2 = DeviceStream.isActive
            s.visibility = if (on2) View.VISIBLE else View.GONE
            if (on2) {
                s.background = round(
                    this,
                    0x1F22C55E,
                    14,
                    0x5522C55E,
                )
                s.setPadding(dp(14), dp(if (wide) 6 else 10), dp(14), dp(if (wide) 6 else 10))
                val end = button(this, getString(R.string.device_session_end), Tone.DANGER,
                    R.drawable.i_power, true) { DeviceStream.stop(true) }
                // Wide: indicador + texto + botão em UMA linha. Estreito: o botão vai abaixo.
                s.addView(row(this, 10).apply {
                    addView(dot(this@MainActivity, 0xFF4ADE80.toInt(), 10))
                    addView(text(this@MainActivity, getString(R.string.device_session,
                        DeviceEngine.sessionOperator.ifEmpty { getString(R.string.technician) }),
                        14f, 0xFFE6EEE9.toInt(), H4D.MEDIUM).apply { maxLines = 2 }, lp(0, weight = 1f))
                    if (wide) addView(end, lp(-2))
                })
                val ctl = toggleRow(this, getString(if (wide) R.string.perm_control else R.string.device_control_check), null,
                    DeviceStream.controlAllowed) { on ->
                    // Ligar controle remoto sem a acessibilidade ativa: abre o guia no ato.
                    if (on && !Engine.accessibilityEnabled) { syncDevice(); showControlHelp() }
                    else DeviceStream.setControl(on)
                }.second
                if (wide) ctl.setPadding(dp(8), dp(2), dp(8), dp(2))
                s.addView(ctl)
                if (!PointerOverlay.available(this)) s.addView(
                    button(this, getString(R.string.device_overlay_btn), Tone.GHOST, full = true) {
                        try { startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                            .setData(Uri.parse("package:$packageName"))) } catch (_: Exception) {} })
                if (!wide) s.addView(end) // estreito: botão na base
            }
        }
    }

    /**
     * DEVICES appears only when logged in and MARK only when markEnabled; TEAM is never listed
     * here and is reached from the account sheet instead.
     */
    private fun tabs(): List<Triple<Tab, Int, Int>> = listOfNotNull(
        Triple(Tab.ACCESS, R.drawable.i_screen_share, R.string.tab_access),
        if (Account.loggedIn) Triple(Tab.DEVICES, R.drawable.i_monitor, R.string.tab_devices) else null,
        if (markEnabled) Triple(Tab.MARK, R.drawable.i_sparkle, R.string.tab_mark) else null,
        Triple(Tab.SETTINGS, R.drawable.i_sliders, R.string.tab_settings),
    )

    // ── Chat da equipe ──
    private fun teamChat(teamId: Int, wrap: LinearLayout) {
        val list = column(this, 8); wrap.addView(list)
        fun paint() {
            list.removeAllViews()
            val msgs = Team.messages[teamId] ?: emptyList()
            if (msgs.isEmpty()) list.addView(muted(this, getString(R.string.team_chat_empty)))
            // Only the latest 60 messages are drawn; older ones stay in Team.messages.
            msgs.takeLast(60).forEach { m ->
                val body = if (m.kind == "audio") "🎤 ${m.transcript ?: getString(R.string.team_audio)}" else m.text
                val warn = m.kind == "aviso"
                // Own messages omit the sender name; others get the name on its own line above the
                // body.
                list.addView(text(this, (if (m.mine) "" else m.name + "\n") + body, 14f,
                    if (warn) 0xFFFBBF24.toInt() else 0xFFE6EEE9.toInt()).apply {
                    background = round(
                        this@MainActivity,
                        if (m.mine) 0x2622C55E else 0x99060A08.toInt(),
                        14,
                        if (warn) 0x88FBBF24.toInt() else if (m.mine) 0x6622C55E else 0x24FFFFFF,
                    )
                    // Bubble width is capped relative to the screen, e.g. 1080 px wide gives 842
                    // px in narrow layout and 540 px in wide.
                    setPadding(dp(12), dp(9), dp(12), dp(9)); setTextIsSelectable(true); maxWidth = (resources.displayMetrics.widthPixels * (if (wide) 0.5f else 0.78f)).toInt()
                    layoutParams = lp(-2).apply {
                        gravity = if (m.mine) Gravity.END else Gravity.START }
                })
            }
        }
        paint()
        val field = field(this, getString(R.string.chat_hint),
            android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
            imeAction = EditorInfo.IME_ACTION_SEND)
        // Envia em segundo plano e repinta a conversa na thread de UI.
        val send = {
            val msg = field.text.toString().trim()
            if (msg.isNotEmpty()) {
                // The field is cleared before the background send, so a repeated tap finds empty
                // text and sends nothing twice.
                field.setText("")
                thread {
                    val err = Team.send(teamId, msg)
                    // Pull runs even when send returned an error, so the repaint still reflects
                    // the latest server list.
                    Team.pull(teamId)
                    // paint touches views, so it must run back on the UI thread.
                    runOnUiThread {
                        if (err != null) toast(err)
                        paint()
                    }
                }
            }
        }
        field.setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_SEND) { send(); true } else false
        }
        wrap.addView(row(this, 10).apply {
            addView(field, lp(0, weight = 1f))
            addView(iconButton(this@MainActivity, R.drawable.ic_send, getString(R.string.send), 50, 0xFF4ADE80.toInt()) { send() })
        })
        // Polling suave enquanto este card está na árvore.
        list.post(object : Runnable {
            override fun run() {
                // Polling ends once the list is detached or the flow leaves SHARE; otherwise this
                // runnable would repost itself every 4 seconds indefinitely.
                if (list.parent == null || flow != Flow.SHARE) return
                paint(); list.postDelayed(this, 4000)
            }
        })
    }

}
