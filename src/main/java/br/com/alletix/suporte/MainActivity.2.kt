package br.com.alletix.suporte

import android.Manifest
import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.LayerDrawable
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import okhttp3.Request
import org.json.JSONObject
import kotlin.concurrent.thread

class MainActivity : Activity(), EngineListener, DeviceListener {

    /** Etapa do fluxo em andamento. */
    enum class Flow { NONE, LANG, GATE, PERMS, LOGIN, SHARE, END }

    private var connectId: EditText? = null
    private var connectPassword: EditText? = null
    private var devices: List<SavedDevice>? = null
    private var downloadUrl: String? = null
    private var flow = Flow.NONE

    /** Pede ao sistema a captura de tela; o resultado chega com o código 11. */
    private fun askProjection() {
        val manager = getSystemService(MediaProjectionManager::class.java)
        // From API 34 the capture intent is limited to the default display.
        val intent = if (Build.VERSION.SDK_INT >= 34) {
            manager.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay())
        } else {
            manager.createScreenCaptureIntent()
        }
        // The result arrives in onActivityResult with request code 11.
        startActivityForResult(intent, 11)
    }

    private fun askUnattendedPassword(sw: Switch) {
        val code = DeviceEngine.code
        // The code is read before the checks so that the same value is passed to the background
        // thread below.
        if (!DeviceEngine.enabled || code == null || !DeviceEngine.online) {
            toast(R.string.unattended_wait); return
        }
        val p1 = passwordField(this, getString(R.string.login_show_password),
            getString(R.string.unattended_pw_hint))
        val p2 = passwordField(this, getString(R.string.login_show_password),
            getString(R.string.unattended_pw_again))
        val msg = text(this, "", 13f, -770210).apply {
            visibility = View.GONE
        }
        val body = column(this, 10).apply {
            addView(p1)
            addView(p2)
            addView(msg)
        }
        sheet(this, getString(R.string.unattended_title), body,
            getString(R.string.unattended_msg),
            actions = listOf(Triple(
                getString(R.string.unattended_set), Tone.SOLID,
                {
                    val password = p1.text.toString()
                    when {
                        // The minimum is six characters. The same number is passed into the
                        // message so the text and the rule agree.
                        password.length < 6 -> {
                            msg.text = getString(R.string.unattended_short, 6)
                            msg.visibility = View.VISIBLE
                            // False is returned on every validation error. True is returned only
                            // once the save has been started.
                            false
                        }
                        password != p2.text.toString() -> {
                            msg.text = getString(R.string.unattended_mismatch)
                            msg.visibility = View.VISIBLE
                            false
                        }
                        else -> {
                            // setUnattended runs off the UI thread. The service start and all view
                            // changes are posted back to it.
                            thread {
                                DeviceEngine.setUnattended(password, code)
                                runOnUiThread {
                                    DeviceService.start(this@MainActivity)
                                    askBatteryExemption()
                                    sw.isChecked = true
                                    (sw.tag as? View)?.visibility = View.VISIBLE
                                    toast(R.string.unattended_saved)
                                }
                            }
                            true
                        }
                    }
                }
            ))
        )
    }

    private fun avatar(user: Account.User, size: Int): View {
        // Takes up to two initials from words split on spaces. Blank pieces are filtered out
        // first, so first() never sees an empty word. For example, "ana  maria souza" gives "AM",
        // and a blank name gives "".
        val initials = user.name.split(" ").filter { it.isNotBlank() }.take(2)
            .joinToString("") { it.first().uppercase() }
        return FrameLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(dp(this@MainActivity, size), dp(this@MainActivity, size))
            background = states(
                this@MainActivity,
                round(this@MainActivity, -14498466, 999),
                round(this@MainActivity, -14498466, 999, -1, 2),
            )
            // The outline comes from the round background, so clipping makes the photo circular.
            outlineProvider = ViewOutlineProvider.BACKGROUND
            clipToOutline = true
            // Iniciais por baixo: enquanto a foto carrega (e como fallback se não houver).
            addView(text(this@MainActivity, initials, size * 0.34f, -16575478, H4D.BOLD).apply {
                gravity = Gravity.CENTER
            }, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            val photo = ImageView(this@MainActivity).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
            addView(photo, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            // A cached bitmap is shown at once. Otherwise the photo is fetched on a thread, and if
            // it returns null the initials stay visible underneath.
            Account.cachedPhoto?.let { photo.setImageBitmap(it) } ?: run {
                thread {
                    val bitmap = Account.photo()
                    if (bitmap != null) {
                        runOnUiThread { photo.setImageBitmap(bitmap) }
                    }
                }
            }
        }
    }

    /** Permissões de tempo de execução (menos a Câmera), mais as de controle e de arquivos. */
    private fun basicPermissions(): List<Permission> = permissions().filter {
        (it.runtime != null && it.runtime != Manifest.permission.CAMERA) ||
            it.title == R.string.perm_control || it.title == R.string.perm_files
    }

    /** Barra de navegação inferior com as abas. */
    private fun bottomNav(): View = row(this, 6).apply {
        // Layer 1 is cut to 1dp high, which draws a thin line along the top over the layer 0 fill.
        background = LayerDrawable(arrayOf(
            ColorDrawable(-435811832), ColorDrawable(318767103)
        )).apply { setLayerHeight(1, dp(this@MainActivity, 1)) }
        setPadding(
            dp(this@MainActivity, 10), dp(this@MainActivity, 8),
            dp(this@MainActivity, 10), dp(this@MainActivity, 8)
        )
        // Equal weights give every tab the same width.
        tabs().forEach { addView(navItem(it, false), lp(0, weight = 1f)) }
    }

    /** Barra de chamada: microfone, câmera e encerrar. */
    private fun callBar(): View = row(this, 10).apply {
        gravity = Gravity.CENTER

        fun item(icon: Int, label: String, color: Int, action: (View) -> Unit) =
            column(this@MainActivity, 4).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                addView(iconButton(this@MainActivity, icon, label, 52, color, action))
                addView(text(this@MainActivity, label, 11.5f, -6246234).apply { gravity = Gravity.CENTER })
            }

        // The mic control is shown only when a mic exists. render() rebuilds the bar so the icon
        // and label follow the new state.
        if (Engine.hasMic) {
            val muted = !Engine.micEnabled
            addView(item(
                if (muted) R.drawable.ic_mic_off else R.drawable.ic_mic,
                getString(if (muted) R.string.muted else R.string.mic),
                if (muted) -770210 else -11870592
            ) {
                Engine.toggleMic()
                render()
            }, lp(0, weight = 1f))
        }
        addView(item(
            if (Engine.cameraOn) R.drawable.ic_videocam else R.drawable.ic_videocam_off,
            getString(if (Engine.cameraOn) R.string.camera_on else R.string.camera),
            if (Engine.cameraOn) -11870592 else -1642775
        ) { toggleCamera() }, lp(0, weight = 1f))
        // Flipping the camera is offered only while the camera is on.
        if (Engine.cameraOn) addView(item(
            R.drawable.ic_flip_camera, getString(R.string.camera_flip), -1642775
        ) { Engine.switchCamera() }, lp(0, weight = 1f))
        addView(item(
            R.drawable.ic_call_end, getString(R.string.btn_end), -770210
        ) { Engine.stopSharing() }, lp(0, weight = 1f))
    }

    private fun checkForUpdate(label: View) {
        val out = label.tag as? TextView
        // Já conferiu e há versão nova: o toque abre o download.
        downloadUrl?.let { openUrl(SITE + it); return }
        // Primeiro toque: consultar.
        out?.setText(R.string.update_checking)
        thread {
            val json = try {
                // Picks the first of the device's ABIs, in the device's own order, that is in this
                // set. If none match, the abi parameter is sent empty.
                val abi = Build.SUPPORTED_ABIS.firstOrNull {
                    it in setOf("arm64-v8a", "armeabi-v7a", "x86_64")
                }
                val request = Request.Builder()
                    .url(SERVER + "/download/agente/android/atualizacao?atual=0.8.2&abi=" + (abi ?: ""))
                    .build()
                // use() closes the response. An empty body parses as "{}", which reads as nothing
                // published.
                Account.http.newCall(request).execute().use {
                    JSONObject(it.body?.string() ?: "{}")
                }
            } catch (e: Exception) {
                // Network and JSON parse errors both end here as a failed check.
                null
            }
            runOnUiThread {
                when {
                    json == null -> {
                        out?.setText(R.string.update_failed)
                        out?.setTextColor(-770210)
                    }
                    // "available" is tested before "update", so "update" is only read once a
                    // version is published.
                    !json.optBoolean("available") -> out?.setText(R.string.update_none_published)
                    json.optBoolean("update") -> {
                        downloadUrl = json.optString("url")
                        out?.text = getString(R.string.update_available, json.optString("latest"), "0.8.2")
                        out?.setTextColor(-11870592)
                    }
                    else -> {
                        out?.text = getString(R.string.update_latest, "0.8.2")
                        out?.setTextColor(-11870592)
                    }
                }
            }
        }
    }

    private fun closeLogin() {
        // flow is reset before render() so the redrawn screen no longer shows the login step.
        flow = Flow.NONE
        render()
    }

    private fun codeCard(): View = card(this, 16, 10).apply {
        addView(row(this@MainActivity, 10).apply {
            addView(icon(this@MainActivity, R.drawable.i_link, 18, -6246234))
            addView(text(
                this@MainActivity, getString(R.string.code_title), 14.5f, -6246234, H4D.MEDIUM
            ))
        })
        val input = field(
            this@MainActivity, getString(R.string.code_hint),
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS, true,
            EditorInfo.IME_ACTION_GO
        ).apply {
            // At most 12 characters, forced to upper case even when the text is pasted.
            filters = arrayOf(InputFilter.LengthFilter(12), InputFilter.AllCaps())
        }
        val verify = button(
            this@MainActivity, getString(R.string.btn_continue), Tone.PRIMARY, 0, true
        ) { lookup(input.text.toString(), it as TextView) }
        // "Ir" no teclado equivale ao toque no botão.
        input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO) {
                // The Go key goes through the button's own click handler, so there is a single
                // lookup path.
                verify.performClick()
                true
            } else {
                false
            }
        }
        addView(row(this@MainActivity, 10).apply {
            addView(input, lp(0, weight = 1f))
            addView(verify, lp(ViewGroup.LayoutParams.WRAP_CONTENT))
        })
    }

    private fun connect() {
        // Removes the grouping spaces added by the watcher. Only an exact count of nine digits is
        // accepted.
        val id = connectId?.text?.toString()?.filter { it.isDigit() }.orEmpty()
        if (id.length != 9) {
            connectId?.error = getString(R.string.remote_id_invalid)
            connectId?.requestFocus()
            return
        }
        // Conectar exige login.
        if (!Account.loggedIn) {
            sheet(this, getString(R.string.remote_login_title),
                message = getString(R.string.remote_login_msg), actions = listOf(
                    Triple(getString(R.string.login), Tone.SOLID, {
                        showLogin()
                        true
                    })))
            return
        }
        // The password is trimmed and may be empty.
        val password = connectPassword?.text?.toString()?.trim().orEmpty()
        // Se o código é de um aparelho salvo, a sessão abre com o nome dele.
        val name = devices?.firstOrNull { it.code == id }?.name
        ViewerActivity.open(this, id, password, name)
    }

    private fun connectCard(): View = card(this, 22, 14).apply {
        addView(eyebrow(this@MainActivity, getString(R.string.remote_eyebrow)))
        addView(heading(this@MainActivity, getString(R.string.remote_title), 22f))
        addView(muted(
            this@MainActivity,
            getString(if (Account.loggedIn) R.string.remote_desc else R.string.remote_desc_guest)
        ))
        addView(label(this@MainActivity, getString(R.string.remote_id_label)))
        val id = field(
            this@MainActivity, getString(R.string.remote_id_hint), InputType.TYPE_CLASS_PHONE, true,
            EditorInfo.IME_ACTION_NEXT
        ).apply {
            // Eleven characters fit nine digits plus the two group spaces, as in "123 456 789".
            filters = arrayOf(InputFilter.LengthFilter(11))
            addTextChangedListener(object : TextWatcher {
                private var formatting = false

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                // Setting the text re-enters this watcher. The formatting flag stops that nested
                // call, and the equality check below stops the loop once the text is already
                // grouped.
                override fun afterTextChanged(s: Editable?) {
                    if (formatting || s == null) return
                    // Agrupa os dígitos de três em três: "123 456 789".
                    val grouped = s.filter { it.isDigit() }.chunked(3).joinToString(" ")
                    // Return when the text is already grouped, so the setText below runs only on a
                    // real change and the caret is not pushed to the end on every keystroke.
                    if (grouped == s.toString()) return
                    formatting = true
                    setText(grouped)
                    setSelection(grouped.length)
                    formatting = false
                }
            })
        }
        connectId = id
        addView(id)
        addView(label(this@MainActivity, getString(R.string.remote_pw_label)))
        connectPassword = field(
            this@MainActivity, getString(R.string.remote_pw_hint), InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, true, EditorInfo.IME_ACTION_GO
        ) { connect() }
        addView(connectPassword)
        addView(button(
            this@MainActivity, getString(R.string.remote_connect), Tone.SOLID,
            R.drawable.i_arrow_right, onClick = { connect() }
        ))
    }

    companion object
}
