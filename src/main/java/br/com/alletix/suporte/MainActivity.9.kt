package br.com.alletix.suporte

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import kotlin.concurrent.thread

class MainActivity : Activity(), EngineListener, DeviceListener {

    enum class Tab { ACCESS, DEVICES, MARK, SETTINGS, TEAM }
    enum class Flow { NONE, LANG, GATE, PERMS, LOGIN, SHARE, END }

    companion object

    // Estado só desta sessão — cada processo começa na aba inicial.
    private var tab = Tab.ACCESS
    private var flow = Flow.NONE
    private var pendingCode: String? = null

    // Aba "Este aparelho": atualizada sem reconstruir a página.
    private var myId: TextView? = null
    private var myPassword: TextView? = null
    private var myStatus: TextView? = null
    private var myHint: View? = null
    private var myAvailable: Switch? = null
    private var myDetails: View? = null      // identidade + senha + compartilhar
    private var mySession: LinearLayout? = null // acesso ativo
    private var wide = false

    private var teamView: String? = null

    private fun teamPage(): View {
        val page = column(16)

        val teams = Team.teams
        if (teams == null) {
            // Lista em carregamento — busca e aguarda.
            page.addView(muted(getString(R.string.devices_loading)))
            // Reload once the list arrives, but only if the user is still on this tab and no flow
            // is open, so a slow load never pulls them off another page.
            thread { Team.loadTeams(); runOnUiThread { if (tab == Tab.TEAM && flow == Flow.NONE) render() } }
            return this.page(page)
        }
        if (teams.isEmpty()) {
            val card = card(22, 12)
            card.addView(icon(R.drawable.i_team, 32, 0xFF4ADE80.toInt()))
            card.addView(heading(getString(R.string.team_title), 20f))
            card.addView(muted(getString(R.string.team_none)))
            card.addView(button(getString(R.string.team_open_site),
                Tone.PRIMARY) { openUrl("$SITE/minha-equipe") })
            page.addView(card)
            return this.page(page)
        }

        // The list is not empty here, so this falls back to the first team when the saved
        // selection is not among them.
        val team = teams.firstOrNull { it.id == Team.selected } ?: teams.first()

        // Vários — uma aba escolhe a equipe; sozinho, só aparece.
        if (teams.size > 1) {
            // Keys are team ids as text; the callback turns them back into Int.
            page.addView(segmented(
                teams.map { it.id.toString() to it.name },
                team.id.toString()) { Team.selected = it.toInt(); render() })
        }

        val head = row(10)
        head.addView(column(2).apply {
            addView(heading(team.name, 20f))
            addView(muted(
                getString(R.string.team_members_count, team.members) +
                    (if (team.role == "admin") "  ·  ${getString(R.string.team_admin)}" else ""), 12.5f))
        }, lp(0, weight = 1f))
        head.addView(iconButton(R.drawable.i_link, getString(R.string.team_open_site),
            42) { openUrl("$SITE/minha-equipe") })
        page.addView(head)

        // Chat, integrantes e acessos da equipe, entre si; a grade muda abaixo,
        // e o conteúdo carrega sob demanda, sem travar a tela.
        page.addView(segmented(listOf(
            "chat" to getString(R.string.team_chat),
            "members" to getString(R.string.team_members),
            "access" to getString(R.string.team_access)), teamView) { teamView = it; render() })

        val body = column(10)
        page.addView(body)
        // With nothing chosen yet (null), the chat is shown.
        when (teamView) {
            "members" -> thread {
                val members = Team.members(team.id)
                runOnUiThread {
                    body.removeAllViews()
                    // Null means the fetch failed; an empty list leaves the body blank.
                    if (members == null) { body.addView(muted(getString(R.string.devices_error))); return@runOnUiThread }
                    for (m in members) {
                        val r = teamRow()
                        r.addView(icon(R.drawable.i_user, 20,
                            if (m.pending) 0xFF6C7D73.toInt() else 0xFF4ADE80.toInt()))
                        r.addView(column(2).apply {
                            addView(text(m.name, 15f, 0xFFE6EEE9.toInt(), H4D.MEDIUM).apply { maxLines = 1 })
                            addView(muted(m.email, 12f).apply { maxLines = 1 })
                        }, lp(0, weight = 1f))
                        // Pending wins over admin, so an invited admin still shows as pending.
                        val tag = when {
                            m.pending -> getString(R.string.team_pending)
                            m.role == "admin" -> getString(R.string.team_admin)
                            else -> null
                        }
                        if (tag != null) r.addView(text(tag.uppercase(),
                            11f, if (m.pending) 0xFFFBBF24.toInt() else 0xFF4ADE80.toInt(), H4D.BOLD))
                        body.addView(r)
                    }
                }
            }
            "access" -> thread {
                val accesses = Team.accesses(team.id)
                runOnUiThread {
                    body.removeAllViews()
                    // Null means the fetch failed, unlike an empty list, which gets its own
                    // message.
                    if (accesses == null) { body.addView(muted(getString(R.string.devices_error))); return@runOnUiThread }
                    if (accesses.isEmpty()) body.addView(muted(getString(R.string.team_no_access)))
                    // Online no topo; o resto na ordem que veio.
                    for (acc in accesses.sortedByDescending { it.online }) {
                        // Clicável: abre o aparelho como um acesso qualquer.
                        val r = teamRow()
                        r.isFocusable = true
                        r.isClickable = true
                        r.addView(icon(R.drawable.i_monitor, 20,
                            if (acc.online) 0xFF4ADE80.toInt() else 0xFF6C7D73.toInt()))
                        r.addView(column(2).apply {
                            addView(text(acc.name, 15f, 0xFFE6EEE9.toInt(), H4D.MEDIUM).apply { maxLines = 1 })
                            addView(text(DeviceService.formatCode(acc.code) +
                                (acc.owner?.let { "  ·  $it" }.orEmpty()),
                                12f, 0xFFA0B0A6.toInt(), H4D.MONO).apply { maxLines = 1 })
                        }, lp(0, weight = 1f))
                        r.addView(text(
                            getString(if (acc.online) R.string.devices_online else R.string.devices_offline),
                            11f, if (acc.online) 0xFF4ADE80.toInt() else 0xFF6C7D73.toInt(), H4D.BOLD))
                        // Feedback de toque.
                        r.pressable()
                        r.setOnClickListener { openDevice(acc.code, acc.name) }
                        body.addView(r)
                    }
                }
            }
            else -> teamChat(team.id, body)
        }
        return this.page(page)
    }

    /** Linha da equipe — integrantes e acessos. */
    private fun teamRow() = row(12).apply {
        background = states(round(0x99060A08.toInt(), 14, 0x24FFFFFF),
            round(0x1AFFFFFF, 14, 0xFF22C55E.toInt(), 2))
        setPadding(dp(14), dp(12), dp(14), dp(12))
    }

    private fun termsPage(): View {
        val page = column(18)
        page.addView(flowHeader(0))
        page.addView(art(ArtView.Kind.TERMS))

        val card = card(22, 14)
        var name: EditText
        card.addView(eyebrow(getString(R.string.terms_gate_title)))
        card.addView(heading(getString(R.string.terms_gate_heading), 22f))
        card.addView(muted(getString(R.string.terms_gate_intro)))
        for (id in listOf(R.string.terms_1, R.string.terms_2, R.string.terms_3,
            R.string.terms_4, R.string.terms_5)
        ) {
            val r = row(12, center = false)
            r.addView(icon(R.drawable.i_check, 18, 0xFF4ADE80.toInt()).apply {
                (layoutParams as LinearLayout.LayoutParams).topMargin = dp(1)
            })
            r.addView(text(getString(id), 14f), lp(0, weight = 1f))
            card.addView(r)
        }

        // Links ao site.
        val links = row(16)
        links.addView(link(getString(R.string.set_terms)) { openUrl("$SITE/termos") })
        links.addView(link(getString(R.string.set_privacy)) { openUrl("$SITE/privacidade") })
        card.addView(links)

        // Nome opcional.
        name = field(getString(R.string.name_hint))
        // Pre-filled with the name saved at the last acceptance.
        name.setText(termsPrefs.getString("name", ""))
        card.addView(name)

        // The handler is set further down; the button stays disabled until the box below is
        // checked.
        val accept = button(getString(R.string.btn_accept),
            Tone.SOLID, R.drawable.i_arrow_right) {}
        accept.isEnabled = false
        val check = CheckBox(card.context).apply {
            text = getString(R.string.terms_check)
            setTextColor(0xFFE6EEE9.toInt())
            textSize = 14f
            buttonTintList = ColorStateList.valueOf(0xFF22C55E.toInt())
            // O widget nativo carrega o estado ligado/desligado — sem reinvenção.
            setOnCheckedChangeListener { _, isChecked -> accept.isEnabled = isChecked }
        }
        card.addView(check)
        accept.setOnClickListener {
            // Stores acceptance version 1, the name trimmed and cut to 40 characters, and the time
            // in milliseconds; apply() writes in the background.
            termsPrefs.edit()
                .putInt("version", 1)
                .putString("name", name.text.toString().trim().take(40))
                .putLong("at", System.currentTimeMillis())
                .apply()
            // The permissions step is shown only until "perms_done" is set.
            flow = if (settings.getBoolean("perms_done", false)) Flow.NONE else Flow.PERMS
            render()
            // Se o usuário já tinha digitado um código de acesso, agora pode conectar.
            pendingCode?.let { lookup(it) }
            pendingCode = null
            // Only with no flow left to show: turns availability on if it was off, otherwise
            // resumes the engine as on return to the foreground.
            if (flow == Flow.NONE) if (!DeviceEngine.enabled) setAvailable(true) else DeviceEngine.onForeground()
        }
        card.addView(accept)

        page.addView(card)
        return this.page(page, 620)
    }

    private fun thisDeviceCard(): View {
        val card = if (compact) card(16, 10) else card(22, 14)
        val mono = Typeface.create(H4D.MONO, Typeface.BOLD)

        val head = row(10)
        head.addView(heading(getString(R.string.mine_title), if (compact) 16f else 18f),
            lp(0, weight = 1f))
        myStatus = text("", 12f, 0xFF6C7D73.toInt(), H4D.BOLD).also { head.addView(it) }
        card.addView(head)

        myDetails = column(if (compact) 10 else 14)
        // Código e senha.
        val idCol = column(if (compact) 4 else 14)
        idCol.addView(label(getString(R.string.mine_id)))
        val idRow = row(8)
        // Placeholder until the engine has a code; kept in a field so it can be updated without
        // rebuilding.
        myId = text("— — —", if (compact) 26f else 34f, 0xFFE6EEE9.toInt(), mono).apply {
            letterSpacing = 0.04f
            setTextIsSelectable(true)
            fitOneLine(if (compact) 26 else 34)
        }
        idRow.addView(myId, lp(0, weight = 1f))
        idRow.addView(iconButton(R.drawable.i_copy, getString(R.string.copy),
            size = 40) { copy(DeviceEngine.code?.let { DeviceService.formatCode(it) }) })
        idCol.addView(idRow)

        val pwCol = column(if (compact) 4 else 14)
        pwCol.addView(label(getString(R.string.mine_password)))
        val pwRow = row(8)
        myPassword = text(DeviceEngine.accessPassword, if (compact) 22f else 26f, 0xFF4ADE80.toInt(), mono).apply {
            letterSpacing = 0.08f
            setTextIsSelectable(true)
            fitOneLine(if (compact) 22 else 26)
        }
        pwRow.addView(myPassword, lp(0, weight = 1f))
        pwRow.addView(iconButton(R.drawable.i_copy, getString(R.string.copy),
            size = 40) { copy(DeviceEngine.accessPassword) })
        pwRow.addView(iconButton(R.drawable.i_refresh,
            getString(R.string.mine_new_password), size = 40) {
            // The new password is written straight into the field; the page is not rebuilt.
            myPassword?.text = DeviceEngine.newAccessPassword()
            toast(R.string.mine_password_changed)
        })
        pwCol.addView(pwRow)
        // No compacto, lado a lado.
        if (compact) {
            val identity = row(16, center = false)
            identity.addView(idCol, lp(0, weight = 1f))
            identity.addView(pwCol, lp(0, weight = 1f))
            // myDetails was assigned earlier in this same call.
            myDetails!!.addView(identity)
        } else {
            myDetails!!.addView(idCol)
            myDetails!!.addView(pwCol)
        }
        myHint = muted(getString(R.string.mine_hint), 12.5f).also { myDetails!!.addView(it) }

        val send = button(getString(if (compact) R.string.mine_send_short else R.string.mine_send),
            Tone.PRIMARY, R.drawable.i_link, true) { flow = Flow.SHARE; render() }
        val (availRow, availSwitch) = toggleRow(
            getString(R.string.mine_available), null,
            DeviceEngine.enabled) { setAvailable(it) }
        myAvailable = availSwitch

        if (compact) {
            val band = row(12)
            band.addView(send, lp(0, weight = 1f))
            band.addView(availRow, lp(0, weight = 1f))
            myDetails!!.addView(band)
            card.addView(myDetails)
        } else {
            myDetails!!.addView(send)
            card.addView(myDetails)
        }

        // Acesso ativo; só no layout estreito.
        mySession = column(10).apply { visibility = View.GONE }
        if (!wide) card.addView(mySession)

        // No compacto o disponibilizar entra na linha acima; fora dele, fica sozinho.
        if (!compact) card.addView(availRow)
        return card
    }

}
