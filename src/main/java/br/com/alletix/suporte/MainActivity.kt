/*
 * Runs the app's single main screen, building every view in code and rebuilding it through
 * render() from the activity's fields, the "settings" and "terms" preferences, and the state held
 * by Engine, DeviceEngine, Account and Team. render() first works out the onboarding Flow
 * (language, terms gate, permissions, login, sharing, end screen) and falls back to the tabbed
 * shell when no flow step applies. Network and engine calls run on background threads, and their
 * results come back through runOnUiThread to update views or to call render() again. Permission
 * requests and system screens each use one of the REQ_* codes, and onRequestPermissionsResult and
 * onActivityResult use that code to resume the step that asked. The activity is also the listener
 * for Engine, which shares this screen with a helper who joins by code, and for DeviceEngine,
 * which handles remote access requests to this device; both report back through the callbacks at
 * the end of the class.
 */
package br.com.alletix.suporte

import android.Manifest
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.app.LocaleManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.LocaleList
import android.os.PowerManager
import android.provider.Settings
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.WindowInsets
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import android.window.OnBackInvokedDispatcher
import java.util.Locale
import kotlin.concurrent.thread
import okhttp3.Request
import org.json.JSONObject

/**
 * Main screen: navigation, sharing, device control, consent and settings.
 * Hosts the tabbed shell and receives callbacks from both the sharing engine and the device side.
 * The pages are rebuilt from stored fields and preferences rather than kept alive.
 */
@Suppress("DEPRECATION")
@SuppressLint("GestureBackNavigation", "RestrictedApi")
class MainActivity : Activity(), EngineListener, DeviceListener {

    /**
     * The assist session the server returned. fillSupport reads its "code" and "url"; null means
     * no session exists and the create button shows instead. endAssist, account deletion and
     * logout-driven rebuilds clear it.
     */
    private var assistRoom: JSONObject? = null
    /**
     * Set while onboarding waits on the files permission. Either the REQ_FILES result or the next
     * onResume in the PERMS flow clears it and finishes onboarding, whichever arrives first.
     */
    private var awaitingFiles = false
    /**
     * The share page's chat column and its scroller, replaced each time sharePage runs. While they
     * are null, addChat draws nothing, but chatLog still keeps the message.
     */
    private var chatList: LinearLayout? = null
    private var chatScroll: ScrollView? = null
    /**
     * Fields of the remote connect card, stored so connect() can read and flag them after the card
     * was built.
     */
    private var connectId: EditText? = null
    private var connectPassword: EditText? = null
    /**
     * Set together with consentId and consentOperator just before the capture prompt, so the
     * REQ_DEVICE_CAPTURE result can still answer the right request.
     */
    private var consentControl = false
    /**
     * Non-null while a consent sheet is open. handleRequest ignores new requests until its
     * onDismiss sets it back to null.
     */
    private var consentDialog: Dialog? = null
    private var consentId: String? = null
    /**
     * The saved devices of the signed-in account. Null means not yet loaded, or cleared on login,
     * logout or account deletion; fillDevices then shows a loading or error line.
     */
    private var devices: List<SavedDevice>? = null
    /**
     * Guards loadDevices so only one fetch runs at a time, and tells fillDevices to show "loading"
     * rather than "error".
     */
    private var devicesLoading = false
    /**
     * Filled by checkForUpdate once an update is known; the next tap on the update row opens SITE
     * plus this path instead of checking again.
     */
    private var downloadUrl: String? = null
    private var frame: FrameLayout? = null
    /**
     * The open control-help or disclosure sheet. showControlHelp opens no second one while this is
     * set, and onResume dismisses it once accessibility is on.
     */
    private var helpDialog: Dialog? = null
    /**
     * True while an assistant question is waiting for its reply; askMark drops new questions until
     * showAssistantReply clears it.
     */
    private var markBusy = false
    /**
     * The microphone switch of the settings page, kept so the REQ_MIC permission result can set it
     * to the outcome.
     */
    private var micSwitchView: Switch? = null
    // Referências vivas (atualizadas por syncDevice)
    private var myAvailable: Switch? = null
    private var myDetails: LinearLayout? = null      // identidade + senha + compartilhar
    /**
     * The hint row under the code and password; fitOneScreen gets it as the only row it may hide
     * first.
     */
    private var myHint: View? = null
    private var myId: TextView? = null
    private var myPassword: TextView? = null
    /**
     * Session strip for an active device stream, filled by syncDevice and shown only while
     * DeviceStream.isActive.
     */
    private var mySession: LinearLayout? = null
    private var myStatus: TextView? = null
    /**
     * A support code that came in by link before the terms were accepted; the accept button looks
     * it up afterwards and clears it.
     */
    private var pendingCode: String? = null
    /**
     * Marks that the REQ_MIC result comes from the settings mic switch, so only that request
     * changes the mic setting.
     */
    private var pendingMicToggle = false
    /**
     * Request id, operator name and control choice of a device projection held back until the
     * microphone permission result arrives.
     */
    private var pendingProjection: Triple<String, String, Boolean>? = null
    /**
     * The endless blink on the share status dot; it is cancelled before each new status and when
     * the session ends or is left.
     */
    private var pulse: ObjectAnimator? = null
    /**
     * The content root inside the backdrop. render() empties and refills it, and the window insets
     * are applied to it as padding.
     */
    private lateinit var root: FrameLayout
    /**
     * Views of the share page that onStatus and onPeople update in place without a full rebuild.
     */
    private var shareArt: ArtView? = null
    private var shareControl: Switch? = null
    private var shareDot: View? = null
    private var sharePeople: TextView? = null
    private var shareStatus: TextView? = null
    /**
     * Engine.sharing as it was when the share page was last built; onStatus rebuilds only when the
     * live value differs from this.
     */
    private var shownSharing = false
    /**
     * The support card's container, kept so createAssist and endAssist can refill it without
     * rebuilding the page.
     */
    private var supportBox: LinearLayout? = null
    /** Set when control was asked for while accessibility was off; granted once it is on. */
    private var wantControl = false
    /**
     * Recomputed by each render(): true when the screen is at least 720dp wide or the device is a
     * TV, which switches to the side rail and two columns.
     */
    private var wide = false
    private var tab: Tab = Tab.ACCESS
    private var flow: Flow = Flow.NONE
    /**
     * The device search text, kept in the activity so the query survives each rebuild of the
     * devices page.
     */
    private var deviceFilter = ""
    /** Microfone contribui? Começa ligado. */
    private var micOn = true
    /**
     * The reason text from onFinished, shown by the end page and cleared by leaveFlow.
     */
    private var endReason = ""
    /**
     * The latest status text and whether the session is live. sharePage starts its label and art
     * from it, because a new page has no other record of the status.
     */
    private var lastStatus: Pair<String, Boolean> = Pair("", false)
    /**
     * Replay log of the share chat: message text, whether it is the host's own, and a pair holding
     * the flag that addChat gets as its system argument and the sender's name.
     */
    private val chatLog = mutableListOf<Triple<String, Boolean, Pair<Boolean, String?>>>()
    /**
     * Operator name of the consent that is in progress, passed to DeviceEngine.setSessionOperator
     * once capture is granted.
     */
    private var consentOperator = ""
    /**
     * "login" or "register"; loginPage shows name and phone fields only in "register".
     */
    private var loginMode = "login"
    /**
     * Selected view of the team page: "members" and "access" load their lists, and any other value
     * shows the chat.
     */
    private var teamView = "chat"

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

    /**
     * Request codes for requestPermissions and startActivityForResult. Each code routes its result
     * to one branch of onRequestPermissionsResult or onActivityResult, so two requests must never
     * share a code unless they are meant to resume the same way.
     */
    companion object {
        /**
         * Microphone and notification permissions asked before a screen share; the result always
         * goes on to the capture prompt.
         */
        private const val REQ_SHARE_PERMS = 10
        /**
         * The system screen-capture prompt for sharing this screen with a helper who joined by
         * code.
         */
        private const val REQ_PROJECTION = 11
        private const val REQ_CAMERA = 12
        /**
         * The capture prompt for a device request the user approved; the result answers
         * DeviceEngine.
         */
        private const val REQ_DEVICE_CAPTURE = 13
        /**
         * Notification permission asked when the device is made available; enableDevice runs only
         * if it is granted.
         */
        private const val REQ_DEV_REFRESH = 14
        /**
         * Storage permissions asked during onboarding below API 30; their result finishes
         * onboarding.
         */
        private const val REQ_FILES = 15
        private const val REQ_DEV_PROJECTION = 16
        /**
         * Shared by the onboarding batch and by the Allow buttons in the permission rows; the
         * result re-renders and, in the PERMS flow, moves on to control.
         */
        private const val REQ_ONBOARD = 17
        private const val REQ_MIC = 18

        /** Pads the content root by the system bars and the keyboard; InsetsListener forwards here. */
        @JvmStatic
        fun applyWindowInsets(view: View, insets: WindowInsets): WindowInsets {
            // From API 30 the system bars and the keyboard are combined, so an open keyboard
            // raises the bottom padding to its height and input bars stay visible.
            if (Build.VERSION.SDK_INT >= 30) {
                val bars = insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.ime())
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            } else {
                // Older releases only offer the combined system window insets, which these calls
                // read.
                view.setPadding(insets.systemWindowInsetLeft, insets.systemWindowInsetTop,
                    insets.systemWindowInsetRight, insets.systemWindowInsetBottom)
            }
            // The insets are returned unconsumed, so child views still receive them.
            return insets
        }

        // Team chat: the latest messages of [teamId] as bubbles in [list] (TeamChatPoller repaints through it).
        fun teamChatPaint(list: LinearLayout, teamId: Int, activity: MainActivity) = with(activity) {
            // The list is cleared and drawn again from Team.messages on every call, so each poll
            // simply shows the current state.
            list.removeAllViews()
            // A team with no entry in the map is treated as having no messages.
            val msgs = Team.messages[teamId] ?: emptyList()
            // The empty placeholder is added and the loop below then does nothing.
            if (msgs.isEmpty()) list.addView(muted(getString(R.string.team_chat_empty)))
            // Only the last 60 messages are drawn; with 75 stored, messages 16 to 75 appear.
            msgs.takeLast(60).forEach { m ->
                val body = if (m.kind == "audio") "🎤 ${m.transcript ?: getString(R.string.team_audio)}" else m.text
                // Messages of kind "aviso" get a different text color and border.
                val warn = m.kind == "aviso"
                // Messages from others start with the sender's name on its own line; the user's
                // own show only the body.
                list.addView(text((if (m.mine) "" else m.name + "\n") + body, 14f,
                    if (warn) 0xFFFBBF24.toInt() else 0xFFE6EEE9.toInt()).apply {
                    background = round(
                        if (m.mine) 0x2622C55E else 0x99060A08.toInt(),
                        14,
                        if (warn) 0x88FBBF24.toInt() else if (m.mine) 0x6622C55E else 0x24FFFFFF,
                    )
                    // Bubbles are limited to half the screen width in wide layouts and 78%
                    // otherwise; on a 1080px-wide phone that is 842px.
                    setPadding(dp(12), dp(9), dp(12), dp(9)); setTextIsSelectable(true); maxWidth = (resources.displayMetrics.widthPixels * (if (wide) 0.5f else 0.78f)).toInt()
                    layoutParams = lp(ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                        // The user's own messages sit at the end side and the others at the start
                        // side.
                        gravity = if (m.mine) Gravity.END else Gravity.START }
                })
            }
        }
    }

    /** The onboarding screens. */
    enum class Flow {
        /**
         * The onboarding screens, in the order render() derives them: NONE shows the tab shell,
         * LANG the language picker, GATE the terms, PERMS the permissions, LOGIN the login form,
         * SHARE the live share and END the end screen.
         */
        NONE,
        LANG,
        GATE,
        PERMS,
        LOGIN,
        SHARE,
        END,
    }

    /** The entries of the tab bar. */
    enum class Tab {
        ACCESS,
        DEVICES,
        MARK,
        SETTINGS,
        /**
         * TEAM is not part of tabs(); the team button of the account chip and the account sheet
         * reach it.
         */
        TEAM,
    }

    /**
     * Builds the Access tab from this device's card and a second card: the support card when
     * signed in, otherwise the code entry. On wide screens the two are arranged in two columns,
     * and fitOneScreen then trims the page to one screen height.
     */
    private fun accessPage(): View {
        val body = column(14)
        // One art view is created and placed at the top of the page when narrow, or at the top of
        // the right column when wide.
        val gesture = art(ArtView.Kind.CODE)
        if (!wide) body.addView(gesture)
        val thisCard = thisDeviceCard()
        val second = if (Account.loggedIn) supportCard() else codeCard()
        if (wide) {
            val two = row(20, false)
            val column = column(8)
            column.addView(thisCard)
            // In the wide layout the session strip sits under this device's card; thisDeviceCard
            // adds it inside the card only when narrow.
            mySession?.let { column.addView(it) }
            // The left column gets weight 1.5 on short screens and 1.15 otherwise against 1 on the
            // right, that is 60% or about 53% of the row.
            two.addView(column, lp(0, weight = if (compact) 1.5f else 1.15f))
            val right = column(14)
            right.addView(gesture)
            right.addView(second)
            two.addView(right, lp(0, weight = 1f))
            body.addView(two)
        } else {
            body.addView(thisCard)
            body.addView(second)
        }
        // Runs after the cards exist, because thisDeviceCard has just replaced the my* view
        // references that syncDevice fills.
        syncDevice()
        val scroll = page(body, 1000, wide)
        // myHint is the only optional row handed over, so it is hidden before the art is shrunk.
        return fitOneScreen(scroll, gesture, listOfNotNull(myHint))
    }

    /**
     * Shows the team button and the avatar when signed in, or a single login button otherwise.
     */
    private fun accountChip(): View {
        val user = Account.user
        if (user != null && Account.loggedIn) {
            val group = row(10)
            val team =
                button(
                    getString(R.string.team_title),
                    if (tab == Tab.TEAM) Tone.SOLID else Tone.GHOST,
                    R.drawable.i_team,
                    true,
                ) {
                    // Tapping while already on the Team tab does not rebuild.
                    if (tab != Tab.TEAM) {
                        tab = Tab.TEAM
                        render()
                    }
                }
            // On narrow screens only the icon is shown.
            if (team.resources.configuration.screenWidthDp < 360) {
                team.text = ""
            }
            group.addView(team)
            // The 40dp avatar is made focusable and clickable so it can be reached with keys or
            // the D-pad; a tap opens the account sheet.
            val face = avatar(user, 40)
            face.isFocusable = true
            face.isClickable = true
            face.contentDescription = user.name
            face.tooltipText = user.name
            face.pressable()
            face.setOnClickListener { showAccount() }
            group.addView(face)
            return group
        }
        return button(getString(R.string.login), Tone.PRIMARY, R.drawable.i_user, true) {
            showLogin()
        }
    }

    /**
     * System lines are drawn as centred small text; chat lines become bubbles aligned by sender,
     * and other people's messages are labelled with their name, or the generic technician label
     * when the name is null.
     */
    private fun addChat(message: String, mine: Boolean, system: Boolean, sender: String?) {
        // Nothing is drawn while the share page is not built; onChat has already stored the
        // message in chatLog for replay.
        val list = chatList ?: return
        val view: TextView
        if (system) {
            view = muted(message, 12f)
            view.gravity = Gravity.CENTER
        } else {
            val body = if (mine) message else "${sender ?: getString(R.string.technician)}\n$message"
            view = text(body, 14f)
            view.background =
                round(
                    if (mine) 639812958 else -15524841,
                    14,
                    if (mine) 1713554782 else 318767103,
                )
            view.setPadding(dp(12), dp(9), dp(12), dp(9))
            // Chat bubbles are limited to 70% of the screen width.
            view.maxWidth = (view.resources.displayMetrics.widthPixels * 0.7f).toInt()
            val params = lp(ViewGroup.LayoutParams.WRAP_CONTENT)
            params.gravity = if (mine) Gravity.END else Gravity.START
            view.layoutParams = params
        }
        list.addView(view)
        // Posted so the scroll runs after the new bubble has been laid out; scrolling right away
        // would stop short of it.
        chatScroll?.post { chatScroll?.fullScroll(View.FOCUS_DOWN) }
    }

    /**
     * Drops the cached devices and teams of any earlier account, greets the user by the part of
     * the name before the first space ("Ana Maria" gives "Ana"), then rebuilds and forces a fresh
     * device load.
     */
    private fun afterLogin() {
        devices = null
        Team.clear() // its teams too: the Team tab loads the new account's
        val firstName = Account.user?.name?.substringBefore(" ") ?: ""
        toast(getString(R.string.login_welcome, firstName))
        render()
        loadDevices(true)
    }

    private fun art(kind: ArtView.Kind): ArtView {
        val view = ArtView(this)
        view.kind = kind
        view.visibility = View.VISIBLE
        return view
    }

    /**
     * Opens the system prompt for the battery-optimization exemption when the app is not yet
     * exempt; if no screen handles the intent, nothing happens. When already exempt, a
     * confirmation toast is shown.
     */
    private fun askBatteryExemption() {
        val manager = getSystemService(PowerManager::class.java)!!
        if (!manager.isIgnoringBatteryOptimizations(packageName)) {
            try {
                Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                ).setData(Uri.parse("package:$packageName"))
                    .let { startActivity(it) }
            } catch (_: Exception) {
            }
            return
        }
        toast(R.string.set_battery_ok)
    }

    /** Account deletion dialog. */
    private fun askDeleteAccount() {
        // Nothing opens without a signed-in user.
        val user = Account.user ?: return
        // Accounts with a password must type it; accounts without one must type a confirmation
        // word in capitals.
        val confirm =
            if (user.hasPassword) {
                passwordField(
                    getString(R.string.login_show_password),
                    getString(R.string.delete_password),
                )
            } else {
                field(
                    getString(R.string.delete_confirm_word),
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS,
                )
            }
        val problem = text("", 13f, 0xFFF43F5E.toInt()).apply { visibility = View.GONE }
        val content =
            column(10).apply {
                addView(muted("${user.name} · ${user.email}", 13f))
                addView(confirm)
                addView(problem)
            }
        // Declared before it is assigned so the action lambda can dismiss the very sheet that
        // sheet() returns.
        var sheetDialog: Dialog? = null
        sheetDialog =
            sheet(
                getString(R.string.delete_title),
                content,
                message = getString(R.string.delete_lead),
                actions =
                    listOf(
                        Triple(getString(R.string.delete_title), Tone.DANGER) {
                            val typed = confirm.text.toString()
                            // The deletion call runs off the UI thread; the text is read before
                            // that because views belong to the UI thread.
                            thread {
                                // The typed value is the password or the confirmation word.
                                val message =
                                    if (user.hasPassword) {
                                        Account.deleteAccount(typed, "")
                                    } else {
                                        Account.deleteAccount("", typed)
                                    }
                                runOnUiThread {
                                    // A null message means success: the local team, device and
                                    // assist state is cleared and the shell is rebuilt signed out.
                                    if (message == null) {
                                        sheetDialog?.dismiss()
                                        Team.clear()
                                        devices = null
                                        assistRoom = null
                                        toast(getString(R.string.delete_done))
                                        render()
                                    } else {
                                        problem.text = message
                                        problem.visibility = View.VISIBLE
                                    }
                                }
                            }
                            // The action returns false; on success the sheet is dismissed
                            // explicitly, and on failure it stays open with the error shown.
                            false
                        },
                    ),
            )
    }

    /**
     * Second step of a Google sign-up: asks for a phone number and sends it with the token from
     * googleLogin. note, the email returned by that step, is shown above the field when present.
     */
    private fun askGooglePhone(token: String, note: String?) {
        val phone = field("+55 (11) 91234-5678", InputType.TYPE_CLASS_PHONE)
        // Prefilled with Brazil's country code and a space, so the user types only the rest.
        phone.setText("+55 ")
        val problem = text("", 13f, 0xFFF43F5E.toInt()).apply { visibility = View.GONE }
        val content = column(10)
        if (note != null) {
            content.addView(muted(note, 13f))
        }
        content.addView(label(getString(R.string.login_phone)))
        content.addView(phone)
        content.addView(problem)
        var sheetDialog: Dialog? = null
        sheetDialog =
            sheet(
                getString(R.string.google_phone_title),
                content,
                message = getString(R.string.google_phone_desc),
                actions =
                    listOf(
                        Triple(getString(R.string.login_create), Tone.SOLID) {
                            val number = phone.text.toString()
                            thread {
                                // completeGoogle returns null on success, Account.PENDING for a
                                // sign-up waiting for approval, or an error text.
                                val message = Account.completeGoogle(token, number)
                                runOnUiThread {
                                    if (message == null) {
                                        sheetDialog?.dismiss()
                                        flow = Flow.NONE
                                        afterLogin()
                                    } else {
                                        // A pending account is not an error: the sign-up awaits approval.
                                        val pending = message == Account.PENDING
                                        problem.text = if (pending) getString(R.string.login_pending) else message
                                        // The pending notice uses the same color as other success
                                        // messages, and real errors use the error color.
                                        problem.setTextColor(if (pending) -11870592 else 0xFFF43F5E.toInt())
                                        problem.visibility = View.VISIBLE
                                    }
                                }
                            }
                            false
                        },
                    ),
            )
    }

    /** Pede ao sistema a captura de tela; o resultado chega com o código 11. */
    private fun askProjection() {
        val manager = getSystemService(MediaProjectionManager::class.java)!!
        // From API 34 the capture config limits the prompt to the default display.
        val intent = if (Build.VERSION.SDK_INT >= 34) {
            manager.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay())
        } else {
            manager.createScreenCaptureIntent()
        }
        // The result arrives in onActivityResult with REQ_PROJECTION.
        startActivityForResult(intent, REQ_PROJECTION)
    }

    /**
     * Sets the password for unattended access. It requires the device side to be enabled, online
     * and to have a code, and checks length and repeat before saving. On success it starts
     * DeviceService, asks for the battery exemption, and turns on the switch together with the
     * change-password row stored in its tag.
     */
    private fun askUnattendedPassword(sw: Switch) {
        val code = DeviceEngine.code
        // All three conditions are needed because setUnattended stores the password together with
        // the device code captured here.
        if (!DeviceEngine.enabled || code == null || !DeviceEngine.online) {
            toast(R.string.unattended_wait); return
        }
        val p1 = passwordField(getString(R.string.login_show_password),
            getString(R.string.unattended_pw_hint))
        val p2 = passwordField(getString(R.string.login_show_password),
            getString(R.string.unattended_pw_again))
        val msg = text("", 13f, -770210).apply {
            visibility = View.GONE
        }
        val body = column(10).apply {
            addView(p1)
            addView(p2)
            addView(msg)
        }
        sheet(getString(R.string.unattended_title), body,
            getString(R.string.unattended_msg),
            actions = listOf(Triple(
                getString(R.string.unattended_set), Tone.SOLID,
                {
                    val password = p1.text.toString()
                    when {
                        // The minimum length is 6; "abc12" is refused with the message that names
                        // 6.
                        password.length < 6 -> {
                            msg.text = getString(R.string.unattended_short, 6)
                            msg.visibility = View.VISIBLE
                            false
                        }
                        // The two fields must match exactly, with no trimming.
                        password != p2.text.toString() -> {
                            msg.text = getString(R.string.unattended_mismatch)
                            msg.visibility = View.VISIBLE
                            false
                        }
                        else -> {
                            thread {
                                // Runs off the UI thread; the switch and service are only updated
                                // once it returns.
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

    /**
     * Takes the initials from the first letters of the first two non-blank words ("maria da silva"
     * gives "MD"), draws them in a round clipped frame, and lays the photo on top once it is
     * available.
     */
    private fun avatar(user: Account.User, size: Int): View {
        val initials = user.name.split(" ").filter { it.isNotBlank() }.take(2)
            .joinToString("") { it.first().uppercase() }
        return FrameLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(dp(size), dp(size))
            background = states(
                round(-14498466, 999),
                round(-14498466, 999, -1, 2),
            )
            // With the background as the outline and clipping on, the square photo is cut to the
            // round shape.
            outlineProvider = ViewOutlineProvider.BACKGROUND
            clipToOutline = true
            // Iniciais por baixo: enquanto a foto carrega (e como fallback se não houver).
            addView(text(initials, size * 0.34f, -16575478, H4D.BOLD).apply {
                gravity = Gravity.CENTER
            }, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            val photo = ImageView(this@MainActivity).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
            addView(photo, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            // A cached photo is shown at once; otherwise it is fetched in the background, and if
            // the fetch returns nothing the initials stay visible.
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
    private fun bottomNav(): View = row(6).apply {
        // The second color is limited to a layer 1dp tall, drawing a thin line on top of the bar
        // color.
        background = LayerDrawable(arrayOf(
            ColorDrawable(-435811832), ColorDrawable(318767103)
        )).apply { setLayerHeight(1, dp(1)) }
        setPadding(
            dp(10), dp(8),
            dp(10), dp(8)
        )
        // Every tab gets weight 1, so three tabs each take a third of the bar.
        tabs().forEach { addView(navItem(it, false), lp(0, weight = 1f)) }
    }

    /** Barra de chamada: microfone, câmera e encerrar. */
    private fun callBar(): View = row(10).apply {
        gravity = Gravity.CENTER

        // One control: a 52dp round icon button with a small caption centred under it.
        fun item(icon: Int, label: String, color: Int, action: (View) -> Unit) =
            column(4).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                addView(iconButton(icon, label, 52, color, action))
                addView(text(label, 11.5f, -6246234).apply { gravity = Gravity.CENTER })
            }

        // The microphone control appears only when the engine has a microphone; its icon, text and
        // color follow micEnabled.
        if (Engine.hasMic) {
            val muted = !Engine.micEnabled
            addView(item(
                if (muted) R.drawable.ic_mic_off else R.drawable.ic_mic,
                getString(if (muted) R.string.muted else R.string.mic),
                if (muted) -770210 else -11870592
            ) {
                // render() rebuilds the bar so the icon and caption show the new state.
                Engine.toggleMic()
                render()
            }, lp(0, weight = 1f))
        }
        addView(item(
            if (Engine.cameraOn) R.drawable.ic_videocam else R.drawable.ic_videocam_off,
            getString(if (Engine.cameraOn) R.string.camera_on else R.string.camera),
            if (Engine.cameraOn) -11870592 else -1642775
        ) { toggleCamera() }, lp(0, weight = 1f))
        // Flip appears only while the camera is on.
        if (Engine.cameraOn) addView(item(
            R.drawable.ic_flip_camera, getString(R.string.camera_flip), -1642775
        ) { Engine.switchCamera() }, lp(0, weight = 1f))
        addView(item(
            R.drawable.ic_call_end, getString(R.string.btn_end), -770210
        ) { Engine.stopSharing() }, lp(0, weight = 1f))
    }

    /**
     * Works in two taps: the first asks the server about updates and writes the outcome into the
     * TextView stored in the row's tag; once an update is known, downloadUrl is set and the next
     * tap opens the download.
     */
    private fun checkForUpdate(label: View) {
        val out = label.tag as? TextView
        // Já conferiu e há versão nova: o toque abre o download.
        downloadUrl?.let { openUrl(SITE + it); return }
        // Primeiro toque: consultar.
        out?.setText(R.string.update_checking)
        thread {
            val json = try {
                // The first supported ABI that the server knows is sent; when none matches, the
                // abi parameter is left empty.
                val abi = Build.SUPPORTED_ABIS.firstOrNull {
                    it in setOf("arm64-v8a", "armeabi-v7a", "x86_64")
                }
                val request = Request.Builder()
                    .url(SERVER + "/download/agente/android/atualizacao?atual=0.8.2&abi=" + (abi ?: ""))
                    .build()
                Account.http.newCall(request).execute().use {
                    // A missing body parses as an empty object, so optBoolean("available") is
                    // false and the result reads as "none published".
                    JSONObject(it.body?.string() ?: "{}")
                }
            } catch (e: Exception) {
                // Network or parse failures give null, shown as the failure message.
                null
            }
            runOnUiThread {
                // The order matters: "update" is only read once "available" is true, and any other
                // available reply means this build is the latest.
                when {
                    json == null -> {
                        out?.setText(R.string.update_failed)
                        out?.setTextColor(-770210)
                    }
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

    /**
     * Leaving the login form goes back to the shell without touching any session.
     */
    private fun closeLogin() {
        flow = Flow.NONE
        render()
    }

    /**
     * Code entry card for joining a helper: up to 12 characters, uppercased as typed, and the
     * keyboard's Go key presses the same button.
     */
    private fun codeCard(): View = card(16, 10).apply {
        addView(row(10).apply {
            addView(icon(R.drawable.i_link, 18, -6246234))
            addView(text(
                getString(R.string.code_title), 14.5f, -6246234, H4D.MEDIUM
            ))
        })
        val input = field(
            getString(R.string.code_hint),
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS, true,
            EditorInfo.IME_ACTION_GO
        ).apply {
            // The length cap and the capitals filter apply to typing and to pasted text alike.
            filters = arrayOf(InputFilter.LengthFilter(12), InputFilter.AllCaps())
        }
        val verify = button(
            getString(R.string.btn_continue), Tone.PRIMARY, 0, true
        ) { lookup(input.text.toString(), it as TextView) }
        // "Ir" no teclado equivale ao toque no botão.
        input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO) {
                verify.performClick()
                true
            } else {
                false
            }
        }
        addView(row(10).apply {
            addView(input, lp(0, weight = 1f))
            addView(verify, lp(ViewGroup.LayoutParams.WRAP_CONTENT))
        })
    }

    /**
     * Starts a remote view of another device by its 9-digit id. Only the digits are kept, so "123
     * 456 789" from the grouping watcher becomes "123456789"; eight digits or fewer flag the field
     * instead.
     */
    private fun connect() {
        val id = connectId?.text?.toString()?.filter { it.isDigit() }.orEmpty()
        if (id.length != 9) {
            connectId?.error = getString(R.string.remote_id_invalid)
            connectId?.requestFocus()
            return
        }
        // Conectar exige login.
        if (!Account.loggedIn) {
            // A sheet with only the login action; the id stays in the field for later.
            sheet(getString(R.string.remote_login_title),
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

    /**
     * Card for connecting to another device by id and password; the id and password fields are
     * stored so connect() can read them.
     */
    private fun connectCard(): View = card(22, 14).apply {
        addView(eyebrow(getString(R.string.remote_eyebrow)))
        addView(heading(getString(R.string.remote_title), 22f))
        addView(muted(
            getString(if (Account.loggedIn) R.string.remote_desc else R.string.remote_desc_guest)
        ))
        addView(label(getString(R.string.remote_id_label)))
        val id = field(
            getString(R.string.remote_id_hint), InputType.TYPE_CLASS_PHONE, true,
            EditorInfo.IME_ACTION_NEXT
        ).apply {
            // Agrupa os dígitos de três em três, no máximo nove: "123 456 789".
            addTextChangedListener(PhoneDigitWatcher(this))
        }
        connectId = id
        addView(id)
        addView(label(getString(R.string.remote_pw_label)))
        // The trailing lambda of field runs connect(), like the connect button, when the keyboard
        // action is used.
        connectPassword = field(
            getString(R.string.remote_pw_hint), InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, true, EditorInfo.IME_ACTION_GO
        ) { connect() }
        addView(connectPassword)
        addView(button(
            getString(R.string.remote_connect), Tone.SOLID,
            R.drawable.i_arrow_right, onClick = { connect() }
        ))
    }

    /**
     * Null or empty text is ignored, so nothing is copied and no toast is shown.
     */
    private fun copy(s: String?) {
        if (s.isNullOrEmpty()) return
        getSystemService(ClipboardManager::class.java)!!
            .setPrimaryClip(ClipData.newPlainText("RemoteAid", s))
        toast(R.string.device_copied)
    }

    /**
     * Asks the server to create an assist session with an empty JSON body. The button stays
     * disabled while the call runs; the result either stores the room and refills the support
     * card, or shows an error toast.
     */
    private fun createAssist(button: TextView) {
        button.isEnabled = false
        thread {
            val result: Result<JSONObject> = try {
                Account.http.newCall(Account.request("/api/assist/sessions", JSONObject())).execute().use { response ->
                    val body = response.body?.string()
                    if (response.isSuccessful) Result.success(JSONObject(body ?: "{}"))
                    else Result.failure(Exception(Account.errorOf(body, getString(R.string.err_net))))
                }
            } catch (e: Exception) {
                // Any exception, including an unparsable body, becomes the generic network error.
                Result.failure(Exception(getString(R.string.err_net)))
            }
            runOnUiThread {
                button.isEnabled = true
                result.onSuccess { room ->
                    assistRoom = room
                    // The card is refilled only if it is still present; the room is kept either
                    // way for the next build.
                    supportBox?.let { fillSupport(it) }
                }
                val t = result.exceptionOrNull()
                if (t != null) toast(t.message ?: "")
            }
        }
    }

    /* ---------- screen builders ---------- */
    private fun devicesPage(): View {
        // Builds the Devices tab. The connect card always appears; guests then get a locked card
        // with a login button, while signed-in users get a header with refresh, a search field and
        // the filtered list.
        val root = column(16)
        root.addView(connectCard())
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
            // Guests get no list and no device fetch.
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

        // The list is created before the search field so the watcher can refill it on every change
        // without a full render.
        val list = column(10)
        root.addView(
            field(getString(R.string.devices_search), imeAction = EditorInfo.IME_ACTION_SEARCH).apply {
                setText(deviceFilter)
                addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                    override fun afterTextChanged(s: Editable?) {
                        // Stored on the activity so the query survives the next render.
                        deviceFilter = s?.toString().orEmpty()
                        fillDevices(list)
                    }
                })
            }
        )
        root.addView(list)
        // Only the first visit starts a fetch; once the list is loaded only refresh reloads it.
        if (devices == null) loadDevices(false)
        // Filled at once, showing the loading line, the error line or the cached list.
        fillDevices(list)
        return page(root)
    }

    /**
     * One line of app, OS, device and engine state, followed by the stored last crash when there
     * is one; the settings page copies it to the clipboard.
     */
    private fun diagnostics(): String =
        getSharedPreferences("diag", MODE_PRIVATE).run {
            buildString {
                append("RemoteAid 0.8.2")
                append(" | Android ").append(Build.VERSION.RELEASE)
                append(" (API ").append(Build.VERSION.SDK_INT).append(")")
                append(" | ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL)
                append(" | TV=").append(isTv())
                append(" | a11y=").append(Engine.accessibilityEnabled)
                append(" | device=").append(DeviceEngine.enabled).append("/").append(DeviceEngine.online)
                append(" | unattended=").append(DeviceEngine.unattendedEnabled)
                // last_crash is written by showLastCrash.
                getString("last_crash", null)?.let { append("\n\n").append(it) }
            }
        }

    /**
     * With accessibility on, control is granted at once. Otherwise the switch is turned back off
     * and wantControl is set, so onResume can grant control after the user enables the service
     * from the help sheet.
     */
    private fun enableControl() {
        if (Engine.accessibilityEnabled) Engine.setControl(true)
        else {
            shareControl?.isChecked = false
            wantControl = true
            showControlHelp()
        }
    }

    /**
     * onForeground runs right after enabling, so incoming requests show as the consent sheet here
     * rather than as a notification.
     */
    private fun enableDevice() {
        DeviceEngine.enabled = true
        // Turned on from this screen: requests come to the consent sheet, not as a notification.
        DeviceEngine.onForeground()
        syncDevice()
    }

    /**
     * Clears the room locally first so the card updates at once, then deletes it on the server in
     * the background; a failure there is ignored. Without a code nothing happens.
     */
    private fun endAssist() {
        val code = assistRoom?.optString("code")?.takeIf { it.isNotEmpty() } ?: return
        assistRoom = null
        supportBox?.let { fillSupport(it) }
        thread {
            try {
                Account.http.newCall(Account.request("/api/assist/sessions/$code", method = "DELETE")).execute().close()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * End screen: logo-only header, the end art, the reason from onFinished and a back button that
     * resets the session.
     */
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

    /**
     * Rebuilds only the device list, from the cached devices and the current filter, without a
     * full render.
     */
    private fun fillDevices(list: LinearLayout) {
        list.removeAllViews()
        val all = devices
        if (all == null) {
            list.addView(muted(getString(if (devicesLoading) R.string.devices_loading else R.string.devices_error)))
            return
        }
        // The query is trimmed and lowercased. "Sala 12" matches a name containing "sala 12", or a
        // code containing the digits "12".
        val q = deviceFilter.trim().lowercase()
        val shown = all.filter {
            // A query without digits searches codes for a single NUL character instead of an empty
            // string, which contains() would match in every code.
            if (q.isEmpty()) true
            else it.name.lowercase().contains(q) ||
                    it.code.contains(q.filter(Char::isDigit).ifEmpty { "\u0000" })
        }.sortedWith(DEVICES_ONLINE_FIRST.thenName())
        // An empty result says "no devices" when the account has none, and "no match" when the
        // filter removed them all.
        if (shown.isEmpty()) {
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
            // The icon and the status label both change color with the device's online state.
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
            // A tap opens the viewer with the saved code and name; openDevice strips the code to
            // its digits.
            tile.setOnClickListener { openDevice(d.code, d.name) }
            list.addView(tile)
        }
    }

    /**
     * Fills the support card from assistRoom: without a room, a description and a create button;
     * with one, the code, the link, copy and share actions, a watch link and an end button.
     */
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
        // optString gives an empty string when a key is missing, so the card still builds.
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
                        // Shares the link and code as plain text through the system chooser.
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
        box.addView(button(getString(R.string.assist_end), Tone.DANGER) { endAssist() })
    }

    /**
     * Looks for the page's column so render() can animate its children. The first ScrollView
     * found, searching depth first, gives its child's first child; other views are searched child
     * by child.
     */
    private fun findPageColumn(root: View): ViewGroup? {
        if (root is ScrollView) return (root.getChildAt(0) as? ViewGroup)?.getChildAt(0) as? ViewGroup
        if (root is ViewGroup) for (i in 0 until root.childCount) {
            // A child that yields no column is skipped, so the first match in child order is
            // returned.
            return findPageColumn(root.getChildAt(i)) ?: continue
        }
        return null
    }

    /**
     * Marks onboarding done so render() never shows PERMS again, then goes to the shell and makes
     * the device available, or just tells DeviceEngine the app is in front when already enabled.
     */
    private fun finishOnboarding() {
        settings.edit().putBoolean("perms_done", true).apply()
        flow = Flow.NONE
        render()
        if (!DeviceEngine.enabled) setAvailable(true) else DeviceEngine.onForeground()
    }

    /**
     * The listener gets the sized cards and the art so it can trim them on each layout pass.
     */
    private fun fitOneScreen(scroll: ScrollView, art: ArtView, sizedCards: List<View>): ScrollView {
        // Hides the optional rows, then shrinks and finally hides the art, until the page fits.
        scroll.viewTreeObserver.addOnGlobalLayoutListener(FitOneScreenListener(scroll, sizedCards, art, this))
        return scroll
    }

    /**
     * Header of the flow screens: step 0 shows only the logo; higher steps add the code chip when
     * there is a code, step 2 adds a close button, and the steps indicator follows.
     */
    private fun flowHeader(step: Int): View {
        val wrap = column(14)
        wrap.addView(
            row(10).apply {
                addView(logo(28))
                // A zero-width view with weight 1 pushes the chip and close button to the end.
                addView(View(context), lp(0, 1, 1f))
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

    /**
     * Keys of every permission asked so far; a missing preference gives an empty set.
     * permissionRows uses it to tell "refused" from "never asked".
     */
    private val askedPermissions: Set<String>
        get() = settings.getStringSet("perm_asked", emptySet()) ?: emptySet()

    /**
     * Short screens, under 480dp high, use the compact card and navigation sizes.
     */
    private val compact: Boolean get() = resources.configuration.screenHeightDp < 480

    /**
     * Also read directly by attachBaseContext for "lang", which runs before these getters can be
     * used.
     */
    private val settings: SharedPreferences get() = getSharedPreferences("settings", MODE_PRIVATE)
    /**
     * The Mark tab is shown unless it has been turned off.
     */
    private val markEnabled: Boolean get() = settings.getBoolean("mark_tab", true)

    /**
     * Terms count as accepted from version 1; the settings reset writes 0, which brings the gate
     * back.
     */
    private val termsAccepted: Boolean get() = termsPrefs.getInt("version", 0) >= 1
    private val termsPrefs: SharedPreferences get() = getSharedPreferences("terms", MODE_PRIVATE)

    /**
     * Runs Google sign-in and reports back through done: an error text on failure, null otherwise.
     * Without a client id, or when the native flow fails, it falls back to the website's Google
     * login in a browser.
     */
    private fun googleLogin(done: (String?) -> Unit) {
        // No client id: log in through the site's Google page in a browser instead.
        fun fallback() {
            // The website gets the browser-login address as path plus query; a path /a with query
            // b=1 gives "/a?b=1", encoded as %2Fa%3Fb%3D1 in the next parameter.
            val back = Uri.parse(Account.browserLoginUrl())
            val next = back.path + "?" + back.query
            val url = "$SITE/auth/google?next=${Uri.encode(next)}"
            // The in-app browser is tried first; only if it cannot open is the external browser
            // used.
            if (!GoogleSignIn.openInAppBrowser(this, url)) openUrl(url)
            done(null)
        }

        thread {
            // The client id is loaded off the UI thread; a null id selects the browser fallback.
            val clientId = GoogleSignIn.loadClientId()
            runOnUiThread {
                if (clientId == null) {
                    fallback()
                } else {
                    GoogleSignIn.start(this, clientId, { email ->
                        thread {
                            val result = Account.googleLogin(email)
                            runOnUiThread {
                                // Three outcomes: an error for the form, a phone step that opens
                                // the phone sheet, or a finished login.
                                when {
                                    result.error != null -> done(result.error)
                                    result.phoneStep != null -> {
                                        done(null)
                                        askGooglePhone(result.phoneStep, result.email)
                                    }
                                    else -> {
                                        done(null)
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

    /**
     * True when the given runtime permission is currently granted.
     */
    private fun granted(p: String) = checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED

    /**
     * Back order: the login form closes; the end screen, or the share page before sharing starts,
     * is left; any tab other than Access goes back to Access. A live share or the Access tab
     * returns false, so the caller moves the task to the back.
     */
    private fun handleBack(): Boolean {
        when {
            flow == Flow.LOGIN -> { closeLogin(); return true }
            flow == Flow.END || (flow == Flow.SHARE && !Engine.sharing) -> { leaveFlow(); return true }
            flow == Flow.NONE && tab != Tab.ACCESS -> { tab = Tab.ACCESS; render(); return true }
        }
        return false
    }

    /**
     * Handles three kinds of intent: the control-help action, the return of the browser login with
     * a one-time token, and any other link whose last path segment is taken as a support code.
     */
    private fun handleLink(intent: Intent?) {
        if (intent?.action == "br.com.alletix.suporte.CONTROL_HELP") {
            showControlHelp()
            return
        }
        if (intent == null) return
        val link = intent.data ?: return
        // Return from the browser login: one-time token -> session.
        if (link.scheme == "help4desk" && link.host == "entrar") {
            val token = link.getQueryParameter("t") ?: return
            // The data is cleared so that calling handleLink again with the same Intent, as
            // onCreate does after a recreate, finds no token to reuse.
            intent.data = null
            thread {
                val error = Account.finishBrowserLogin(token)
                runOnUiThread {
                    if (error == null) { flow = Flow.NONE; afterLogin() } else toast(error)
                }
            }
            return
        }
        // A link ending in "/c/ABC123" gives the code "ABC123".
        val code = link.lastPathSegment ?: return
        // Links are ignored during a live share rather than starting a second session.
        if (Engine.sharing) return
        // The code waits in pendingCode until the terms are accepted.
        if (!termsAccepted) { pendingCode = code; return }
        lookup(code)
    }

    /**
     * Routes a device access request: one is handled at a time, requests approved in advance start
     * capture at once with control if accessibility is on, and the rest get the consent sheet.
     */
    private fun handleRequest(id: String, name: String) {
        if (consentDialog != null) return
        val pending = DeviceEngine.pending
        // A request approved in advance skips the consent dialog.
        if (pending != null && pending.preapproved) {
            DeviceEngine.pending = null
            startDeviceProjection(id, name, Engine.accessibilityEnabled)
            return
        }
        showConsent(id, name)
    }

    /**
     * Leanback marks a TV, which render() treats as wide.
     */
    private fun isTv() = packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)

    /**
     * First-run language screen: the same prompt in three languages and one button per language.
     */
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

        card.addView(View(card.context), lp(height = dp(4)))

        // Each button records that a language was chosen, moves to the terms gate and applies the
        // locale. Below API 33 setLanguage recreates the activity, whose onCreate renders; from 33
        // the page is rendered here.
        listOf("pt" to "Português", "en" to "English", "es" to "Español").forEach { (code, label) ->
            card.addView(button(label, Tone.PRIMARY) {
                settings.edit().putBoolean("lang_chosen", true).apply()
                flow = Flow.GATE
                setLanguage(code)
                if (Build.VERSION.SDK_INT >= 33) render()
            })
        }

        column.addView(card, lp())
        return page(column, 480)
    }

    /**
     * Tears down a share session completely: stops sharing, leaves, clears the code, reason, chat,
     * pending control request and animation, and resets the mic choice to on before returning to
     * the shell.
     */
    private fun leaveFlow() {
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

    /**
     * A clickable text link with a pressed state, used for terms, privacy and forgot-password.
     */
    private fun link(label: String, click: () -> Unit): TextView =
        text(label, 13f, 0xFF4ADE80.toInt(), H4D.MEDIUM).apply {
            isFocusable = true
            isClickable = true
            setPadding(0, dp(6), 0, dp(6))
            background = states(round(0, 6), round(0x1A22C55E, 6))
            setOnClickListener { click() }
        }

    /**
     * Fetches saved devices in the background unless a fetch is running, or, when force is false,
     * a list is already cached.
     */
    private fun loadDevices(force: Boolean) {
        if (devicesLoading || (!force && devices != null)) return
        devicesLoading = true
        thread {
            val list = Account.devices()
            runOnUiThread {
                devicesLoading = false
                // A failed fetch keeps the previous list; if there was none, fillDevices shows the
                // error line.
                if (list != null) devices = list
                // Rebuilds only while signed out or on the Devices tab, so a fetch ending
                // elsewhere does not reset the current page.
                if (!Account.loggedIn || tab == Tab.DEVICES) render()
            }
        }
    }

    /**
     * Login and sign-up form: register mode adds name and phone, login mode adds the forgot link;
     * email and Google login share the error box.
     */
    private fun loginPage(): View {
        val registerMode = loginMode == "register"
        val form = column(16)

        form.addView(row(10).apply {
            addView(logo(26))
            addView(View(context), lp(0, 1, 1f))
            addView(iconButton(R.drawable.i_x, getString(R.string.help_close), sizeDp = 42, tint = 0xFFA0B0A6.toInt()) { closeLogin() })
        })

        val box = card(22, 14)
        box.addView(eyebrow(getString(R.string.login_eyebrow)))
        box.addView(heading(getString(R.string.login_title), 22f))

        // Switching mode rebuilds the whole page through showLogin, so the fields start empty
        // again.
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
        // Both states use the same look, so a field marked in error keeps it whether or not it is
        // focused.
        val errorBox = states(
            round(0x26F43F5E, 12, 0xFFF43F5E.toInt(), 2),
            round(0x26F43F5E, 12, 0xFFF43F5E.toInt(), 2),
        )
        // Both fields reset the error box whenever either input changes.
        val clearError = ClearErrorWatcher(errorText, email, password, errorBox, this)
        email.addTextChangedListener(clearError)
        password.addTextChangedListener(clearError)

        if (registerMode) {
            box.addView(label(getString(R.string.login_name)))
            box.addView(name)
        }

        box.addView(label(getString(R.string.login_email)))
        box.addView(email)

        if (registerMode) {
            box.addView(label(getString(R.string.login_phone)))
            box.addView(phone)
        }

        box.addView(label(getString(R.string.login_password)))
        box.addView(password)

        // "Esqueci a senha" só aparece no modo de entrar.
        if (!registerMode) {
            box.addView(link(getString(R.string.login_forgot)) {
                forgotPasswordClick(email, this, errorText, password, errorBox, form)
            }.apply {
                gravity = Gravity.END
                layoutParams = lp()
            })
        }

        box.addView(errorText)

        // Built with an empty action so the real listener, set next, can pass the button itself to
        // sendLogin.
        val submit = button(getString(if (registerMode) R.string.login_create else R.string.login), Tone.SOLID, R.drawable.i_arrow_right) {}
        submit.setOnClickListener { onSendClick(email, password, submit, registerMode, name, this, errorText, errorBox, phone, it) }
        // Done on the password keyboard submits like the button.
        password.setOnEditorActionListener { v, actionId, event ->
            onPasswordEditorAction(email, password, submit, registerMode, name, this, errorText, errorBox, phone, v, actionId, event)
        }
        box.addView(submit)

        box.addView(text(getString(R.string.login_terms), 12f, 0xFF6C7D73.toInt()).apply { gravity = Gravity.CENTER })
        box.addView(row(14).apply {
            gravity = Gravity.CENTER
            addView(link(getString(R.string.set_terms)) { openTerms(this@MainActivity) }.apply { textSize = 12.5f })
            addView(link(getString(R.string.set_privacy)) { openPrivacy(this@MainActivity) }.apply { textSize = 12.5f })
        })

        box.addView(row(10).apply {
            addView(View(context).apply { setBackgroundColor(0x24FFFFFF) }, lp(0, dp(1), 1f))
            addView(text(getString(R.string.login_or), 12f, 0xFF6C7D73.toInt()))
            addView(View(context).apply { setBackgroundColor(0x24FFFFFF) }, lp(0, dp(1), 1f))
        })

        box.addView(button(getString(R.string.login_google), Tone.GHOST, R.drawable.ic_google) {
            onGoogleClick(this, errorText, email, password, errorBox, it)
        })

        form.addView(box)
        return page(form, 520)
    }

    /**
     * Sends a reset request for the typed email together with the app's current language. The
     * email needs only an "@". The response status is not read, so any completed call shows the
     * sent message, and only an exception shows the network error.
     */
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
                Account.http.newCall(Account.request("/api/auth/forgot", body)).execute().close()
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

    /**
     * Forwards the login button tap to sendLogin.
     */
    private fun onSendClick(
        email: EditText,
        password: EditText,
        send: TextView,
        registerMode: Boolean,
        name: EditText,
        activity: MainActivity,
        error: TextView,
        errorFieldBg: StateListDrawable,
        phoneInput: EditText,
        view: View,
    ) {
        sendLogin(email, password, send, registerMode, name, activity, error, errorFieldBg, phoneInput)
    }

    /**
     * Only the Done key submits; other keyboard actions return false and keep their default
     * handling.
     */
    private fun onPasswordEditorAction(
        email: EditText,
        password: EditText,
        send: TextView,
        registerMode: Boolean,
        name: EditText,
        activity: MainActivity,
        error: TextView,
        errorFieldBg: StateListDrawable,
        phoneInput: EditText,
        view: TextView,
        actionId: Int,
        event: KeyEvent?,
    ): Boolean {
        if (actionId != EditorInfo.IME_ACTION_DONE) {
            return false
        }
        sendLogin(email, password, send, registerMode, name, activity, error, errorFieldBg, phoneInput)
        return true
    }

    /**
     * Opens the terms page of the website.
     */
    private fun openTerms(activity: MainActivity) {
        activity.openUrl("$SITE/termos")
    }

    private fun openPrivacy(activity: MainActivity) {
        activity.openUrl("$SITE/privacidade")
    }

    /**
     * Disables the Google button until googleLogin calls back, so repeated taps do not start
     * several sign-ins.
     */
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

    /**
     * Re-enables the button and shows an error only when one came back; a null result leaves the
     * form untouched.
     */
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

    /**
     * Validates the form and sends a login or a registration in the background. The disabled
     * button doubles as an in-flight flag, so the button and the keyboard path cannot send twice.
     */
    private fun sendLogin(
        emailInput: EditText,
        passwordInput: EditText,
        loginButton: TextView,
        registerMode: Boolean,
        nameInput: EditText,
        activity: MainActivity,
        error: TextView,
        errorFieldBg: StateListDrawable,
        phoneInput: EditText,
    ) {
        val email =
            emailInput.text
                .toString()
                .trim()
        val password = passwordInput.text.toString()
        // A request is already running while the button is disabled.
        if (!loginButton.isEnabled) {
            return
        }
        // Both email and password are required; registration also requires a non-blank name, while
        // the phone is sent as typed.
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
                        phoneInput.text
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
                    // A pending registration is shown as a success-styled notice, not an error.
                    Account.PENDING -> showLoginMessage(error, activity, emailInput, passwordInput, errorFieldBg, activity.getString(R.string.login_pending), true)
                    else -> showLoginMessage(error, activity, emailInput, passwordInput, errorFieldBg, err)
                }
            }
        }
    }

    /**
     * Shows a message in the form's message box, styled for success or error with a matching icon,
     * animates it in, and marks the email and password fields only for errors.
     */
    private fun showLoginMessage(
        text: TextView,
        activity: MainActivity,
        emailInput: EditText,
        passwordInput: EditText,
        errorFieldBg: StateListDrawable,
        message: String,
        success: Boolean = false,
    ) {
        text.text = message
        text.setTextColor(if (success) -11870592 else -154449)
        text.background =
            activity.round(
                if (success) 438486366 else 653541214,
                12,
                if (success) 1713554782 else -1712046242,
            )
        // mutate() gives this drawable its own state, so the tint does not change the same icon
        // used elsewhere.
        val icon = activity.getDrawable(if (success) R.drawable.i_check else R.drawable.i_info)!!.mutate()
        icon.setBounds(0, 0, activity.dp(18), activity.dp(18))
        icon.setTint(if (success) -11870592 else -770210)
        text.setCompoundDrawablesRelative(icon, null, null, null)
        text.visibility = View.VISIBLE
        text.enter()
        markFields(emailInput, passwordInput, errorFieldBg, activity, !success)
    }

    /**
     * Clears local team and device data, ends an active assist room, and signs out on a background
     * thread before rebuilding.
     */
    private fun logout() {
        Team.clear()
        if (assistRoom?.optString("code")?.takeIf { it.isNotEmpty() } != null) {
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

    /**
     * Checks a support code before the lookup: surrounding spaces are trimmed, and fewer than 6
     * characters, as in "ab12", only shows a toast.
     */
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
        // The optional button shows the verifying state until showLookupResult restores it.
        button?.isEnabled = false
        button?.text = getString(R.string.verifying)
        thread { lookupWork(code, this, button) }
    }

    private fun lookupWork(
        code: String,
        activity: MainActivity,
        button: TextView?,
    ) {
        // Engine.lookup returns an error text, or null when the code is valid.
        val err = Engine.lookup(code)
        activity.runOnUiThread { showLookupResult(button, activity, err) }
    }

    /**
     * An error goes into a sheet; success attaches the listener, accepts with the stored device
     * name and opens the share flow with an empty chat.
     */
    private fun showLookupResult(button: TextView?, activity: MainActivity, err: String?) {
        button?.isEnabled = true
        button?.text = activity.getString(R.string.btn_continue)
        if (err != null) {
            activity.sheet(activity.getString(R.string.code_title), message = err, actions = emptyList())
            return
        }
        Engine.listener = activity
        // Before accept: its first status (connecting) is told at once and must not be overwritten.
        activity.lastStatus = Pair(activity.getString(R.string.status_ready), false)
        Engine.accept(activity.termsPrefs.getString("name", "") ?: "")
        activity.chatLog.clear()
        activity.flow = Flow.SHARE
        activity.render()
    }

    /**
     * Adds to the stored set; keys that are already in it stay only once.
     */
    private fun markAsked(vararg permissions: String) {
        settings.edit().putStringSet("perm_asked", askedPermissions + permissions).apply()
    }

    /**
     * One tab entry with icon and label. dense is the side rail variant, with a minimum height of
     * 64dp, or 52dp and tighter padding on short screens.
     */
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

    /**
     * Rebuilds only when the tab really changes.
     */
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

    /**
     * Forwards the send button tap to askMark.
     */
    private fun onMarkSendClick(input: EditText, activity: MainActivity, messages: LinearLayout, scroll: ScrollView, view: View) {
        askMark(input, activity, messages, scroll)
    }

    /**
     * Only the Send key sends; other keyboard actions return false.
     */
    private fun onMarkEditorAction(
        input: EditText,
        activity: MainActivity,
        messages: LinearLayout,
        scroll: ScrollView,
        view: TextView,
        actionId: Int,
        keyEvent: KeyEvent?,
    ): Boolean {
        if (actionId != EditorInfo.IME_ACTION_SEND) {
            return false
        } else {
            askMark(input, activity, messages, scroll)
            return true
        }
    }

    /**
     * Each scroll helper jumps to the end; callers post them so the jump runs after layout.
     */
    private fun scrollToBottom(s: ScrollView) {
        s.fullScroll(View.FOCUS_DOWN)
    }

    private fun scrollToBottomAgain(s: ScrollView) {
        s.fullScroll(View.FOCUS_DOWN)
    }

    private fun scrollReplyToBottom(s: ScrollView) {
        s.fullScroll(View.FOCUS_DOWN)
    }

    /**
     * Builds the Mark chat: history bubbles in a scroller that fills the remaining height, with an
     * input bar below that is capped at 760dp and 20dp narrower than the screen on each side.
     */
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
            // The greeting appears only while the history is empty and is never stored in it.
            messages.addView(markBubble(getString(R.string.mark_hello), false))
        }
        for (message: Mark.Message in Mark.history) {
            messages.addView(markBubble(message.text, message.mine))
        }
        val input: EditText = field(getString(R.string.mark_hint), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, imeAction = EditorInfo.IME_ACTION_SEND)
        val send: View =
            iconButton(
                R.drawable.ic_send,
                getString(R.string.send),
                50,
                -11870592,
            ) { }
        send.setOnClickListener { onMarkSendClick(input, this, messages, scroll, it) }
        input.setOnEditorActionListener { view, actionId, keyEvent -> onMarkEditorAction(input, this, messages, scroll, view, actionId, keyEvent) }
        // Posted so the page opens scrolled to the newest message once laid out.
        scroll.post { scrollToBottom(scroll) }
        val screen: LinearLayout = column()
        screen.addView(scroll, lp(height = 0, weight = 1f))
        val bar = FrameLayout(screen.context)
        val inputRow = row(10)
        inputRow.addView(input, lp(0, weight = 1f))
        inputRow.addView(send)
        // The bar width is the smaller of screen width minus 40dp and 760dp; a 1080px screen at
        // density 3 gives 960px.
        bar.addView(
            inputRow,
            FrameLayout.LayoutParams(minOf(bar.resources.displayMetrics.widthPixels - dp(40), dp(760)), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL),
        )
        bar.setPadding(0, dp(8), 0, dp(12))
        screen.addView(bar)
        return screen
    }

    /**
     * Sends one question to the assistant: blank input or a question still pending is ignored. The
     * question is stored in the history and drawn at once, and a typing line stays until the reply
     * arrives.
     */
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

    /**
     * Asks in the app's current UI language, off the UI thread.
     */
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

    /**
     * Removes the typing line and shows the reply, or an error bubble in a different color. The
     * reply is stored on success; on failure the question is removed from the history.
     */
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
                // markBusy allows only one question at a time, so the last entry here is the
                // question askMark added.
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

    /**
     * A selectable bubble up to 55% of the screen width when wide and 80% otherwise; lp(-2) is
     * WRAP_CONTENT.
     */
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

    // Onboarding: controle remoto (acessibilidade) e depois arquivos
    private fun onboardControl() {
        // With accessibility already on, onboarding goes straight to files.
        if (Engine.accessibilityEnabled) {
            onboardFiles()
            return
        }
        // Stored under the title resource id as text, the same key Permission.key uses for entries
        // without a runtime name.
        markAsked(R.string.perm_control.toString())
        // The callback runs when the help sheet closes, and continues only if the user is still in
        // PERMS.
        showControlHelp {
            if (flow == Flow.PERMS) onboardFiles()
        }
    }

    /**
     * Last onboarding step: with all-files access already granted onboarding ends at once;
     * otherwise access is requested and onboarding ends when the request returns.
     */
    private fun onboardFiles() {
        val manager = FileManager.INSTANCE
        if (manager.hasAllFilesAccess) {
            finishOnboarding()
            return
        }
        markAsked(R.string.perm_files.toString())
        // Rendered first so the files row shows as asked while the request is open.
        render()
        // Below API 30, files access is the two runtime storage permissions, requested with
        // REQ_FILES. awaitingFiles tells later code that this request belongs to onboarding.
        if (Build.VERSION.SDK_INT < 30) {
            awaitingFiles = true
            requestPermissions(
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                REQ_FILES,
            )
            return
        }
        try {
            awaitingFiles = true
            startActivity(manager.permissionIntent())
        } catch (e: Exception) {
            // If no screen can handle the request, onboarding finishes without files access.
            awaitingFiles = false
            finishOnboarding()
        }
    }

    /**
     * Opens a saved or team device in the viewer, with no password and the given label; guests are
     * sent to login first.
     */
    private fun openDevice(code: String, label: String) {
        if (!Account.loggedIn) { showLogin(); return }
        // So os digitos do codigo
        val digits = buildString {
            for (element in code) {
                if (element.isDigit()) append(element)
            }
        }
        ViewerActivity.open(this, digits, "", label)
    }

    /**
     * Opens the app's own page of the given settings screen, then the general screen if that
     * fails; if both fail nothing happens.
     */
    private fun openSettings(action: String) {
        try {
            startActivity(Intent(action).setData(Uri.parse("package:$packageName")))
        } catch (e: Exception) {
            try { startActivity(Intent(action)) } catch (e: Exception) { }
        }
    }

    /**
     * Opens a link in whatever app handles it, with a toast when none is installed.
     */
    private fun openUrl(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            toast(R.string.no_browser)
        }
    }

    /**
     * Chooses the page builder for the current tab.
     */
    private fun pageFor(tab: Tab): View = when (tab) {
        Tab.ACCESS -> accessPage()
        Tab.DEVICES -> devicesPage()
        Tab.MARK -> markPage()
        Tab.SETTINGS -> settingsPage()
        Tab.TEAM -> teamPage()
    }

    // Linhas de permissao: estado (ativa / recusada) e, se interativo, botao de permitir
    private fun permissionRows(interactive: Boolean = true, basicOnly: Boolean = false): List<View> {
        // Onboarding asks for the basic list with no buttons; Settings shows the full list with
        // buttons.
        val items = if (basicOnly) basicPermissions() else permissions()
        return items.map { permission ->
            val row = row(12)
            row.setPadding(dp(8), dp(10), dp(8), dp(10))
            // Refused means not granted but asked before, as recorded by markAsked.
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
            // Granted shows ON. Refused shows REFUSED. In interactive rows a refused entry keeps
            // its Allow button, while a non-interactive row that was never asked shows no status.
            if (permission.granted) {
                row.addView(text(getString(R.string.set_on).uppercase(Locale.ROOT), 11.0f, -11870592, H4D.BOLD))
            } else if (refused && !interactive) {
                row.addView(text(getString(R.string.perm_refused).uppercase(Locale.ROOT), 11.0f, -770210, H4D.BOLD))
            } else if (interactive) {
                if (refused) {
                    row.addView(text(getString(R.string.perm_refused).uppercase(Locale.ROOT), 11.0f, -770210, H4D.BOLD))
                }
                row.addView(
                    button(getString(R.string.perm_allow), Tone.PRIMARY, compact = true) {
                        // Entries without a runtime permission produce no permission result, so
                        // they are recorded as asked at the tap.
                        if (permission.runtime == null) markAsked(permission.key)
                        permission.ask()
                    },
                    lp(-2),
                )
            }
            row
        }
    }

    /**
     * The rows in display order: notifications from API 33, microphone, camera on devices that
     * have one, then remote control, overlay, files and battery.
     */
    private fun permissions(): List<Permission> {
        val list = ArrayList<Permission>()
        // POST_NOTIFICATIONS exists only from API 33. Every runtime request here uses REQ_ONBOARD.
        if (Build.VERSION.SDK_INT >= 33) {
            list.add(
                Permission(
                    R.drawable.i_info, R.string.perm_notify, R.string.perm_notify_desc,
                    granted(Manifest.permission.POST_NOTIFICATIONS), Manifest.permission.POST_NOTIFICATIONS,
                ) { requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_ONBOARD) },
            )
        }
        list.add(
            Permission(
                R.drawable.ic_mic, R.string.perm_mic, R.string.perm_mic_desc,
                granted(Manifest.permission.RECORD_AUDIO), Manifest.permission.RECORD_AUDIO,
            ) { requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQ_ONBOARD) },
        )
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            list.add(
                Permission(
                    R.drawable.ic_videocam, R.string.perm_camera, R.string.perm_camera_desc,
                    granted(Manifest.permission.CAMERA), Manifest.permission.CAMERA,
                ) { requestPermissions(arrayOf(Manifest.permission.CAMERA), REQ_ONBOARD) },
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
                PointerOverlay.available(this), ask = { openSettings(Settings.ACTION_MANAGE_OVERLAY_PERMISSION) },
            ),
        )
        list.add(
            Permission(
                R.drawable.i_folder, R.string.perm_files, R.string.perm_files_desc,
                FileManager.INSTANCE.hasAllFilesAccess,
                ask = {
                    if (Build.VERSION.SDK_INT < 30) {
                        requestPermissions(
                            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            REQ_ONBOARD,
                        )
                    } else {
                        try {
                            startActivity(FileManager.INSTANCE.permissionIntent())
                        } catch (e: Exception) { }
                    }
                },
            ),
        )
        // The battery entry counts as granted once the app is exempt from battery optimization.
        val power = getSystemService(PowerManager::class.java)!!
        list.add(
            Permission(
                R.drawable.i_battery, R.string.perm_battery, R.string.perm_battery_desc,
                power.isIgnoringBatteryOptimizations(packageName), ask = { askBatteryExemption() },
            ),
        )
        return list
    }

    /**
     * Onboarding permissions page: status-only rows of the basic list, two notes, a continue
     * button that starts the requests, and a guide.
     */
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

    /**
     * Reads a boolean setting with its default.
     */
    private fun pref(key: String, default: Boolean): Boolean = settings.getBoolean(key, default)

    /**
     * Unknown quality values get the balanced description.
     */
    private fun qualityHint(quality: String): String = getString(
        if (quality == "high") R.string.settings_qh_high
        else if (quality == "economy") R.string.settings_qh_economy
        else R.string.settings_qh_balanced,
    )

    /**
     * Vertical tab rail of the wide layout, with tighter spacing on short screens.
     */
    private fun rail(): View {
        val layout = column(if (compact) 2 else 10)
        layout.setBackgroundColor(-435811832)
        layout.gravity = Gravity.CENTER_VERTICAL
        layout.setPadding(dp(10), dp(8), dp(10), dp(8))
        for (item in tabs()) {
            layout.addView(navItem(item, true))
        }
        return layout
    }

    /**
     * From API 33 back gestures come through this callback, and anything handleBack leaves
     * unhandled moves the task to the back instead of closing the activity.
     */
    private fun registerBack() {
        if (Build.VERSION.SDK_INT < 33) return
        onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT) {
            if (!handleBack()) moveTaskToBack(true)
        }
    }

    /**
     * The one rebuild path: recomputes the layout class, derives the flow step from stored
     * progress, replaces everything under root, animates the new page in and updates
     * keep-screen-on.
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
        // Posted so the stagger runs on laid-out children.
        findPageColumn(root)?.let { column -> column.post { staggerIn(column) } }
        updateKeepScreenOn()
    }

    /**
     * Asks for the microphone (only while micOn) and for notifications (from API 33) before
     * sharing; when neither is missing, the capture prompt opens at once.
     */
    private fun requestShare() {
        val missing = ArrayList<String>()
        // The microphone is needed only while micOn. Projection is asked only once nothing is
        // missing. The request uses REQ_SHARE_PERMS.
        if (micOn && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.RECORD_AUDIO)
        }
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            missing.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        if (missing.isNotEmpty()) {
            requestPermissions(missing.toTypedArray(), REQ_SHARE_PERMS)
            return
        }
        askProjection()
    }

    /**
     * A titled settings group: a label followed by a card holding the given views.
     */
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

    /**
     * Turning on may first ask for notifications from API 33, resuming through REQ_DEV_REFRESH;
     * turning off stops the service and the engine and refreshes the device card.
     */
    private fun setAvailable(available: Boolean) {
        if (available) {
            // Enabling waits for the notification permission on API 33+, requested with
            // REQ_DEV_REFRESH, and returns without enabling.
            if (Build.VERSION.SDK_INT >= 33 &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_DEV_REFRESH)
                return
            }
            enableDevice()
            return
        }
        DeviceEngine.enabled = false
        DeviceService.stop(this)
        DeviceEngine.stop()
        syncDevice()
    }

    /**
     * Stores the tag and applies it: an empty tag means the system language. From API 33
     * LocaleManager applies it; below that the activity is recreated and attachBaseContext applies
     * the stored tag.
     */
    private fun setLanguage(tag: String) {
        settings.edit().putString("lang", tag).apply()
        if (Build.VERSION.SDK_INT >= 33) {
            getSystemService(LocaleManager::class.java)!!.applicationLocales =
                if (tag.isEmpty()) LocaleList.getEmptyLocaleList() else LocaleList.forLanguageTags(tag)
            return
        }
        recreate()
    }

    /** Liga ou desliga o microfone e grava a escolha nas preferências. */
    private fun setMic(on: Boolean) {
        // Both keys are written together because the settings switch reads them both, and
        // startDeviceProjection reads dev_mic.
        setPref("mic_default", on)
        setPref("dev_mic", on)
        micOn = on
        // Audio is only turned on when the microphone is allowed.
        DeviceAudio.setMic(on && DeviceAudio.micAllowed(application))
    }

    /**
     * Writes one boolean setting.
     */
    private fun setPref(key: String, value: Boolean) = settings.edit().putBoolean(key, value).apply()

    /**
     * Builds Settings: account, this device (name, availability, unattended access), permissions,
     * control, video, audio, general and about; most switches write their preference directly.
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
                it.addView(button(getString(R.string.delete_title), Tone.DANGER) { askDeleteAccount() })
            } else column(10).also {
                // sem sessão: convite para entrar
                it.setPadding(dp(8), dp(8), dp(8), dp(8))
                it.addView(muted(getString(R.string.set_account_desc)))
                it.addView(button(getString(R.string.login), Tone.PRIMARY, R.drawable.i_user, true) { showLogin() })
            }
        ))

        // Equipamento: o nome que o suporte vê e a disponibilidade do aparelho.
        val nameField = field(getString(R.string.device_name_hint)).also {
            // The field saves on every change, trimmed and cut to 40 characters; typing 45
            // characters stores only the first 40, while the field itself keeps all 45.
            it.setText(termsPrefs.getString("name", ""))
            // corta espaços e limita o nome a 40 caracteres a cada tecla
            it.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) =
                    termsPrefs.edit().putString(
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
        // The toggle's own callback is empty; the row's click goes to toggleUnattended, which sets
        // the switch only after the password is set or cleared.
        val unattendSwitch = unattendRow.second
        unattendRow.first.setOnClickListener { toggleUnattended(unattendSwitch) }

        val changePwdBtn = actionRow(
            R.drawable.i_key,
            getString(R.string.unattended_change),
            null
        ) { askUnattendedPassword(unattendSwitch) }.first
        // Change password is only shown while unattended access is on.
        changePwdBtn.visibility =
            if (DeviceEngine.unattendedEnabled) View.VISIBLE else View.GONE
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

        // ctl_default is the starting value of the control switch in the consent sheet.
        col.addView(section(R.string.settings_control,
            toggleRow(
                getString(R.string.settings_control_default), null, pref("ctl_default", true)
            ) { setPref("ctl_default", it) }.first
        ))

        // Vídeo: qualidade de transmissão e câmera padrão.
        val qhint = muted(qualityHint(settings.getString("quality", "balanced") ?: "balanced"), 12.5f).also {
            // Shows the description of the stored quality and is updated when another one is
            // picked.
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
                    settings.getString("quality", "balanced") ?: "balanced"
                ) {
                    // Stored, described and sent to the stream at once.
                    settings.edit().putString("quality", it).apply()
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
                // The switch is set from the REQ_MIC result, not here.
                pendingMicToggle = true
                requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQ_MIC)
            } else setMic(ligar)
        }
        // Kept so the REQ_MIC result can set the switch.
        micSwitchView = micRow.second

        val sysAudioRow = toggleRow(getString(R.string.settings_dev_system),
            getString(R.string.settings_dev_audio_hint),
            pref("dev_system_audio", true) && DeviceAudio.systemAvailable
        ) {
            // Stored and applied to DeviceAudio at once.
            setPref("dev_system_audio", it)
            DeviceAudio.setSystem(it)
        }.first
        // Sem áudio do sistema disponível, a linha fica esmaecida e não aceita toque.
        sysAudioRow.isEnabled = DeviceAudio.systemAvailable
        // Without system audio the row is dimmed and disabled, and its switch starts off.
        sysAudioRow.alpha = if (DeviceAudio.systemAvailable) 1f else 0.5f
        col.addView(section(R.string.settings_audio, micRow.first, sysAudioRow))

        // Idioma do app e opções gerais.
        val currentLang = settings.getString("lang", "") ?: ""
        // Language choice, Mark tab and keep-screen-on; the Mark toggle re-renders so the tab
        // appears or disappears.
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
                markEnabled
            ) { setPref("mark_tab", it); render() }.first,
            toggleRow(getString(R.string.set_keep_screen), getString(R.string.set_keep_screen_desc),
                pref("keep_screen", true)
            ) { setPref("keep_screen", it); updateKeepScreenOn() }.first
        ))

        // The row's second value is its subtitle TextView, stored in the tag for checkForUpdate to
        // write into.
        val updateRow = actionRow(
            R.drawable.i_download, getString(R.string.update_check),
            getString(R.string.settings_about_text, "0.8.2")
        ) { checkForUpdate(it) }
        col.addView(section(R.string.settings_about,
            updateRow.first.also { it.tag = updateRow.second },
            actionRow(R.drawable.i_shield, getString(R.string.set_terms), null) { openUrl("$SITE/termos") }.first,
            actionRow(R.drawable.i_lock, getString(R.string.set_privacy), null) { openUrl("$SITE/privacidade") }.first,
            actionRow(R.drawable.i_check, getString(R.string.settings_terms_btn), null) {
                // Resetting the terms version to 0 and stopping DeviceEngine brings the terms gate
                // back on render.
                termsPrefs.edit().putInt("version", 0).apply()
                DeviceEngine.stop()
                render()
            }.first,
            actionRow(R.drawable.i_info, getString(R.string.set_diag), getString(R.string.set_diag_desc)) {
                // Copies the diagnostics line for support.
                copy(diagnostics())
            }.first
        ))

        return page(col)
    }

    /**
     * Share screen: status line, either mic choice and share button before sharing or the call bar
     * and control switch during it, plus a chat replayed from chatLog.
     */
    private fun sharePage(): View {
        val col = column(16)
        col.addView(flowHeader(if (Engine.sharing) 3 else 2))

        // Recorded so onStatus rebuilds only when the sharing state changes.
        shownSharing = Engine.sharing
        // The art starts in its live form when the last status was active.
        shareArt = art(if (lastStatus.second) ArtView.Kind.LIVE else ArtView.Kind.SHARE)
        col.addView(shareArt)

        val card = card(20, 10)

        card.addView(row(10).also {
            shareDot = dot(0xFFFBBF24.toInt(), 10)
            it.addView(shareDot)
            shareStatus = text(lastStatus.first, 15f, 0xFFE6EEE9.toInt(), H4D.MEDIUM)
            it.addView(shareStatus, lp(0, weight = 1f))
        })

        sharePeople = muted("", 12.5f).apply { visibility = View.GONE }
        card.addView(sharePeople)

        if (!Engine.sharing) {
            // The mic switch starts on only if micOn and the mic_default setting are both true.
            val mic = toggleRow(getString(R.string.mic_check), null, micOn && pref("mic_default", true)) { micOn = it }.first
            // micOn follows the value the switch shows, so the share request uses the same choice.
            micOn = micOn && pref("mic_default", true)
            card.addView(mic)
            card.addView(
                button(getString(R.string.btn_share), Tone.SOLID, R.drawable.i_screen_share) { requestShare() }
            )
        } else {
            card.addView(callBar())
            // The subtitle says control is active, is left out when accessibility is on, or warns
            // that it is off.
            val controlRow = toggleRow(
                getString(R.string.control_check),
                when {
                    Engine.controlOn -> getString(R.string.control_active)
                    Engine.accessibilityEnabled -> null
                    else -> getString(R.string.settings_a11y_off)
                },
                Engine.controlOn
            ) { if (it) enableControl() else Engine.setControl(false) }
            // Kept so enableControl can turn the switch back off when accessibility is missing.
            shareControl = controlRow.second
            card.addView(controlRow.first)
        }
        col.addView(card)

        // Chat.
        val chat = card(18, 10)
        chat.addView(text(getString(R.string.chat_title), 15f, 0xFFE6EEE9.toInt(), H4D.BOLD))

        // New chat views replace the old ones that addChat writes to.
        chatList = column(8)
        chatScroll = ScrollView(chat.context).also {
            it.addView(chatList)
            it.isVerticalScrollBarEnabled = false
        }
        chat.addView(chatScroll, lp(height = dp(220)))
        // Replays the stored messages into the new list.
        chatLog.forEach { (body, mine, who) -> addChat(body, mine, who.first, who.second) }

        val input = field(getString(R.string.chat_hint), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
            imeAction = EditorInfo.IME_ACTION_SEND)
        val send = {
            Engine.chat(input.text.toString())
            input.setText("")
        }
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
        if (tab == Tab.MARK && !markEnabled) tab = Tab.ACCESS
        // Equipe e Equipamentos exigem login.
        if ((tab == Tab.TEAM || tab == Tab.DEVICES) && !Account.loggedIn) tab = Tab.ACCESS
        // The current tab's page goes into a frame between the bars.
        val content = FrameLayout(this).apply {
            addView(pageFor(tab))
        }
        // Narrow layout: top bar, page, bottom navigation.
        if (!wide) {
            return column().apply {
                addView(topBar(true))
                addView(content, lp(height = 0, weight = 1f))
                addView(bottomNav())
            }
        }
        // Tela larga: trilho lateral no lugar da barra de baixo.
        return LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            // A 108dp rail and a 1dp divider, both full height (-1 is MATCH_PARENT), on the left
            // of the page column.
            addView(rail(), lp(dp(108), -1))
            addView(View(context).apply { setBackgroundColor(0x12FFFFFF) }, lp(dp(1), -1))
            addView(column().apply {
                addView(topBar(true))
                addView(content, lp(height = 0, weight = 1f))
            }, lp(0, -1, 1f))
        }
    }

    /**
     * Account sheet with team, web panel and logout; each action returns true.
     */
    private fun showAccount() {
        val u = Account.user ?: return
        sheet(u.name, message = u.email, actions = listOf(
            Triple(getString(R.string.team_title), Tone.PRIMARY) { tab = Tab.TEAM; render(); true },
            Triple(getString(R.string.account_panel), Tone.GHOST) { openUrl("$SITE/painel"); true },
            Triple(getString(R.string.logout), Tone.DANGER) { logout(); true },
        ))
    }

    private fun showConsent(id: String, operator: String) {
        val wrap = column(8)
        // Controle remoto pré-ligado por padrão (pref ctl_default), se a acessibilidade estiver ativa.
        var wantsControl = Engine.accessibilityEnabled && pref("ctl_default", true)
        // The row starts on when accessibility is on and control is allowed by default;
        // wantsControl follows the switch.
        val (controlRow, toggle) = toggleRow(
            getString(R.string.consent_control),
            if (Engine.accessibilityEnabled) null else getString(R.string.consent_control_hint),
            wantsControl,
        ) { wantsControl = it }
        // Without accessibility the control row is dimmed and disabled.
        if (!Engine.accessibilityEnabled) { controlRow.isEnabled = false; controlRow.alpha = 0.55f }
        wrap.addView(controlRow)
        val actions = mutableListOf(
            Triple(getString(R.string.consent_allow), Tone.SOLID) {
                // Allow starts the capture prompt; the answer goes to DeviceEngine when the
                // REQ_DEVICE_CAPTURE result arrives.
                startDeviceProjection(id, operator, wantsControl); true },
            Triple(getString(R.string.consent_deny), Tone.DANGER) {
                // Deny answers with no access and no control.
                DeviceEngine.respond(id, false, false); true },
        )
        if (!Engine.accessibilityEnabled) {
            // The enable action returns false, and is only added when accessibility is off.
            actions.add(Triple(getString(R.string.consent_enable), Tone.GHOST)
            { showControlHelp(); false })
        }
        // onDismiss clears consentDialog so the next request can be shown.
        consentDialog = sheet(getString(R.string.consent_title, operator),
            wrap, getString(R.string.consent_body), false, actions,
            onDismiss = { consentDialog = null })
    }

    // Ativação do controle remoto — consentimento de acessibilidade é OBRIGATÓRIO e
    // exige interação real do usuário (uma vez por instalação, registrado em prefs).
    private fun showControlHelp(after: (() -> Unit)? = null) {
        // Only one help or disclosure sheet at a time.
        if (helpDialog != null) return
        // The accessibility disclosure must be accepted once, stored as a12y consent, before the
        // steps sheet ever opens.
        val consented = settings.getBoolean("a11y_consent", false)
        if (!consented) {
            // Dismissing the disclosure opens the steps if it was accepted, or runs after
            // directly; cancelling also drops any pending control request.
            helpDialog = sheet(getString(R.string.a11y_disclosure_title),
                message = getString(R.string.a11y_disclosure), actions = listOf(
                    Triple(getString(R.string.a11y_disclosure_ok), Tone.SOLID)
                    { settings.edit().putBoolean("a11y_consent", true).apply(); true },
                ), onDismiss = {
                    helpDialog = null
                    if (settings.getBoolean("a11y_consent", false)) showControlHelp(after) else after?.invoke()
                }, onCancel = { wantControl = false })
            return
        }
        // Both actions return false, so the steps sheet stays open while the user visits settings;
        // onResume dismisses it in the PERMS flow.
        helpDialog = sheet(getString(R.string.help_title),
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
        // Shows a crash report stored by the crash guard once, prefixed with its environment text;
        // with no "crash" entry nothing happens.
        val sp = getSharedPreferences("diag", Context.MODE_PRIVATE)
        val report = sp.getString("crash", null) ?: return
        val env = sp.getString("env", "") ?: ""
        val merged = "$env\n\n$report"
        // Copia para a gaveta persistente "último crash" e consome o pendente (não repete).
        sp.edit().remove("crash").putString("last_crash", merged).apply()
        val text = text(merged, 11f, 0xFFA0B0A6.toInt(), H4D.MONO)
        text.setTextIsSelectable(true)
        sheet(getString(R.string.crash_title), text,
            actions = listOf(Triple(getString(R.string.crash_copy), Tone.PRIMARY) { copy(merged); true }))
    }

    /**
     * Opens the login form in the given mode.
     */
    private fun showLogin(mode: String = "login") { loginMode = mode; flow = Flow.LOGIN; render() }

    // Sem permissão de microfone (com "dev_mic" ligado), pede primeiro e guarda o pedido pendente.
    private fun startDeviceProjection(id: String, operator: String, withControl: Boolean) {
        // With the dev_mic setting on but the microphone not allowed, the permission is asked
        // first and this call resumes from its result.
        if (pref("dev_mic", true)) {
            if (!DeviceAudio.micAllowed(application)) {
                // Kept so the projection can resume once the REQ_DEV_PROJECTION permission result
                // arrives.
                pendingProjection = Triple(id, operator, withControl)
                requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQ_DEV_PROJECTION)
                return
            }
        }
        // Stored before the prompt, so onActivityResult knows which request to answer.
        consentId = id
        consentOperator = operator
        consentControl = withControl
        // Android 14+: captura restrita à tela padrão.
        val mpm = getSystemService(MediaProjectionManager::class.java)!!
        val intent = if (Build.VERSION.SDK_INT >= 34)
            mpm.createScreenCaptureIntent(
                MediaProjectionConfig.createConfigForDefaultDisplay())
        else mpm.createScreenCaptureIntent()
        // The consent fields are set before launching so the REQ_DEVICE_CAPTURE result can still
        // read who asked and whether control was granted.
        startActivityForResult(intent, REQ_DEVICE_CAPTURE)
    }

    // Onboarding: permissões BÁSICAS pendentes de uma vez; sem pendências, segue para o controle.
    private fun startOnboarding() {
        // Entries whose runtime is null have no runtime permission to request and are dropped; the
        // rest go out together under REQ_ONBOARD.
        val pending = basicPermissions().filter { !it.granted }.mapNotNull { it.runtime }
        // All pending runtime permissions go out in one request; the result continues into
        // onboardControl.
        if (pending.isNotEmpty()) { requestPermissions(pending.toTypedArray(), REQ_ONBOARD); return }
        onboardControl()
    }

    /**
     * Three-step indicator; with active 2, steps 1 and 2 are highlighted and step 3 is dim.
     */
    private fun steps(active: Int): View = row(6).apply {
        val labels = listOf(R.string.step_terms, R.string.step_share, R.string.step_live)
        labels.forEachIndexed { i, r ->
            val on = i + 1 <= active
            addView(text("${i + 1}  ${getString(r)}", 12f,
                if (on) 0xFF4ADE80.toInt() else 0xFF6C7D73.toInt(), H4D.BOLD).apply {
                gravity = Gravity.CENTER
                background = round(
                    if (on) 0x1F22C55E else 0x00000000,
                    999,
                    if (on) 0x5522C55E else 0x12FFFFFF,
                )
                setPadding(dp(8), dp(6), dp(8), dp(6))
            }, lp(0, weight = 1f))
        }
    }

    /** The page's children fade and slide in one after another. */
    private fun staggerIn(group: ViewGroup) {
        // Each child starts 40 ms after the previous one, so the fifth (i = 4) starts at 160 ms.
        for (i in 0 until group.childCount) group.getChildAt(i).enter(i * 40L)
    }

    /**
     * Keeps the container in supportBox and fills it at once.
     */
    private fun supportCard(): View = card(20, 12).also { supportBox = it }.also { fillSupport(it) }

    /**
     * Updates this device's card in place from DeviceEngine: switch, dimming, id, password,
     * status, and the session strip while a stream is active.
     */
    private fun syncDevice() {
        val on = DeviceEngine.enabled
        myAvailable?.isChecked = on
        myDetails?.alpha = if (on) 1f else 0.45f
        val code = DeviceEngine.code
        myId?.text = if (on && code != null) {
            // The dashes of formatCode are shown as spaces; a disabled device or a missing code
            // shows placeholders.
            DeviceService.formatCode(code).replace("-", " ")
        } else "— — —"
        myPassword?.text = DeviceEngine.accessPassword
        myStatus?.let {
            // First match wins: off, then refused login, then online with a code, otherwise
            // connecting.
            val (label, color) = when {
                !on -> getString(R.string.mine_off) to 0xFF6C7D73.toInt()
                DeviceEngine.authFailed -> getString(R.string.mine_refused) to 0xFFF43F5E.toInt()
                DeviceEngine.online && code != null -> getString(R.string.mine_online) to 0xFF4ADE80.toInt()
                else -> getString(R.string.mine_connecting) to 0xFFFBBF24.toInt()
            }
            it.text = "●  ${label.uppercase(Locale.ROOT)}"
            it.setTextColor(color)
        }
        // Rebuilt on every sync, since the stream can start or stop at any time.
        mySession?.let { s ->
            s.removeAllViews()
            val streaming = DeviceStream.isActive
            s.visibility = if (streaming) View.VISIBLE else View.GONE
            if (streaming) {
                s.background = round(
                    0x1F22C55E,
                    14,
                    0x5522C55E,
                )
                s.setPadding(dp(14), dp(if (wide) 6 else 10), dp(14), dp(if (wide) 6 else 10))
                // Ending the session stops the stream and ends it on the operator's side too.
                val end = button(getString(R.string.device_session_end), Tone.DANGER,
                    R.drawable.i_power, true) { DeviceStream.stop(true) }
                // Wide: indicador + texto + botão em UMA linha. Estreito: o botão vai abaixo.
                s.addView(row(10).apply {
                    addView(dot(0xFF4ADE80.toInt(), 10))
                    addView(text(getString(R.string.device_session,
                        DeviceEngine.sessionOperator.ifEmpty { getString(R.string.technician) }),
                        14f, 0xFFE6EEE9.toInt(), H4D.MEDIUM).apply { maxLines = 2 }, lp(0, weight = 1f))
                    if (wide) addView(end, lp(-2))
                })
                // Turning control on without accessibility resyncs the switch back off and opens
                // the guide.
                val ctl = toggleRow(getString(if (wide) R.string.perm_control else R.string.device_control_check), null,
                    DeviceStream.controlAllowed) { on ->
                    // Ligar controle remoto sem a acessibilidade ativa: abre o guia no ato.
                    if (on && !Engine.accessibilityEnabled) { syncDevice(); showControlHelp() }
                    else DeviceStream.setControl(on)
                }.first
                if (wide) ctl.setPadding(dp(8), dp(2), dp(8), dp(2))
                s.addView(ctl)
                if (!PointerOverlay.available(this)) s.addView(
                    button(getString(R.string.device_overlay_btn), Tone.GHOST) {
                        try { startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                            .setData(Uri.parse("package:$packageName"))) } catch (_: Exception) {} })
                if (!wide) s.addView(end) // estreito: botão na base
            }
        }
    }

    /**
     * Visible tabs: Access, then Devices when signed in, Mark when enabled, then Settings.
     */
    private fun tabs(): List<Triple<Tab, Int, Int>> = listOfNotNull(
        Triple(Tab.ACCESS, R.drawable.i_screen_share, R.string.tab_access),
        if (Account.loggedIn) Triple(Tab.DEVICES, R.drawable.i_monitor, R.string.tab_devices) else null,
        if (markEnabled) Triple(Tab.MARK, R.drawable.i_sparkle, R.string.tab_mark) else null,
        Triple(Tab.SETTINGS, R.drawable.i_sliders, R.string.tab_settings),
    )

    // ── Chat da equipe ──
    private fun teamChat(teamId: Int, wrap: LinearLayout) {
        // Team chat with send and polling. Sending runs in the background, pulls the latest
        // messages, and repaints with a toast on error.
        val list = column(8); wrap.addView(list)
        fun paint() = teamChatPaint(list, teamId, this)
        paint()
        val field = field(getString(R.string.chat_hint),
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
            imeAction = EditorInfo.IME_ACTION_SEND)
        // Envia em segundo plano e repinta a conversa na thread de UI.
        val send = {
            val msg = field.text.toString().trim()
            if (msg.isNotEmpty()) {
                // The field is cleared before the send starts, so a failed message is not
                // restored.
                field.setText("")
                thread {
                    val err = Team.send(teamId, msg)
                    Team.pull(teamId)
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
        wrap.addView(row(10).apply {
            addView(field, lp(0, weight = 1f))
            addView(iconButton(R.drawable.ic_send, getString(R.string.send), 50, 0xFF4ADE80.toInt()) { send() })
        })
        // Polling suave enquanto este card está na árvore.
        list.post(TeamChatPoller(list, teamId, this))
    }

    /**
     * Team tab: loads teams the first time, shows a notice without teams, and otherwise shows a
     * team picker, a header, a view switch and the body for the chosen view.
     */
    private fun teamPage(): View {
        val page = column(16)

        val teams = Team.teams
        if (teams == null) {
            // Lista em carregamento — busca e aguarda.
            page.addView(muted(getString(R.string.devices_loading)))
            // Rebuilds after loading only if the user is still on the Team tab of the shell.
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

        // The selected team, or the first when the selection is missing.
        val team = teams.firstOrNull { it.id == Team.selected } ?: teams.first()

        // Vários — uma aba escolhe a equipe; sozinho, só aparece.
        if (teams.size > 1) {
            // The picker only appears with more than one team; picking stores the id and
            // re-renders.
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
        // The chat is shown unless another view was chosen.
        when (teamView) {
            "members" -> thread {
                // Members load in the background and fill the body when they arrive; null shows
                // the error line.
                val members = Team.members(team.id)
                runOnUiThread {
                    body.removeAllViews()
                    if (members == null) { body.addView(muted(getString(R.string.devices_error))); return@runOnUiThread }
                    for (m in members) {
                        val r = teamRow()
                        r.addView(icon(R.drawable.i_user, 20,
                            if (m.pending) 0xFF6C7D73.toInt() else 0xFF4ADE80.toInt()))
                        r.addView(column(2).apply {
                            addView(text(m.name, 15f, 0xFFE6EEE9.toInt(), H4D.MEDIUM).apply { maxLines = 1 })
                            addView(muted(m.email, 12f).apply { maxLines = 1 })
                        }, lp(0, weight = 1f))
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
                // Accesses load the same way; an empty list shows a notice, and each row opens the
                // device.
                val accesses = Team.accesses(team.id)
                runOnUiThread {
                    body.removeAllViews()
                    if (accesses == null) { body.addView(muted(getString(R.string.devices_error))); return@runOnUiThread }
                    if (accesses.isEmpty()) body.addView(muted(getString(R.string.team_no_access)))
                    // Online no topo; o resto na ordem que veio.
                    for (acc in accesses.sortedWith(ACCESS_ONLINE_FIRST)) {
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
        // Shared background and padding of member and access rows.
        background = states(round(0x99060A08.toInt(), 14, 0x24FFFFFF),
            round(0x1AFFFFFF, 14, 0xFF22C55E.toInt(), 2))
        setPadding(dp(14), dp(12), dp(14), dp(12))
    }

    /**
     * Terms gate: the items, links to the full text, an optional name, and an accept button
     * enabled only by the checkbox.
     */
    private fun termsPage(): View {
        val page = column(18)
        page.addView(flowHeader(0))
        page.addView(art(ArtView.Kind.TERMS))

        val card = card(22, 14)
        card.addView(eyebrow(getString(R.string.terms_gate_title)))
        card.addView(heading(getString(R.string.terms_gate_heading), 22f))
        card.addView(muted(getString(R.string.terms_gate_intro)))
        for (id in listOf(R.string.terms_1, R.string.terms_2, R.string.terms_3,
            R.string.terms_4, R.string.terms_5)
        ) {
            val r = row(12, centerVertical = false)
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
        val name = field(getString(R.string.name_hint))
        name.setText(termsPrefs.getString("name", ""))
        card.addView(name)

        val accept = button(getString(R.string.btn_accept),
            Tone.SOLID, R.drawable.i_arrow_right) {}
        // Starts disabled; the checkbox below enables it.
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
        // Stores the accepted version, the name cut to 40 characters and the time.
        accept.setOnClickListener {
            termsPrefs.edit()
                .putInt("version", 1)
                .putString("name", name.text.toString().trim().take(40))
                .putLong("at", System.currentTimeMillis())
                .apply()
            // The next step is PERMS until onboarding has been done once.
            flow = if (settings.getBoolean("perms_done", false)) Flow.NONE else Flow.PERMS
            render()
            // Se o usuário já tinha digitado um código de acesso, agora pode conectar.
            pendingCode?.let { lookup(it) }
            pendingCode = null
            // After accepting with onboarding already done, the device is made available or
            // brought to the foreground, as finishOnboarding does.
            if (flow == Flow.NONE) if (!DeviceEngine.enabled) setAvailable(true) else DeviceEngine.onForeground()
        }
        card.addView(accept)

        page.addView(card)
        return this.page(page, 620)
    }

    /**
     * This device's card: id and password with copy and renew, a status label, share and
     * availability, and the session strip when narrow. It replaces the my* views that syncDevice
     * updates.
     */
    private fun thisDeviceCard(): View {
        val card = if (compact) card(16, 10) else card(22, 14)
        // The id and password use the bold version of the app's monospace font.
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
        myId = text("— — —", if (compact) 26f else 34f, 0xFFE6EEE9.toInt(), mono).apply {
            letterSpacing = 0.04f
            setTextIsSelectable(true)
            fitOneLine(if (compact) 26 else 34)
        }
        idRow.addView(myId, lp(0, weight = 1f))
        idRow.addView(iconButton(R.drawable.i_copy, getString(R.string.copy),
            sizeDp = 40) { copy(DeviceEngine.code?.let { DeviceService.formatCode(it) }) })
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
            sizeDp = 40) { copy(DeviceEngine.accessPassword) })
        pwRow.addView(iconButton(R.drawable.i_refresh,
            getString(R.string.mine_new_password), sizeDp = 40) {
            // A new access password is generated and shown at once.
            myPassword?.text = DeviceEngine.newAccessPassword()
            toast(R.string.mine_password_changed)
        })
        pwCol.addView(pwRow)
        // No compacto, lado a lado.
        if (compact) {
            val identity = row(16, centerVertical = false)
            identity.addView(idCol, lp(0, weight = 1f))
            identity.addView(pwCol, lp(0, weight = 1f))
            // Short screens put id and password side by side.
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
        // Added here only when narrow; accessPage adds the strip in the wide layout.
        if (!wide) card.addView(mySession)

        // No compacto o disponibilizar entra na linha acima; fora dele, fica sozinho.
        if (!compact) card.addView(availRow)
        return card
    }

    /**
     * Puts the backdrop behind the content root, restores the tab, registers back and both
     * listeners, renders, then handles the launch link, a stored crash and the account refresh.
     */
    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // root must exist before render() or the insets listener.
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
        // Restores the tab saved by onSaveInstanceState.
        savedInstanceState?.getString("tab")?.let { tab = Tab.valueOf(it) }
        registerBack()
        // Both engines report to this instance.
        Engine.listener = this
        DeviceEngine.listener = this
        render()
        // After the first render, so a link can open its sheet or flow over it.
        handleLink(intent)
        showLastCrash()
        // Refresh the signed-in account in the background.
        if (Account.loggedIn) thread {
            // Refreshes the account in the background and re-renders when done.
            Engine.refreshAccount { runOnUiThread { render() } }
        }
    }

    // A tapped link reaching an already-running instance must take effect.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent() return the new intent as well.
        setIntent(intent)
        handleLink(intent)
    }

    /**
     * Only the tab is saved; the flow step is derived again by render().
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("tab", tab.name)
    }

    /**
     * wide, compact and the layouts depend on the configuration, so everything is rebuilt.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        render()
    }

    /**
     * Takes over DeviceEngine's listener and, once the terms are accepted, brings the device side
     * to the foreground and starts the service when unattended access is on.
     */
    override fun onStart() {
        super.onStart()
        DeviceEngine.listener = this
        // Only once the terms are accepted.
        if (termsAccepted) {
            DeviceEngine.onForeground()
            if (DeviceEngine.enabled && DeviceEngine.unattendedEnabled) DeviceService.start(this)
        }
    }

    /**
     * Tells DeviceEngine the app is leaving the foreground before stopping.
     */
    override fun onStop() {
        DeviceEngine.onBackground()
        super.onStop()
    }

    /**
     * Reconnects both engines and handles returns from settings screens: grants a control request
     * that was waiting, finishes onboarding after the files screen, closes the help sheet once
     * accessibility is on, and refreshes the UI.
     */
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
        // After the files screen, onboarding ends whether or not access was given.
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

    /**
     * Text toasts stay long; resource toasts are short.
     */
    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()
    private fun toast(res: Int) = Toast.makeText(this, res, Toast.LENGTH_SHORT).show()

    /**
     * Below API 33 the back key uses the same handleBack; anything unhandled goes to the default.
     */
    override fun onBackPressed() { if (!handleBack()) super.onBackPressed() }

    /**
     * The screen stays on only during a share or a device stream and while keep_screen is on.
     */
    private fun updateKeepScreenOn() {
        val busy = Engine.sharing || DeviceStream.isActive
        if (busy && pref("keep_screen", true)) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Below API 33 the stored language is applied to the base context before anything reads
     * resources; from 33 LocaleManager does it and the base is used as is.
     */
    override fun attachBaseContext(base: Context) {
        val tag = base.getSharedPreferences("settings", MODE_PRIVATE).getString("lang", "") ?: ""
        if (Build.VERSION.SDK_INT < 33 && tag.isNotEmpty()) {
            val cfg = Configuration(base.resources.configuration)
            cfg.setLocale(Locale.forLanguageTag(tag))
            super.attachBaseContext(base.createConfigurationContext(cfg))
        } else super.attachBaseContext(base)
    }

    /**
     * Title of each tab, used by the top bar.
     */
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
        // Logo or title, a spacer, then the account chip; compact mode only tightens the padding.
        val bar = row(10)
        if (compact) bar.setPadding(dp(20), dp(6), dp(16), dp(4))
        else bar.setPadding(dp(20), dp(12), dp(16), dp(10))
        if (showLogo) bar.addView(logo(26))
        else bar.addView(heading(getString(titleOf(tab)), 20f))
        bar.addView(View(bar.context), lp(0, 1, 1f))
        bar.addView(accountChip())
        return bar
    }

    /**
     * Stops the camera when on. Otherwise, with the camera permission granted, it starts
     * ShareService with its camera action and then the engine camera, passing the negation of
     * cam_back. Without permission it asks first and retries from REQ_CAMERA.
     */
    private fun toggleCamera() {
        if (Engine.cameraOn) {
            Engine.stopCamera()
            render()
            return
        }
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), REQ_CAMERA)
            return
        }
        startService(Intent(this, ShareService::class.java).setAction("br.com.alletix.suporte.CAMERA"))
        if (!Engine.startCamera(!pref("cam_back", true))) toast(R.string.camera_fail)
        render()
    }

    /**
     * Turning off clears the password, stops DeviceService and hides the change row at once;
     * turning on goes through the password sheet.
     */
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
        // Only on key release and only in the shell, so other screens are not left by the Menu
        // key.
        if (event.keyCode == KeyEvent.KEYCODE_MENU && event.action == KeyEvent.ACTION_UP && flow == Flow.NONE) {
            tab = Tab.SETTINGS; render(); return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Handles both capture prompts: a device request is answered and passed to ShareService, and a
     * screen share hands the capture to ShareService.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQ_DEVICE_CAPTURE -> {
                // Without a stored request id the result is ignored; the id is cleared so it
                // answers only once.
                val request = consentId ?: return
                consentId = null
                // Cancelling answers the request with no access and no control.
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
                    // If the service cannot start, the error is shown and the stream is ended.
                    toast(Engine.describe(t)); DeviceStream.stop(endSession = true)
                }
            }
            // The microphone is included only if it was chosen and is granted.
            REQ_PROJECTION -> if (resultCode == RESULT_OK && data != null) {
                val withMic = micOn && checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED
                try {
                    // Hand the screen capture to the share service.
                    startForegroundService(Intent(this, ShareService::class.java)
                        .putExtra("data", data).putExtra("mic", withMic))
                } catch (t: Throwable) {
                    // A failed start is reported through the engine, which ends the session.
                    Engine.fail(getString(R.string.err_unsupported) + "\n\n" + Engine.describe(t))
                    return
                }
                shareStatus?.text = getString(R.string.starting)
            } else shareStatus?.text = getString(R.string.share_cancelled)
        }
    }

    /**
     * Records every asked permission, then resumes the step for the request code.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Permissions count as asked whatever the answer, so rows can show REFUSED.
        if (permissions.isNotEmpty()) markAsked(*permissions)
        when (requestCode) {
            // The capture prompt follows whatever was answered; the microphone is checked again
            // when capture starts.
            REQ_SHARE_PERMS -> askProjection()
            REQ_FILES -> if (flow == Flow.PERMS && awaitingFiles) { awaitingFiles = false; finishOnboarding() } else render()
            // Rebuild to show the new statuses, then continue onboarding with control.
            REQ_ONBOARD -> { render(); if (flow == Flow.PERMS) onboardControl() }
            REQ_MIC -> if (pendingMicToggle) {
                pendingMicToggle = false
                // An empty result counts as denied.
                val ok = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
                setMic(ok); micSwitchView?.isChecked = ok
                if (!ok) toast(R.string.set_mic_denied)
            }
            REQ_DEV_PROJECTION -> {
                // Without a pending projection request there is nothing to start, so the callback is
                // ignored.
                val (id, operator, withControl) = pendingProjection ?: return
                pendingProjection = null
                // dev_mic is turned off when still denied, otherwise startDeviceProjection would
                // ask again and repeat forever.
                if (!DeviceAudio.micAllowed(application)) setPref("dev_mic", false)
                startDeviceProjection(id, operator, withControl)
            }
            // Camera is retried only when granted.
            REQ_CAMERA -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) toggleCamera()
            // When the notification permission is denied, the card is synced and the device stays
            // off.
            REQ_DEV_REFRESH -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) enableDevice() else syncDevice()
        }
    }

    // ── EngineListener

    override fun onStatus(status: String, active: Boolean) {
        // Stored so a rebuilt share page starts from the latest status.
        lastStatus = status to active
        // Repaint only when the sharing state changed; later status ticks just
        // update the labels below.
        if (flow == Flow.SHARE && Engine.sharing != shownSharing) render()
        // The status text, dot and art are updated in place.
        shareStatus?.text = status
        shareDot?.background = round(if (active) 0xFF4ADE80.toInt() else 0xFFFBBF24.toInt(), 999)
        shareArt?.kind = if (active) ArtView.Kind.LIVE else ArtView.Kind.SHARE
        pulse?.cancel()
        shareDot?.let {
            if (active) {
                // Alpha goes from 1 to 0.3 and back every 900 ms while live.
                pulse = ObjectAnimator.ofFloat(it, View.ALPHA, 1f, 0.3f).apply {
                    duration = 900; repeatCount = ObjectAnimator.INFINITE; repeatMode = ObjectAnimator.REVERSE; start()
                }
            } else it.alpha = 1f
        }
        updateKeepScreenOn()
    }

    /**
     * The share page is rebuilt so its control switch shows the new state.
     */
    override fun onControl(controlled: Boolean) {
        if (flow == Flow.SHARE) render()
    }

    /**
     * Asks the host to allow or deny control for a helper.
     */
    override fun onControlRequest(helperName: String) {
        sheet(
            getString(R.string.control_req_title, helperName),
            message = getString(R.string.control_req_body),
            actions = listOf(
                Triple(getString(R.string.control_allow), Tone.SOLID, { Engine.respondControlRequest(true) }),
                Triple(getString(R.string.control_deny), Tone.GHOST, { Engine.respondControlRequest(false) })
            )
        )
    }

    /**
     * Any session end shows the end screen with its reason.
     */
    override fun onFinished(reason: String) {
        pulse?.cancel()
        endReason = reason
        // Show the end screen at once.
        flow = Flow.END
        render()
    }

    /**
     * The line of people appears only when there is someone to list.
     */
    override fun onPeople(names: List<String>) {
        sharePeople?.visibility = if (names.isEmpty()) View.GONE else View.VISIBLE
        sharePeople?.text = "\u25cf  " + names.joinToString("  \u00b7  ")
    }

    /**
     * Each message is stored for replay and drawn at once; fromHelper is passed as addChat's
     * system flag.
     */
    override fun onChat(text: String, fromHost: Boolean, fromHelper: Boolean, who: String?) { chatLog += Triple(text, fromHost, fromHelper to who); addChat(text, fromHost, fromHelper, who) }

    // ── DeviceListener

    override fun onDeviceRequest(id: String, operator: String) = runOnUiThread { handleRequest(id, operator) }

    /**
     * The control state changed, so the page is rebuilt.
     */
    override fun onDeviceControl() = runOnUiThread { render() }

    // Rebuilt so the Settings page shows the quality the technician chose.
    override fun onDeviceQuality(quality: String) = runOnUiThread { render() }

    /**
     * Session start or end changes keep-screen-on and the session strip.
     */
    override fun onDeviceSession(active: Boolean, operator: String) = runOnUiThread { updateKeepScreenOn(); syncDevice() }

    /**
     * Online state changes update the device card.
     */
    override fun onDeviceState(online: Boolean, message: String?) = runOnUiThread { syncDevice() }
}

// On failure the fields get a copy of the given background, otherwise the regular focusable style.
internal fun markFields(
    emailInput: EditText,
    passwordInput: EditText,
    errorFieldBg: StateListDrawable,
    activity: MainActivity,
    bad: Boolean,
) {
    // Both the email and the password field get the same treatment.
    for (field in listOf(emailInput, passwordInput)) {
        field.background =
            if (bad) {
                // newDrawable gives each field its own copy, and mutate lets it keep its own
                // state.
                errorFieldBg.constantState!!.newDrawable().mutate()
            } else {
                activity.states(
                    activity.round(1711276032, 12, 620756991),
                    activity.round(1711276032, 12, -14498466, 2),
                )
            }
        // The padding is set again after the background change, so the text keeps the same inset
        // in both styles.
        field.setPadding(activity.dp(16), activity.dp(14), activity.dp(16), activity.dp(14))
    }
}
