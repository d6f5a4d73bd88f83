package br.com.alletix.suporte

import android.Manifest
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import kotlin.concurrent.thread

/**
 * Main screen: navigation, sharing, device control, consent and settings.
 */
@Suppress("DEPRECATION")
@SuppressLint("GestureBackNavigation", "RestrictedApi")
class MainActivity : Activity(), EngineListener, DeviceListener {

    enum class Tab { ACCESS, DEVICES, MARK, SETTINGS, TEAM }
    enum class Flow { NONE, LANG, GATE, PERMS, LOGIN, SHARE, END }

    /** One entry of the permissions screen. */
    class Permission(
        val icon: Int,
        val title: Int,
        val desc: Int,
        val granted: Boolean,
        val runtime: String? = null,
        val ask: () -> Unit,
    ) {
        /** The runtime permission name, or the title resource when there is none. */
        val key: String get() = runtime ?: title.toString()
    }

    companion object {
        /**
         * Each code routes one result in onActivityResult or onRequestPermissionsResult; they must
         * stay distinct.
         */
        private const val REQ_SHARE_PERMS = 10
        private const val REQ_PROJECTION = 11
        private const val REQ_CAMERA = 12
        private const val REQ_DEVICE_CAPTURE = 13
        private const val REQ_DEV_REFRESH = 14
        private const val REQ_FILES = 15
        private const val REQ_DEV_PROJECTION = 16
        private const val REQ_ONBOARD = 17
        private const val REQ_MIC = 18
    }

    private var tab = Tab.ACCESS
    private var flow = Flow.NONE
    private var endReason = ""
    private var frame: FrameLayout? = null
    private var micOn = true
    private var awaitingFiles = false
    private var pendingMicToggle = false
    private var micSwitchView: Switch? = null
    private var pendingProjection: Triple<String, String, Boolean>? = null
    private val chatLog = mutableListOf<Triple<String, Boolean, Pair<Boolean, String?>>>()

    // consent
    private var consentDialog: Dialog? = null
    private var consentId: String? = null
    private var consentControl = false
    private var consentOperator = ""
    private var helpDialog: Dialog? = null

    // share
    private var shareStatus: TextView? = null
    private var shareDot: View? = null
    private var shareArt: ArtView? = null
    private var sharePeople: TextView? = null
    private var lastStatus: Pair<String, Boolean>? = null
    private var shownSharing = false
    private var pulse: ObjectAnimator? = null
    /** Set when control was asked for while accessibility was off; granted once it is on. */
    private var wantControl = false

    private lateinit var root: FrameLayout

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = FrameLayout(this)
        // Backdrop sits behind the UI.
        val backdrop = FrameLayout(this).apply {
            setBackgroundColor(0xFF060A08.toInt())
            addView(BackdropView(context))
            addView(root)
        }
        frame = backdrop
        setContentView(backdrop)
        // Insets are applied to the content root.
        root.setOnApplyWindowInsetsListener(InsetsListener())
        // Tab.valueOf throws on an unknown name; only names written by onSaveInstanceState are
        // read back here.
        savedInstanceState?.getString("tab")?.let { tab = Tab.valueOf(it) }
        registerBack()
        // The engines hold a single listener each; onStart and onResume assign it again so it
        // points at this instance.
        Engine.listener = this
        DeviceEngine.listener = this
        render()
        handleLink(intent)
        showLastCrash()
        // Refresh the signed-in account in the background.
        if (Account.loggedIn) thread {
            // The callback may arrive off the UI thread, so the repaint is posted to it.
            Engine.refreshAccount { runOnUiThread { render() } }
        }
    }

    // A tapped link reaching an already-running instance must take effect.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleLink(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("tab", tab.name)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        render()
    }

    override fun onStart() {
        super.onStart()
        DeviceEngine.listener = this
        // Only once the terms are accepted.
        if (termsAccepted) {
            DeviceEngine.onForeground()
            if (DeviceEngine.enabled && DeviceEngine.unattendedEnabled) DeviceService.start(this)
        }
    }

    override fun onStop() {
        // Runs before super.onStop so the engine learns of the move to the background first.
        DeviceEngine.onBackground()
        super.onStop()
    }

    @SuppressLint("SetTextI18n")
    override fun onResume() {
        super.onResume()
        Engine.reconnectNow()
        // Back from the accessibility settings: grant the control that was asked for.
        if (wantControl && Engine.accessibilityEnabled && Engine.sharing) {
            wantControl = false
            Engine.setControl(true)
        }
        DeviceEngine.listener = this
        DeviceEngine.reconnectNow()
        // Only one of these branches runs; returning from the files screen takes precedence over
        // everything else.
        if (flow == Flow.PERMS && awaitingFiles) {
            // Returning from the files permission screen.
            awaitingFiles = false; finishOnboarding()
        } else if (flow == Flow.PERMS && Engine.accessibilityEnabled && helpDialog != null) {
            // Control granted on the previous screen: dismiss its explainer.
            helpDialog?.dismiss()
        } else if ((flow == Flow.NONE && tab == Tab.SETTINGS) || flow == Flow.PERMS) {
            // The device state can change while away. Repaint if it matters.
            render()
        } else syncDevice()
        // Show a pending support request, unless a dialog is open.
        DeviceEngine.pending?.takeIf { consentDialog == null && helpDialog == null }
            ?.let { handleRequest(it.id, it.operator) }
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()
    private fun toast(res: Int) = Toast.makeText(this, res, Toast.LENGTH_SHORT).show()

    override fun onBackPressed() { if (!handleBack()) super.onBackPressed() }

    private fun updateKeepScreenOn() {
        val busy = Engine.sharing || DeviceStream.isActive()
        // keep_screen defaults to on; the flag is held only while sharing or while a device stream
        // is active.
        if (busy && pref("keep_screen", true)) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun attachBaseContext(base: Context) {
        val tag = base.getSharedPreferences("settings", MODE_PRIVATE).getString("lang", "") ?: ""
        // Below API 33 the stored language tag is applied by hand; with no stored tag the base
        // context is used unchanged.
        if (Build.VERSION.SDK_INT < 33 && tag.isNotEmpty()) {
            val cfg = Configuration(base.resources.configuration)
            cfg.setLocale(java.util.Locale.forLanguageTag(tag))
            super.attachBaseContext(base.createConfigurationContext(cfg))
        } else super.attachBaseContext(base)
    }

    private fun titleOf(tab: Tab): Int = when (tab) {
        Tab.ACCESS -> R.string.tab_access
        Tab.DEVICES -> R.string.tab_devices
        Tab.MARK -> R.string.tab_mark
        Tab.SETTINGS -> R.string.tab_settings
        Tab.TEAM -> R.string.team_title
    }

    // Top bar: the logo or the tab's title, then the account chip.
    // Compact mode only shortens its padding.
    private fun topBar(showLogo: Boolean): View {
        val bar = row(10)
        if (compact) bar.setPadding(dp(20), dp(6), dp(16), dp(4))
        else bar.setPadding(dp(20), dp(12), dp(16), dp(10))
        if (showLogo) bar.addView(logo(26))
        else bar.addView(heading(getString(titleOf(tab)), 20f))
        // Zero-width spacer with weight 1 pushes the account chip to the far edge.
        bar.addView(View(bar.context), lp(0, 1, 1f))
        bar.addView(accountChip())
        return bar
    }

    private fun toggleCamera() {
        if (Engine.cameraOn) {
            Engine.stopCamera()
            render()
            return
        }
        // The permission result calls toggleCamera again once CAMERA is granted.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), REQ_CAMERA)
            return
        }
        // The share service gets the camera action before the camera is started.
        startService(Intent(this, ShareService::class.java).setAction("br.com.alletix.suporte.CAMERA"))
        // startCamera receives the inverse of cam_back; with the default of true it gets false.
        if (!Engine.startCamera(!pref("cam_back", true))) toast(R.string.camera_fail)
        render()
    }

    private fun toggleUnattended(toggle: Switch) {
        if (DeviceEngine.unattendedEnabled) {
            DeviceEngine.clearUnattended()
            stopService(Intent(this, DeviceService::class.java))
            toggle.isChecked = false
            // The switch's tag holds the view that only shows while unattended access is on.
            (toggle.tag as? View)?.visibility = View.GONE
            return
        }
        askUnattendedPassword(toggle)
    }

    // Open Settings from the hardware Menu key.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Reacting only on ACTION_UP switches the tab once per press, and never while an
        // onboarding or share flow is shown.
        if (event.keyCode == KeyEvent.KEYCODE_MENU && event.action == KeyEvent.ACTION_UP && flow == Flow.NONE) {
            tab = Tab.SETTINGS; render(); return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQ_DEVICE_CAPTURE -> {
                val request = consentId ?: return
                // Cleared before anything else, so a repeated result for the same request finds
                // nothing and returns without answering twice.
                consentId = null
                // A cancelled or empty capture result denies the request outright, with control
                // off as well.
                if (resultCode != RESULT_OK || data == null) { DeviceEngine.respond(request, false, false); return }
                DeviceEngine.respond(request, true, consentControl)
                DeviceEngine.setSessionOperator(consentOperator)
                try {
                    // Hand the grant to the share service.
                    startForegroundService(
                        Intent(this, ShareService::class.java).putExtra("data", data)
                            .putExtra("request", request).putExtra("result_code", resultCode)
                    )
                } catch (t: Throwable) {
                    // If the share service cannot start, the request was already granted, so the
                    // stream is stopped and the session ended instead of being left open.
                    toast(Engine.describe(t)); DeviceStream.stop(endSession = true)
                }
            }
            REQ_PROJECTION -> if (resultCode == RESULT_OK && data != null) {
                // Audio is captured only when the mic toggle is on and RECORD_AUDIO is granted;
                // otherwise sharing starts without sound.
                val withMic = micOn && checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED
                try {
                    // Hand the screen capture to the share service.
                    startForegroundService(Intent(this, ShareService::class.java)
                        .putExtra("data", data).putExtra("mic", withMic))
                } catch (t: Throwable) {
                    Engine.fail(getString(R.string.err_unsupported) + "\n\n" + Engine.describe(t))
                    return
                }
                shareStatus?.text = getString(R.string.starting)
            } else shareStatus?.text = getString(R.string.share_cancelled)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Android delivers empty arrays when a permission request is interrupted, so nothing is
        // marked as asked then.
        if (permissions.isNotEmpty()) markAsked(*permissions)
        when (requestCode) {
            // The projection is asked for whatever the answer was; denied permissions do not stop
            // sharing.
            REQ_SHARE_PERMS -> askProjection()
            // Outside the files step of onboarding, the result only repaints.
            REQ_FILES -> if (flow == Flow.PERMS && awaitingFiles) { awaitingFiles = false; finishOnboarding() } else render()
            // After the permission step, onboarding moves on to asking for control.
            REQ_ONBOARD -> { render(); if (flow == Flow.PERMS) onboardControl() }
            REQ_MIC -> if (pendingMicToggle) {
                pendingMicToggle = false
                // An empty result, from an interrupted request, counts as a denial, and the switch
                // is set back to match.
                val ok = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
                setMic(ok); micSwitchView?.isChecked = ok
                if (!ok) toast(R.string.set_mic_denied)
            }
            REQ_DEV_PROJECTION -> {
                // Without a stored projection result there is nothing to start, so the callback is
                // ignored.
                val (resultCode, data, withMic) = pendingProjection ?: return
                pendingProjection = null
                // If the mic stayed denied, the preference is turned off so the projection starts
                // without audio.
                if (!DeviceAudio.micAllowed(application)) setPref("dev_mic", false)
                startDeviceProjection(resultCode, data, withMic)
            }
            // On a grant, toggleCamera runs again and now passes the permission check; a denial
            // leaves the camera off.
            REQ_CAMERA -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) toggleCamera()
            // A denial leaves the device off, so only its current state is repainted.
            REQ_DEV_REFRESH -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) enableDevice() else syncDevice()
        }
    }

    // ── EngineListener

    override fun onStatus(status: String, active: Boolean) {
        lastStatus = status to active
        // Repaint only when the sharing state changed; later status ticks just
        // update the labels below.
        if (flow == Flow.SHARE && Engine.sharing != shownSharing) render()
        shareStatus?.text = status
        // A radius of 999 dp rounds the dot fully at any size it is given.
        shareDot?.background = round(if (active) 0xFF4ADE80.toInt() else 0xFFFBBF24.toInt(), 999)
        shareArt?.kind = if (active) ArtView.Kind.LIVE else ArtView.Kind.SHARE
        // The old animation is cancelled first so repeated status ticks never stack animators on
        // the dot.
        pulse?.cancel()
        shareDot?.let {
            if (active) {
                pulse = ObjectAnimator.ofFloat(it, View.ALPHA, 1f, 0.3f).apply {
                    // Each fade lasts 900 ms and then reverses, so one full blink takes 1.8 s.
                    duration = 900; repeatCount = ObjectAnimator.INFINITE; repeatMode = ObjectAnimator.REVERSE; start()
                }
            } else it.alpha = 1f
        }
        updateKeepScreenOn()
    }

    override fun onControl(controlled: Boolean) {
        if (flow == Flow.SHARE) render()
    }

    override fun onControlRequest(helperName: String) {
        sheet(
            getString(R.string.control_req_title, helperName),
            body = getString(R.string.control_req_body),
            actions = listOf(
                Triple(getString(R.string.control_allow), Tone.SOLID, { Engine.respondControlRequest(true) }),
                Triple(getString(R.string.control_deny), Tone.GHOST, { Engine.respondControlRequest(false) })
            )
        )
    }

    override fun onFinished(reason: String) {
        pulse?.cancel()
        endReason = reason
        // Show the end screen at once.
        flow = Flow.END
        render()
    }

    override fun onPeople(names: List<String>) {
        sharePeople?.visibility = if (names.isEmpty()) View.GONE else View.VISIBLE
        sharePeople?.text = "\u25cf  " + names.joinToString("  \u00b7  ")
    }

    /**
     * Each message is kept in chatLog as well as drawn.
     */
    override fun onChat(text: String, fromHost: Boolean, fromHelper: Boolean, who: String?) { chatLog += Triple(text, fromHost, fromHelper to who); addChat(text, fromHost, fromHelper, who) }

    // ── DeviceListener

    override fun onDeviceRequest(id: String, operator: String) = runOnUiThread { handleRequest(id, operator) }

    override fun onDeviceControl() = runOnUiThread { render() }

    override fun onDeviceQuality(quality: String) = runOnUiThread { syncDevice() }

    override fun onDeviceSession(active: Boolean, operator: String) = runOnUiThread { updateKeepScreenOn(); syncDevice() }

    override fun onDeviceState(online: Boolean, message: String?) = runOnUiThread { syncDevice() }
}
