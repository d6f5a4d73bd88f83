package br.com.alletix.suporte

import android.Manifest
import android.app.Activity
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView

/**
 * Hosts the tabbed shell and receives callbacks from both the sharing engine and the device side.
 * The pages are rebuilt from stored fields and preferences rather than kept alive.
 */
class MainActivity : Activity(), EngineListener, DeviceListener {

    private var tab = Tab.ACCESS
    enum class Tab { ACCESS, DEVICES, MARK, SETTINGS, TEAM }

    private lateinit var shareArt: ArtView
    private lateinit var shareDot: View
    private lateinit var shareStatus: TextView
    private lateinit var sharePeople: TextView
    private lateinit var shareControl: Switch
    private var shownSharing = false
    /** Microfone contribui? Começa ligado. */
    private var micOn = true

    private var wide = false

    /**
     * Each entry is (body, mine, who), with who = (Boolean, String). sharePage replays them so the
     * chat survives a page rebuild.
     */
    private val chatLog = mutableListOf<Triple<String, Boolean, Pair<Boolean, String>>>()
    private lateinit var chatList: LinearLayout
    private lateinit var chatScroll: ScrollView
    /**
     * Set when the mic toggle had to ask for RECORD_AUDIO (request 18). The permission result can
     * then finish the toggle.
     */
    private var pendingMicToggle = false
    private lateinit var micSwitchView: Switch


    /**
     * Read by sharePage as (CharSequence status text, Boolean live flag). It must be assigned
     * before sharePage runs, or the lateinit access throws.
     */
    private lateinit var lastStatus: Pair<*, *>

    /** Liga ou desliga o microfone e grava a escolha nas preferências. */
    private fun setMic(on: Boolean) {
        // Both keys are written because the settings mic row is shown on only when dev_mic and
        // mic_default are both true.
        setPref("mic_default", on)
        setPref("dev_mic", on)
        micOn = on
        // The saved choice can be on while the mic stays off if DeviceAudio.micAllowed refuses it.
        DeviceAudio.setMic(on && DeviceAudio.micAllowed(application))
    }

    private fun setPref(key: String, value: Boolean) = getSettings().edit().putBoolean(key, value).apply()

    /**
     * Builds the Settings tab. Every control writes its preference at once, so a rebuild shows the
     * saved state.
     */
    private fun settingsPage(): View {
        val col = column(22)

        val user = Account.user
        col.addView(section(R.string.set_account,
            if (user != null && Account.loggedIn) column(10).also {
                it.setPadding(dp(8), dp(8), dp(8), dp(8))
                it.addView(text(user.name, 16f, 0xFFE6EEE9.toInt(), H4D.BOLD))
                it.addView(muted(user.email))
                it.addView(button(getString(R.string.logout), Tone.GHOST, R.drawable.i_power, true) { logout() })
                it.addView(button(getString(R.string.delete_title), Tone.DANGER, full = true) { askDeleteAccount() })
            } else column(10).also {
                // sem sessão: convite para entrar
                it.setPadding(dp(8), dp(8), dp(8), dp(8))
                it.addView(muted(getString(R.string.set_account_desc)))
                it.addView(button(getString(R.string.login), Tone.PRIMARY, R.drawable.i_user, true) { showLogin() })
            }
        ))

        // Equipamento: o nome que o suporte vê e a disponibilidade do aparelho.
        val nameField = field(getString(R.string.device_name_hint)).also {
            it.setText(getTermsPrefs().getString("name", ""))
            // corta espaços e limita o nome a 40 caracteres a cada tecla
            it.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                // Only the stored value is trimmed and capped; the field text stays as typed. For
                // example, "  Sala 3  " is stored as "Sala 3". A null Editable stores "".
                override fun afterTextChanged(s: Editable?) =
                    getTermsPrefs().edit().putString(
                        "name", s?.toString()?.trim()?.take(40) ?: ""
                    ).apply()
            })
        }

        // Disponibilidade do aparelho para chamados.
        val disponivelRow = toggleRow(
            getString(R.string.mine_available),
            getString(R.string.mine_available_desc),
            DeviceEngine.enabled
        ) { setAvailable(it) }.first

        // Acesso não assistido: tocar na linha alterna o switch; o botão de
        // trocar senha só aparece quando ele está ligado.
        val unattendRow = toggleRow(
            getString(R.string.unattended_check),
            getString(R.string.unattended_hint),
            DeviceEngine.unattendedEnabled
        ) { }
        // The row's own callback is empty. Row taps go through toggleUnattended with this switch
        // instead.
        val unattendSwitch = unattendRow.second
        unattendRow.first.setOnClickListener { toggleUnattended(unattendSwitch) }

        val changePwdBtn = actionRow(
            R.drawable.i_key,
            getString(R.string.unattended_change),
            null
        ) { askUnattendedPassword(unattendSwitch) }.first
        changePwdBtn.visibility =
            if (DeviceEngine.unattendedEnabled) View.VISIBLE else View.GONE
        // toggleUnattended can reach the change-password button through this tag to show or hide
        // it.
        unattendSwitch.tag = changePwdBtn  // o botão fica guardado na tag do switch

        col.addView(section(R.string.set_device,
            column().also {
                it.setPadding(dp(8), dp(8), dp(8), dp(6))
                it.addView(nameField)
            },
            disponivelRow,
            unattendRow.first,
            changePwdBtn
        ))

        // Permissões do sistema Android.
        col.addView(section(R.string.perm_title, *permissionRows().toTypedArray()))

        col.addView(section(R.string.settings_control,
            toggleRow(
                getString(R.string.settings_control_default), null, pref("ctl_default", true)
            ) { setPref("ctl_default", it) }.first
        ))

        // Vídeo: qualidade de transmissão e câmera padrão.
        val qhint = muted(qualityHint(getSettings().getString("quality", "balanced") ?: "balanced"), 12.5f).also {
            it.setPadding(dp(8), 0, dp(8), dp(8))
        }
        col.addView(section(R.string.settings_video,
            // qualidade na linha de cima, câmera padrão na de baixo
            column(8).also {
                it.setPadding(dp(8), dp(10), dp(8), 0)
                it.addView(muted(getString(R.string.settings_quality_desc), 12.5f))
                it.addView(segmented(
                    listOf(
                        "economy" to getString(R.string.settings_q_economy_short),
                        "balanced" to getString(R.string.settings_q_balanced_short),
                        "high" to getString(R.string.settings_q_high_short)
                    ),
                    getSettings().getString("quality", "balanced") ?: "balanced"
                ) {
                    getSettings().edit().putString("quality", it).apply()
                    qhint.text = qualityHint(it)
                    DeviceStream.setQuality(it, false)
                })
            },
            // descrição da qualidade escolhida
            qhint,
            toggleRow(getString(R.string.settings_cam_back), null,
                pref("cam_back", true)
            ) { setPref("cam_back", it) }.first
        ))

        // Áudio: microfone e áudio do sistema.
        val micRow = toggleRow(getString(R.string.set_mic),
            getString(R.string.set_mic_desc),
            pref("dev_mic", true) && pref("mic_default", true) &&
                granted(Manifest.permission.RECORD_AUDIO)
        ) { ligar ->
            if (ligar && !granted(Manifest.permission.RECORD_AUDIO)) {
                // The switch is turned on before the permission is granted. setMic is deferred
                // until the result arrives.
                pendingMicToggle = true
                requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 18)
            } else setMic(ligar)
        }
        micSwitchView = micRow.second

        val sysAudioRow = toggleRow(getString(R.string.settings_dev_system),
            getString(R.string.settings_dev_audio_hint),
            pref("dev_system_audio", true) && DeviceAudio.systemAvailable
        ) {
            setPref("dev_system_audio", it)
            DeviceAudio.setSystem(it)
        }.first
        // Sem áudio do sistema disponível, a linha fica esmaecida e não aceita toque.
        sysAudioRow.isEnabled = DeviceAudio.systemAvailable
        sysAudioRow.alpha = if (DeviceAudio.systemAvailable) 1f else 0.5f
        col.addView(section(R.string.settings_audio, micRow.first, sysAudioRow))

        // Idioma do app e opções gerais.
        val currentLang = getSettings().getString("lang", "") ?: ""
        col.addView(section(R.string.set_general,
            column(8).also {
                it.setPadding(dp(8), dp(10), dp(8), dp(10))
                it.addView(text(getString(R.string.set_language), 15f, 0xFFE6EEE9.toInt(), H4D.MEDIUM))
                it.addView(segmented(
                    listOf(
                        "" to getString(R.string.set_lang_system),
                        "pt" to "Portugu\u00eas",
                        "en" to "English",
                        "es" to "Espa\u00f1ol"
                    ), currentLang
                ) { setLanguage(it) })
            },
            toggleRow(getString(R.string.set_mark_tab), getString(R.string.set_mark_tab_desc),
                getMarkEnabled()
            ) { setPref("mark_tab", it); render() }.first,
            toggleRow(getString(R.string.set_keep_screen), getString(R.string.set_keep_screen_desc),
                pref("keep_screen", true)
            ) { setPref("keep_screen", it); updateKeepScreenOn() }.first
        ))

        val updateRow = actionRow(
            R.drawable.i_download, getString(R.string.update_check),
            getString(R.string.settings_about_text, "0.8.2")
        ) { checkForUpdate(it) }
        col.addView(section(R.string.settings_about,
            updateRow.first.also { it.tag = updateRow.second },
            actionRow(R.drawable.i_shield, getString(R.string.set_terms), null) { openUrl("$SITE/termos") }.first,
            actionRow(R.drawable.i_lock, getString(R.string.set_privacy), null) { openUrl("$SITE/privacidade") }.first,
            actionRow(R.drawable.i_check, getString(R.string.settings_terms_btn), null) {
                // Resets the stored terms version to 0 and stops the engine. The re-render then
                // starts from that state.
                getTermsPrefs().edit().putInt("version", 0).apply()
                DeviceEngine.stop()
                render()
            }.first,
            actionRow(R.drawable.i_info, getString(R.string.set_diag), getString(R.string.set_diag_desc)) {
                copy(diagnostics())
            }.first
        ))

        return page(col)
    }

    /**
     * Builds the Access tab in one of two forms, depending on Engine.sharing when it is called.
     */
    private fun sharePage(): View {
        val col = column(16)
        // The header shows step 3 while sharing and step 2 before it.
        col.addView(flowHeader(if (Engine.sharing) 3 else 2))

        // Records which variant was built, so a later change in Engine.sharing can be detected.
        shownSharing = Engine.sharing
        shareArt = art(if (lastStatus.second as Boolean) ArtView.Kind.LIVE else ArtView.Kind.SHARE)
        col.addView(shareArt)

        val card = card(20, 10)

        card.addView(row(10).also {
            shareDot = dot(0xFFFBBF24.toInt(), 10)
            it.addView(shareDot)
            shareStatus = text(lastStatus.first as CharSequence, 15f, 0xFFE6EEE9.toInt(), H4D.MEDIUM)
            it.addView(shareStatus, lp(0, weight = 1f))
        })

        sharePeople = muted("", 12.5f).apply { visibility = View.GONE }
        card.addView(sharePeople)

        if (!Engine.sharing) {
            val mic = toggleRow(getString(R.string.mic_check), null, micOn && pref("mic_default", true)) { micOn = it }.first
            // Folds mic_default into micOn so the value matches what the switch shows.
            micOn = micOn && pref("mic_default", true)
            card.addView(mic)
            card.addView(
                button(getString(R.string.btn_share), Tone.SOLID, R.drawable.i_screen_share) { requestShare() }
            )
        } else {
            card.addView(callBar())
            val controlRow = toggleRow(
                getString(R.string.control_check),
                when {
                    Engine.controlOn -> getString(R.string.control_active)
                    Engine.accessibilityEnabled -> null
                    else -> getString(R.string.settings_a11y_off)
                },
                Engine.controlOn
            ) { if (it) enableControl() else Engine.setControl(false) }
            shareControl = controlRow.second
            card.addView(controlRow.first)
        }
        col.addView(card)

        // Chat.
        val chat = card(18, 10)
        chat.addView(text(getString(R.string.chat_title), 15f, 0xFFE6EEE9.toInt(), H4D.BOLD))

        chatList = column(8)
        chatScroll = ScrollView(chat.context).also {
            it.addView(chatList)
            it.isVerticalScrollBarEnabled = false
        }
        chat.addView(chatScroll, lp(height = dp(220)))
        chatLog.forEach { (body, mine, who) -> addChat(body, mine, who.first, who.second) }

        val input = field(getString(R.string.chat_hint), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
            imeAction = EditorInfo.IME_ACTION_SEND)
        val send = {
            Engine.chat(input.text.toString())
            input.setText("")
        }
        // Returning true consumes only the Send action; other IME actions keep their default
        // handling.
        input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                send(); true
            } else false
        }
        chat.addView(row(10).also {
            it.addView(input, lp(0, weight = 1f))
            it.addView(iconButton(R.drawable.ic_send, getString(R.string.send), 50, 0xFF4ADE80.toInt()) { send() })
        })
        col.addView(chat)

        return page(col, 680)
    }

    // ── Casca: abas ──────────────────────────────────────────────

    private fun shell(): View {
        // A aba Mark só aparece se ativada nos Ajustes.
        if (tab == Tab.MARK && !getMarkEnabled()) tab = Tab.ACCESS
        // Equipe e Equipamentos exigem login.
        if ((tab == Tab.TEAM || tab == Tab.DEVICES) && !Account.loggedIn) tab = Tab.ACCESS
        val content = FrameLayout(this).apply {
            addView(pageFor(tab))
        }
        if (!wide) {
            return column().apply {
                addView(topBar(true))
                // Height 0 with weight 1 lets the content fill the space between the top bar and
                // the bottom nav.
                addView(content, lp(height = 0, weight = 1f))
                addView(bottomNav())
            }
        }
        // Tela larga: trilho lateral no lugar da barra de baixo.
        return android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            // -1 is MATCH_PARENT. The 108dp rail and the 1dp translucent divider span the full
            // height.
            addView(rail(), lp(dp(108), -1))
            addView(View(context).apply { setBackgroundColor(0x12FFFFFF) }, lp(dp(1), -1))
            addView(column().apply {
                addView(topBar(true))
                addView(content, lp(height = 0, weight = 1f))
            }, lp(0, -1, 1f))
        }
    }

}
