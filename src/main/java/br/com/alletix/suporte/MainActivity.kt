package br.com.alletix.suporte

import android.animation.ObjectAnimator
import android.app.Activity
import android.app.Dialog
import android.net.Uri
import android.os.PowerManager
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import kotlin.concurrent.thread
import org.json.JSONObject

// Members used here but declared in the rest of the class:
//   render(), toast(...), avatar(user, size), codeCard(), supportCard(), thisDeviceCard(),
//   syncDevice(), fitOneScreen(page, art, hints: List<View>), compact, loadDevices(force),
//   showLogin(...), showAccount()
class MainActivity : Activity(), EngineListener, DeviceListener {

    private var assistRoom: JSONObject? = null
    private var awaitingFiles = false
    private var chatList: LinearLayout? = null
    private var chatScroll: ScrollView? = null
    private var connectId: EditText? = null
    private var connectPassword: EditText? = null
    private var consentControl = false
    private var consentDialog: Dialog? = null
    private var consentId: String? = null
    private var devices: List<SavedDevice>? = null
    private var devicesLoading = false
    private var downloadUrl: String? = null
    private var frame: FrameLayout? = null
    private var helpDialog: Dialog? = null
    private var markBusy = false
    private var micSwitchView: Switch? = null
    private var myAvailable: Switch? = null
    private var myDetails: View? = null
    private var myHint: View? = null
    private var myId: TextView? = null
    private var myPassword: TextView? = null
    private var mySession: LinearLayout? = null
    private var myStatus: TextView? = null
    private var pendingCode: String? = null
    private var pendingMicToggle = false
    private var pendingProjection: Triple<Int, android.content.Intent?, Boolean>? = null
    private var pulse: ObjectAnimator? = null
    private var root: FrameLayout? = null
    private var shareArt: ArtView? = null
    private var shareControl: Switch? = null
    private var shareDot: View? = null
    private var sharePeople: TextView? = null
    private var shareStatus: TextView? = null
    private var shownSharing = false
    private var supportBox: LinearLayout? = null
    private var wantControl = false
    private var wide = false
    private var tab: Tab = Tab.ACCESS
    private var flow: Flow = Flow.NONE
    private var deviceFilter = ""
    private var micOn = true
    private var endReason = ""
    private var lastStatus: Pair<String, Boolean> = Pair("", false)
    private val chatLog = mutableListOf<Triple<String, Boolean, String?>>()
    private var consentOperator = ""
    private var loginMode = "login"
    private var teamView = "chat"

    companion object {
        /**
         * Request codes must stay distinct so each result can be matched to the request that
         * started it.
         */
        private const val REQ_PERMS = 10
        private const val REQ_PROJECTION = 11
        private const val REQ_CAMERA = 12
        private const val REQ_DEVICE_PROJECTION = 13
        private const val REQ_NOTIFY = 14
        private const val REQ_FILES = 15
        private const val REQ_DEVICE_MIC = 16
        private const val REQ_ONBOARD = 17
        private const val REQ_SETTINGS_MIC = 18

        private const val TERMS_VERSION = 1
    }

    /** The onboarding screens. */
    enum class Flow {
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
        TEAM,
    }

    private fun accessPage(): View {
        val body = column(14)
        val gesture = art(ArtView.Kind.CODE)
        // The art is added once: at the top on narrow screens, or above the second card in the
        // right column on wide ones.
        if (!wide) body.addView(gesture)
        val thisCard = thisDeviceCard()
        val second = if (Account.loggedIn) supportCard() else codeCard()
        if (wide) {
            val two = row(20, false)
            val column = column(8)
            column.addView(thisCard)
            // The session panel is placed only in the wide layout, under this device's card.
            mySession?.let { column.addView(it) }
            // Against the right column's weight of 1, the left side takes 1.5/2.5 = 60% when
            // compact and 1.15/2.15 ≈ 53% otherwise.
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
        syncDevice()
        val scroll = page(body, 1000, wide)
        return fitOneScreen(scroll, gesture, listOfNotNull(myHint))
    }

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
                    // Tapping the tab that is already active does not render again.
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

    private fun addChat(message: String, mine: Boolean, system: Boolean, sender: String?) {
        // If the chat view has not been built, the message is not displayed.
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
            // Bubbles are capped at 70% of the screen width, e.g. 756 px on a 1080 px screen.
            view.maxWidth = (view.resources.displayMetrics.widthPixels * 0.7f).toInt()
            val params = lp(-2)
            params.gravity = if (mine) Gravity.END else Gravity.START
            view.layoutParams = params
        }
        list.addView(view)
        // Posted so the scroll runs after the new view has been laid out; scrolling at once would
        // stop short of it.
        chatScroll?.post { chatScroll?.fullScroll(View.FOCUS_DOWN) }
    }

    private fun afterLogin() {
        // Drop the previous account's device list so render() shows nothing stale until
        // loadDevices(true) refetches it.
        devices = null
        // Keeps the text before the first space, so "Ana Souza" greets "Ana"; a name without
        // spaces is used whole, and no user gives "".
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

    private fun askBatteryExemption() {
        val manager = getSystemService(PowerManager::class.java)
        // Asks for the exemption only when it is not already granted; the confirmation toast shows
        // only when it is.
        if (!manager.isIgnoringBatteryOptimizations(packageName)) {
            try {
                android.content.Intent(
                    android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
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
        val user = Account.user ?: return
        // Accounts with a password confirm with it; accounts without one type a confirmation word,
        // with caps forced on.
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
        // Declared before it is assigned so the action lambda can capture the dialog that sheet()
        // returns; the lambda only runs on a tap, after the assignment.
        var sheetDialog: Dialog? = null
        sheetDialog =
            sheet(
                getString(R.string.delete_title),
                content,
                lead = getString(R.string.delete_lead),
                actions =
                    listOf(
                        Triple(getString(R.string.delete_title), Tone.DANGER) {
                            // Read on the UI thread before the worker starts; the background
                            // thread gets only this string, never the view.
                            val typed = confirm.text.toString()
                            thread {
                                // The typed value is the password or the confirmation word.
                                val message =
                                    if (user.hasPassword) {
                                        Account.deleteAccount(typed, "")
                                    } else {
                                        Account.deleteAccount("", typed)
                                    }
                                runOnUiThread {
                                    // A null message means success; any other value is an error
                                    // text shown under the field.
                                    if (message == null) {
                                        sheetDialog?.dismiss()
                                        // Clear the cached team, device list and assist room so
                                        // the next render shows nothing from the deleted account.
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
                            // The sheet is dismissed only from the success branch above, so after
                            // a failed attempt it stays up with the error text showing.
                            false
                        },
                    ),
            )
    }

    private fun askGooglePhone(token: String, note: String?) {
        val phone = field("+55 (11) 91234-5678", InputType.TYPE_CLASS_PHONE)
        // Prefilled with the country code so the user only types the rest; the hint shows the full
        // format.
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
                lead = getString(R.string.google_phone_desc),
                actions =
                    listOf(
                        Triple(getString(R.string.login_create), Tone.SOLID) {
                            // The network call runs off the main thread, and its result is handed
                            // back through runOnUiThread because it updates views.
                            thread {
                                val message = Account.googlePhone(token, phone.text.toString())
                                runOnUiThread {
                                    if (message == null) {
                                        sheetDialog?.dismiss()
                                        afterLogin()
                                    } else {
                                        problem.text = message
                                        problem.visibility = View.VISIBLE
                                    }
                                }
                            }
                            false
                        },
                    ),
            )
    }
}
