package br.com.alletix.suporte

import android.app.Activity
import android.app.LocaleManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.LocaleList
import android.os.PowerManager
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.window.OnBackInvokedDispatcher
import java.util.Locale

class MainActivity : Activity(), EngineListener, DeviceListener {

    private var awaitingFiles = false
    private lateinit var root: FrameLayout
    private var wide = false
    private var tab = Tab.ACCESS
    private var flow = Flow.NONE
    private var micOn = true

    enum class Flow {
        NONE,
        LANG,
        GATE,
        PERMS,
        LOGIN,
        SHARE,
        END,
    }

    enum class Tab {
        ACCESS,
        DEVICES,
        MARK,
        SETTINGS,
        TEAM,
    }

    // Onboarding: controle remoto (acessibilidade) e depois arquivos
    private fun onboardControl() {
        // Accessibility already on skips straight to the files step.
        if (Engine.accessibilityEnabled) {
            onboardFiles()
            return
        }
        markAsked(R.string.perm_control.toString())
        // Continues only if the flow is still PERMS when the help closes, so leaving onboarding
        // meanwhile stops the chain.
        showControlHelp {
            if (flow == Flow.PERMS) onboardFiles()
        }
    }

    private fun onboardFiles() {
        val manager = FileManager
        if (manager.hasAllFilesAccess) {
            finishOnboarding()
            return
        }
        markAsked(R.string.perm_files.toString())
        // Re-render so the files row reflects the asked state before another screen takes over.
        render()
        // Below API 30, files access is the two runtime storage permissions, requested with code
        // 15. awaitingFiles tells later code that this request belongs to onboarding.
        if (Build.VERSION.SDK_INT < 30) {
            awaitingFiles = true
            requestPermissions(
                arrayOf("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"),
                15,
            )
            return
        }
        try {
            awaitingFiles = true
            startActivity(manager.permissionIntent())
        } catch (e: Exception) {
            awaitingFiles = false
            finishOnboarding()
        }
    }

    private fun openDevice(code: String, label: String) {
        // Not logged in shows the login page instead of opening anything.
        if (!Account.loggedIn) { showLogin(); return }
        // So os digitos do codigo
        val digits = buildString {
            for (element in code) {
                if (element.isDigit()) append(element)
            }
        }
        ViewerActivity.open(this, digits, "", label)
    }

    private fun openSettings(action: String) {
        // Tries the screen scoped to this package first, then the general screen. If neither
        // exists, nothing happens.
        try {
            startActivity(Intent(action).setData(Uri.parse("package:$packageName")))
        } catch (e: Exception) {
            try { startActivity(Intent(action)) } catch (e: Exception) { }
        }
    }

    private fun openUrl(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            toast(R.string.no_browser)
        }
    }

    private fun pageFor(tab: Tab): View = when (tab) {
        Tab.ACCESS -> accessPage()
        Tab.DEVICES -> devicesPage()
        Tab.MARK -> markPage()
        Tab.SETTINGS -> settingsPage()
        Tab.TEAM -> teamPage()
    }

    // Linhas de permissao: estado (ativa / recusada) e, se interativo, botao de permitir
    private fun permissionRows(interactive: Boolean = true, basicOnly: Boolean = false): List<View> {
        val items = if (basicOnly) basicPermissions() else permissions()
        return items.map { permission ->
            val row = row(12)
            row.setPadding(dp(8), dp(10), dp(8), dp(10))
            // Refused means not granted and already asked once.
            val refused = !permission.granted && askedPermissions.contains(permission.key)
            row.addView(
                icon(
                    permission.icon,
                    20,
                    if (permission.granted) -11870592 else if (refused) -770210 else -6246234,
                ),
            )
            val texts = column(2)
            texts.addView(text(getString(permission.title), 15.0f, -1642775, H4D.MEDIUM))
            texts.addView(muted(getString(permission.desc), 12.5f))
            row.addView(texts, lp(0, weight = 1.0f))
            // Granted shows only the on label. The read-only view shows the refused label with no
            // button. The interactive view shows the label when refused, plus an allow button.
            if (permission.granted) {
                row.addView(text(getString(R.string.set_on).uppercase(Locale.ROOT), 11.0f, -11870592, H4D.BOLD))
            } else if (refused && !interactive) {
                row.addView(text(getString(R.string.perm_refused).uppercase(Locale.ROOT), 11.0f, -770210, H4D.BOLD))
            } else if (interactive) {
                if (refused) {
                    row.addView(text(getString(R.string.perm_refused).uppercase(Locale.ROOT), 11.0f, -770210, H4D.BOLD))
                }
                row.addView(
                    button(getString(R.string.perm_allow), Tone.PRIMARY, small = true) {
                        // Only entries with no runtime permission name are marked as asked on tap.
                        if (permission.runtime == null) markAsked(permission.key)
                        permission.ask()
                    },
                    lp(-2),
                )
            }
            row
        }
    }

    private fun permissions(): List<Permission> {
        val list = ArrayList<Permission>()
        // POST_NOTIFICATIONS exists only from API 33. Every runtime request here uses code 17.
        if (Build.VERSION.SDK_INT >= 33) {
            list.add(
                Permission(
                    R.drawable.i_info, R.string.perm_notify, R.string.perm_notify_desc,
                    granted("android.permission.POST_NOTIFICATIONS"), "android.permission.POST_NOTIFICATIONS",
                ) { requestPermissions(arrayOf("android.permission.POST_NOTIFICATIONS"), 17) },
            )
        }
        list.add(
            Permission(
                R.drawable.ic_mic, R.string.perm_mic, R.string.perm_mic_desc,
                granted("android.permission.RECORD_AUDIO"), "android.permission.RECORD_AUDIO",
            ) { requestPermissions(arrayOf("android.permission.RECORD_AUDIO"), 17) },
        )
        // The camera row is left out on devices without any camera.
        if (packageManager.hasSystemFeature("android.hardware.camera.any")) {
            list.add(
                Permission(
                    R.drawable.ic_videocam, R.string.perm_camera, R.string.perm_camera_desc,
                    granted("android.permission.CAMERA"), "android.permission.CAMERA",
                ) { requestPermissions(arrayOf("android.permission.CAMERA"), 17) },
            )
        }
        list.add(
            Permission(
                R.drawable.i_shield, R.string.perm_control, R.string.perm_control_desc,
                Engine.accessibilityEnabled, ask = { showControlHelp() },
            ),
        )
        list.add(
            Permission(
                R.drawable.i_eye, R.string.perm_overlay, R.string.perm_overlay_desc,
                PointerOverlay.available(this), ask = { openSettings("android.settings.action.MANAGE_OVERLAY_PERMISSION") },
            ),
        )
        list.add(
            Permission(
                R.drawable.i_folder, R.string.perm_files, R.string.perm_files_desc,
                FileManager.hasAllFilesAccess,
                ask = {
                    if (Build.VERSION.SDK_INT < 30) {
                        requestPermissions(
                            arrayOf("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"),
                            17,
                        )
                    } else {
                        // If no activity handles the intent, the tap does nothing.
                        try {
                            startActivity(FileManager.permissionIntent())
                        } catch (e: Exception) { }
                    }
                },
            ),
        )
        val power = getSystemService(PowerManager::class.java)
        list.add(
            Permission(
                R.drawable.i_battery, R.string.perm_battery, R.string.perm_battery_desc,
                power.isIgnoringBatteryOptimizations(packageName), ask = { askBatteryExemption() },
            ),
        )
        return list
    }

    private fun permissionsPage(): View {
        val group = column(16)
        group.addView(flowHeader(0))
        val card = card(20, 6)
        card.addView(eyebrow(getString(R.string.perm_title)))
        val title = heading(getString(R.string.perm_heading), 22.0f)
        title.setPadding(0, dp(8), 0, 0)
        card.addView(title)
        val desc = muted(getString(R.string.perm_desc))
        desc.setPadding(0, 0, 0, dp(6))
        card.addView(desc)
        // Read-only rows with the basic set only. Permissions are granted later, after Continue.
        for (row in permissionRows(false, true)) {
            card.addView(row)
        }
        val later = muted(getString(R.string.perm_later), 12.5f)
        later.setPadding(dp(8), dp(6), dp(8), 0)
        card.addView(later)
        val capture = muted(getString(R.string.perm_capture), 12.5f)
        capture.setPadding(dp(8), dp(6), dp(8), dp(10))
        card.addView(capture)
        card.addView(button(getString(R.string.perm_continue), Tone.SOLID, R.drawable.i_arrow_right) { startOnboarding() })
        card.addView(
            PermGuideView(
                card.context,
                listOf(getString(R.string.perm_guide_1), getString(R.string.perm_guide_2), getString(R.string.perm_guide_3)),
            ),
        )
        group.addView(card)
        return page(group, 620)
    }

    private fun pref(key: String, default: Boolean): Boolean = settings.getBoolean(key, default)

    private fun qualityHint(quality: String): String = getString(
        if (quality == "high") R.string.settings_qh_high
        else if (quality == "economy") R.string.settings_qh_economy
        else R.string.settings_qh_balanced,
    )

    private fun rail(): View {
        // Compact screens get tighter item spacing.
        val layout = column(if (compact) 2 else 10)
        layout.setBackgroundColor(-435811832)
        layout.gravity = Gravity.CENTER_VERTICAL
        layout.setPadding(dp(10), dp(8), dp(10), dp(8))
        for (item in tabs()) {
            layout.addView(navItem(item, true))
        }
        return layout
    }

    private fun registerBack() {
        if (Build.VERSION.SDK_INT < 33) return
        onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT) {
            // When handleBack does not consume it, the task goes to the background instead of the
            // activity finishing.
            if (!handleBack()) moveTaskToBack(true)
        }
    }

    /**
     * Recomputed on every render, so rotating or resizing switches layouts: 720dp or wider, or any
     * TV, counts as wide.
     */
    private fun render() {
        wide = resources.configuration.screenWidthDp >= 720 || isTv()
        root.removeAllViews()
        // Etapa atual: idioma, termos, permissoes ou a tela principal
        flow = if (!settings.getBoolean("lang_chosen", false) && !termsAccepted) {
            Flow.LANG
        } else if (!termsAccepted) {
            Flow.GATE
        } else if (flow == Flow.GATE) {
            if (settings.getBoolean("perms_done", false)) Flow.NONE else Flow.PERMS
        } else if (flow == Flow.SHARE && Engine.code.isEmpty()) {
            Flow.NONE
        } else {
            flow
        }
        root.addView(
            when (flow) {
                Flow.LANG -> languagePage()
                Flow.LOGIN -> loginPage()
                Flow.GATE -> termsPage()
                Flow.PERMS -> permissionsPage()
                Flow.SHARE -> sharePage()
                Flow.END -> endPage()
                Flow.NONE -> shell()
            },
        )
        // Posted so the stagger runs only after the new page has been attached to root.
        findPageColumn(root)?.let { column -> column.post { staggerIn(column) } }
        updateKeepScreenOn()
    }

    private fun requestShare() {
        val missing = ArrayList<String>()
        // The microphone is needed only while micOn. Projection is asked only once nothing is
        // missing. The request uses code 10.
        if (micOn && checkSelfPermission("android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
            missing.add("android.permission.RECORD_AUDIO")
        }
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED
        ) {
            missing.add("android.permission.POST_NOTIFICATIONS")
        }
        if (missing.isNotEmpty()) {
            requestPermissions(missing.toTypedArray(), 10)
            return
        }
        askProjection()
    }

    private fun section(title: Int, vararg views: View): View {
        val group = column(8)
        val header = label(getString(title))
        header.setPadding(dp(4), 0, 0, 0)
        group.addView(header)
        val card = card(10, 2)
        for (view in views) {
            card.addView(view)
        }
        group.addView(card)
        return group
    }

    private fun setAvailable(available: Boolean) {
        if (available) {
            // Enabling waits for the notification permission on API 33+, requested with code 14,
            // and returns without enabling.
            if (Build.VERSION.SDK_INT >= 33 &&
                checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissions(arrayOf("android.permission.POST_NOTIFICATIONS"), 14)
                return
            }
            enableDevice()
            return
        }
        val engine = DeviceEngine
        // The enabled flag is cleared before the service and engine stop, then the UI is synced.
        engine.enabled = false
        DeviceService.stop(this)
        engine.stop()
        syncDevice()
    }

    private fun setLanguage(tag: String) {
        // Saved first so the choice survives the locale change that follows.
        settings.edit().putString("lang", tag).apply()
        if (Build.VERSION.SDK_INT >= 33) {
            getSystemService(LocaleManager::class.java).applicationLocales =
                if (tag.isEmpty()) LocaleList.getEmptyLocaleList() else LocaleList.forLanguageTags(tag)
            return
        }
        // Before API 33, recreating rebuilds the screen so the saved language takes effect.
        recreate()
    }
}
