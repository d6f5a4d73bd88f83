/*
 * Builds styled Android views, drawables and a dialog in code through extension functions on
 * Context and View. Small helpers (dp, lp, round, states) turn dp sizes, colors and state lists
 * into pixels, layout params and backgrounds. The text, button, field, row, segmented and sheet
 * builders combine those helpers. The interactive builders attach pressable feedback and pass taps
 * or editor actions to a caller lambda. The helpers share no state between calls: the view
 * builders return new views for the caller to place, and sheet also shows its dialog before
 * returning it.
 */
package br.com.alletix.suporte

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.StateListAnimator
import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import java.util.Locale

// Shared widget kit: plain view factories over the platform toolkit, so every screen
// builds from the same pieces.

fun Context.dp(v: Int) = (v * resources.displayMetrics.density).toInt()
/**
 * Float counterpart of dp with no truncation. dp truncates toward zero, so at density 2.625 dp(1)
 * gives 2 while dpf(1f) gives 2.625.
 */
fun Context.dpf(v: Float) = v * resources.displayMetrics.density

/**
 * LinearLayout params that default to full width and content height. Passing width 0 with a weight
 * shares the leftover space, as the rows below do with lp(0, weight = 1f).
 */
fun lp(
    width: Int = LinearLayout.LayoutParams.MATCH_PARENT,
    height: Int = LinearLayout.LayoutParams.WRAP_CONTENT,
    weight: Float = 0f,
): LinearLayout.LayoutParams = LinearLayout.LayoutParams(width, height, weight)

/** A rounded rect. [stroke] 0 = no stroke. */
fun Context.round(
    color: Int,
    radiusDp: Int,
    stroke: Int = 0,
    strokeDp: Int = 1,
): GradientDrawable = GradientDrawable().apply {
    setColor(color)
    // The radius is converted from dp to pixels; callers pass 999 so that the ends of small views
    // are fully rounded.
    cornerRadius = dpf(radiusDp.toFloat())
    // A stroke color of 0 is the no-stroke flag, so a fully transparent stroke cannot be asked
    // for, and strokeDp only matters when a stroke is drawn.
    if (stroke != 0) setStroke(dp(strokeDp), stroke)
}

/** Background that swaps to [pressed] while pressed or focused; [disabled] is optional. */
fun Context.states(
    normal: Drawable,
    pressed: Drawable,
    disabled: Drawable? = null,
): StateListDrawable = StateListDrawable().apply {
    // StateListDrawable uses the first entry whose states all match, so order matters. The
    // disabled entry comes first so a disabled view never shows the pressed look.
    if (disabled != null) addState(intArrayOf(-android.R.attr.state_enabled), disabled)
    addState(intArrayOf(android.R.attr.state_pressed), pressed)
    addState(intArrayOf(android.R.attr.state_focused), pressed)
    // The empty state set matches every state, so it must stay last as the fallback; added
    // earlier, it would hide every entry after it.
    addState(intArrayOf(), normal)
}

/**
 * Base for the text builders here. textSize is in sp, and setLineSpacing adds 2dp in pixels to
 * each line's normal height.
 */
fun Context.text(
    value: CharSequence = "",
    size: Float = 14f,
    color: Int = -1642775,
    typeface: Typeface? = null,
): TextView = TextView(this).apply {
    text = value
    textSize = size
    setTextColor(color)
    if (typeface != null) this.typeface = typeface
    setLineSpacing(dpf(2f), 1f)
}

fun Context.muted(value: CharSequence, size: Float = 13.5f): TextView =
    text(value, size, -6246234)

fun Context.heading(value: CharSequence, size: Float = 22f): TextView =
    text(value, size, -1642775, H4D.BOLD).apply {
        letterSpacing = -0.01f
    }

fun Context.label(value: CharSequence): TextView {
    // Uppercasing with Locale.ROOT keeps the result independent of the device language, for
    // example the Turkish dotted i.
    val upper = value.toString().uppercase(Locale.ROOT)
    return text(upper, 11.5f, -9667213, H4D.BOLD).apply {
        letterSpacing = 0.08f
    }
}

/** A small uppercase pill with a leading dot, on a translucent fill of [color]. */
fun Context.eyebrow(value: CharSequence, color: Int = -11870592): TextView {
    val upper = value.toString().uppercase(Locale.ROOT)
    return text("\u25cf  $upper", 11f, color, H4D.BOLD).apply {
        letterSpacing = 0.1f
        // The mask keeps the RGB of color and forces alpha to 0x55, so 0xFF123456 becomes
        // 0x55123456. round receives it as the stroke with fill 0, which draws a 1dp translucent
        // outline in the text's own hue.
        background = round(0, 999, color and 0xffffff or 0x55000000)
        setPadding(dp(12), dp(5), dp(12), dp(5))
        // A WRAP_CONTENT width makes the pill hug its text instead of taking the full width that
        // lp gives by default.
        layoutParams = lp(LinearLayout.LayoutParams.WRAP_CONTENT)
    }
}

/** An icon, tinted with the light text color by default; a null [tint] keeps its own colors. */
fun Context.icon(res: Int, sizeDp: Int = 20, tint: Int? = -1642775): ImageView =
    ImageView(this).apply {
        setImageResource(res)
        if (tint != null) imageTintList = ColorStateList.valueOf(tint)
        layoutParams = LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp))
    }

/** A plain colored circle. */
fun Context.dot(color: Int, sizeDp: Int = 8): View =
    View(this).apply {
        background = round(color, 999)
        layoutParams = LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp))
    }

/** A vertical stack with [gapDp] of empty space between children. */
fun Context.column(gapDp: Int = 0): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    // Spacing comes from a transparent divider shown only between children. There is no gap before
    // the first child or after the last, and a gapDp of 0 or less adds none.
    if (gapDp > 0) {
        showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        dividerDrawable = GradientDrawable().apply {
            // In a vertical layout only the divider's height counts, so a width of 1 is enough.
            setSize(1, dp(gapDp))
            setColor(0)
        }
    }
}

/** A horizontal row with [gapDp] of empty space between children. */
fun Context.row(gapDp: Int = 0, centerVertical: Boolean = true): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL
    if (centerVertical) gravity = Gravity.CENTER_VERTICAL
    if (gapDp > 0) {
        showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        dividerDrawable = GradientDrawable().apply {
            // Same divider approach as column, but here the gap is the divider's width.
            setSize(dp(gapDp), 1)
            setColor(0)
        }
    }
}

/**
 * A fixed fill with 20dp corners; as in round, a stroke of 0 means no border.
 */
fun Context.cardBackground(stroke: Int = 0): GradientDrawable = GradientDrawable().apply {
    setColor(-1945431538)
    cornerRadius = dpf(20f)
    if (stroke != 0) setStroke(dp(1), stroke)
}

fun Context.card(paddingDp: Int = 20, gapDp: Int = 14): LinearLayout = column(gapDp).apply {
    background = cardBackground()
    // Clipping to the background outline keeps children inside the rounded corners.
    outlineProvider = ViewOutlineProvider.BACKGROUND
    clipToOutline = true
    setPadding(dp(paddingDp), dp(paddingDp), dp(paddingDp), dp(paddingDp))
}

fun Context.button(
    label: CharSequence,
    tone: Tone = Tone.PRIMARY,
    iconRes: Int = 0,
    compact: Boolean = false,
    onClick: (View) -> Unit,
): TextView = H4DButton(this).apply {
    text = label
    textSize = if (compact) 13.5f else 15f
    typeface = H4D.BOLD
    gravity = Gravity.CENTER
    isFocusable = true
    isClickable = true
    maxLines = 1
    ellipsize = TextUtils.TruncateAt.END
    // Background, pressed background, text color, pressed text color.
    val (bg, bgPressed, ink, inkPressed) = when (tone) {
        // Each branch lists four values in the order named above. A list mixing drawables and ints
        // is a List<Any>, which is why the destructured values are cast below.
        Tone.PRIMARY -> listOf(
            round(0, 12, -1725774498),
            round(639812958, 12, -14498466, 2),
            -11870592,
            -1,
        )
        Tone.SOLID -> listOf(
            round(0, 12, -14498466, 2),
            round(857916766, 12, -11870592, 2),
            -11870592,
            -1,
        )
        Tone.GHOST -> listOf(
            round(0, 12, 620756991),
            round(352321535, 12, 1728053247, 2),
            -6246234,
            -1,
        )
        Tone.DANGER -> listOf(
            round(0, 12, -1712046242),
            round(653541214, 12, -770210, 2),
            -154449,
            -1,
        )
    }
    // The third drawable is the disabled background, shared by every tone.
    background = states(bg as Drawable, bgPressed as Drawable, round(0, 12, 318767103))
    // Rows are matched first to last, so disabled wins over pressed and focused, and the empty row
    // is the fallback with the normal ink. Focused reuses the pressed ink.
    setTextColor(
        ColorStateList(
            arrayOf(
                intArrayOf(-android.R.attr.state_enabled),
                intArrayOf(android.R.attr.state_pressed),
                intArrayOf(android.R.attr.state_focused),
                intArrayOf(),
            ),
            intArrayOf(-9667213, inkPressed as Int, inkPressed, ink as Int),
        )
    )
    if (iconRes != 0) {
        // mutate gives this button its own drawable state, so tinting it leaves other users of the
        // resource untouched. The !! makes an unknown iconRes throw. Tinting with textColors makes
        // the icon follow the label's state colors.
        val mark = context.getDrawable(iconRes)!!.mutate()
        // Drawables passed to setCompoundDrawablesRelative need explicit bounds, here an 18dp
        // square.
        mark.setBounds(0, 0, dp(18), dp(18))
        // The Google mark keeps its own colors.
        if (iconRes != R.drawable.ic_google) mark.setTintList(textColors)
        setCompoundDrawablesRelative(mark, null, null, null)
        compoundDrawablePadding = dp(8)
    }
    // compact uses 9dp vertical padding and a 40dp minimum height; otherwise it uses 13dp and
    // 50dp.
    val vertical = if (compact) 9 else 13
    setPadding(dp(16), dp(vertical), dp(16), dp(vertical))
    minHeight = dp(if (compact) 40 else 50)
    // pressable only swaps the state list animator, so the click listener set after it still
    // receives the taps.
    pressable()
    setOnClickListener { onClick(it) }
}

fun Context.iconButton(
    iconRes: Int,
    description: CharSequence,
    sizeDp: Int = 44,
    tint: Int = -1642775,
    onClick: (View) -> Unit,
): ImageView = ImageView(this).apply {
    setImageResource(iconRes)
    imageTintList = ColorStateList.valueOf(tint)
    contentDescription = description
    // One string serves both screen readers and the long-press tooltip.
    tooltipText = description
    isFocusable = true
    isClickable = true
    scaleType = ImageView.ScaleType.CENTER_INSIDE
    // Each side is padded by a quarter of the size, so the 44dp default leaves a 22dp area in
    // which CENTER_INSIDE fits the glyph.
    val pad = dp(sizeDp / 4)
    setPadding(pad, pad, pad, pad)
    background = states(
        round(0, 999, 620756991),
        round(452984831, 999, -11870592, 2),
    )
    layoutParams = LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp))
    pressable()
    setOnClickListener { onClick(it) }
}

/** A single-line input. With [code] the typed value is shown monospaced and spaced out,
 *  while the empty hint keeps the default face. [onAction] runs on the [imeAction] key. */
fun Context.field(
    hint: CharSequence,
    type: Int = InputType.TYPE_CLASS_TEXT,
    code: Boolean = false,
    imeAction: Int = EditorInfo.IME_ACTION_DONE,
    onAction: (() -> Unit)? = null,
): EditText = EditText(this).apply {
    this.hint = hint
    inputType = type
    imeOptions = imeAction
    setSingleLine()
    textSize = if (code) 18f else 15f
    if (code) {
        typeface = H4D.MONO
        letterSpacing = 0.12f
        // The watcher swaps the face and spacing after every edit, so clearing the field brings
        // back the hint look and typing switches to monospaced.
        addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val empty = s.isNullOrEmpty()
                typeface = if (empty) Typeface.DEFAULT else H4D.MONO
                letterSpacing = if (empty) 0f else 0.12f
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // The field starts empty and the watcher only fires on later edits, so the initial look is
        // set to the hint style here.
        typeface = Typeface.DEFAULT
        letterSpacing = 0f
    }
    setTextColor(-1642775)
    setHintTextColor(-9667213)
    highlightColor = 522372446
    // Both states share one fill; pressed or focused adds a 2dp border, which stays visible while
    // the field holds focus.
    background = states(
        round(1711276032, 12, 620756991),
        round(1711276032, 12, -14498466, 2),
    )
    setPadding(dp(16), dp(14), dp(16), dp(14))
    if (onAction != null) {
        // Only the configured action is consumed. Returning true marks it as handled, so the
        // platform's default handling for it is skipped; any other action returns false and keeps
        // the default.
        setOnEditorActionListener { _, actionId, _ ->
            if (actionId == imeAction) {
                onAction()
                true
            } else {
                false
            }
        }
    }
}

/** A password input with an eye at the end that toggles the text visible. */
fun Context.passwordField(description: CharSequence, hint: CharSequence = ""): EditText {
    // The toggle below compares inputType against these exact values, so they must match what is
    // assigned.
    val hidden = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    val visible = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
    val input = field(hint, hidden)
    // mutate gives each password field its own eye, so the tint changes below affect only this
    // field.
    val eye = getDrawable(R.drawable.i_eye)!!.mutate()
    eye.setBounds(0, 0, dp(20), dp(20))
    eye.setTint(-9667213)
    input.setCompoundDrawablesRelative(null, null, eye, null)
    input.compoundDrawablePadding = dp(10)
    input.contentDescription = description
    // Touches that land in the eye area are consumed, because the listener returns onEye, and the
    // state flips only on ACTION_UP. Every other touch falls through to normal editing.
    input.setOnTouchListener { v, event ->
        val edit = v as EditText
        // Touches within the trailing 36dp land on the eye.
        val onEye = event.x >= edit.width - edit.paddingEnd - dp(36)
        if (onEye && event.action == MotionEvent.ACTION_UP) {
            // Any inputType other than visible counts as hidden, so the first tap reveals the
            // text.
            val showing = edit.inputType == visible
            edit.inputType = if (showing) hidden else visible
            eye.setTint(if (showing) -9667213 else -11870592)
            // Puts the cursor back at the end after the input type is swapped.
            edit.setSelection(edit.text.length)
        }
        onEye
    }
    return input
}

/** Keeps the text on one line, shrinking it from [maxSp] down to 12sp as needed. */
fun TextView.fitOneLine(maxSp: Int) {
    maxLines = 1
    // Uniform auto-size steps by 1sp between 12 and maxSp. maxSp must be above 12, or the platform
    // rejects the configuration.
    setAutoSizeTextTypeUniformWithConfiguration(12, maxSp, 1, TypedValue.COMPLEX_UNIT_SP)
}

/** The app logo at [heightDp] tall, keeping the artwork's 720:170 aspect ratio. */
fun Context.logo(heightDp: Int = 28): ImageView = ImageView(this).apply {
    setImageResource(R.drawable.logo)
    scaleType = ImageView.ScaleType.FIT_START
    contentDescription = getString(R.string.app_name)
    // Width is height × 720 / 170. At the 28dp default on a density-2 screen, 56px tall gives 56 ×
    // 720 / 170 = 237.2, truncated to 237px wide.
    layoutParams = LinearLayout.LayoutParams((dp(heightDp) * 720f / 170f).toInt(), dp(heightDp))
}

/** Touch feedback: the view shrinks a little while pressed, without taking its touch listener. */
fun View.pressable() {
    // Each animator runs from the current scale to the target over 90ms, so a release midway
    // through the shrink reverses smoothly.
    fun scale(to: Float) = ObjectAnimator.ofPropertyValuesHolder(
        this, PropertyValuesHolder.ofFloat(View.SCALE_X, to), PropertyValuesHolder.ofFloat(View.SCALE_Y, to),
    ).setDuration(90)
    // Assigning this replaces any state list animator already set on the view. Pressed shrinks the
    // view to 97%, and every other state returns it to full size.
    stateListAnimator = StateListAnimator().apply {
        addState(intArrayOf(android.R.attr.state_pressed), scale(0.97f))
        addState(intArrayOf(), scale(1f))
    }
}

/** A short entrance: fades in while sliding up a little, after [delayMs]. */
fun View.enter(delayMs: Long = 0) {
    // The start pose is set at once, so the view stays invisible until the 200ms animation begins
    // after delayMs.
    alpha = 0f
    translationY = context.dpf(12f)
    animate().alpha(1f).translationY(0f).setStartDelay(delayMs).setDuration(200).start()
}

fun View.margins(topDp: Int = 0, bottomDp: Int = 0): View {
    // Existing margin params are reused so width, height and weight are kept. Missing or
    // non-margin params fall back to lp(), which gives full width and wrap content.
    val params = layoutParams as? ViewGroup.MarginLayoutParams ?: lp()
    // Both vertical margins are always overwritten, so an omitted side resets to 0. Left and right
    // margins are kept, and the view is returned for chaining.
    params.topMargin = context.dp(topDp)
    params.bottomMargin = context.dp(bottomDp)
    layoutParams = params
    return this
}

/** A scrolling page that holds [content] in a column at most [maxWidthDp] wide. */
fun Context.page(content: View, maxWidthDp: Int = 760, center: Boolean = false): ScrollView =
    ScrollView(this).apply {
        // fillViewport stretches the child to at least the viewport height, which gives the
        // centered gravity below room to act on short content.
        isFillViewport = true
        isVerticalScrollBarEnabled = false
        val frame = CenterColumn(context, maxWidthDp)
        frame.addView(
            content,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                if (center) Gravity.CENTER_VERTICAL else Gravity.TOP,
            ),
        )
        addView(frame)
    }

/** A tappable row with an icon, a title, an optional subtitle and a chevron.
 *  Returns the row and its subtitle view. */
fun Context.actionRow(
    iconRes: Int,
    title: CharSequence,
    subtitle: CharSequence? = null,
    onClick: (View) -> Unit,
): Pair<LinearLayout, TextView?> {
    // The subtitle view is built before the row so it can be returned to the caller together with
    // the row.
    val sub = if (subtitle != null) muted(subtitle, 12.5f) else null
    val layout = row(14).apply {
        addView(icon(iconRes, 20, -11870592))
        val texts = column(2).apply {
            addView(text(title, 15f, -1642775, H4D.MEDIUM))
            if (sub != null) addView(sub)
        }
        // Width 0 with weight 1 lets the text column take all the space between the icon and the
        // chevron.
        addView(texts, lp(0, weight = 1f))
        val chevron = icon(R.drawable.i_chevron, 16, -9667213)
        // The chevron drawable is turned a quarter turn counter-clockwise.
        chevron.rotation = -90f
        addView(chevron)
        isFocusable = true
        isClickable = true
        // The normal state has no fill and no stroke; pressed or focused adds a translucent fill
        // and a 1dp border.
        background = states(
            round(0, 12),
            round(234881023, 12, -14498466),
        )
        setPadding(dp(8), dp(12), dp(8), dp(12))
        pressable()
        setOnClickListener { onClick(it) }
    }
    return Pair(layout, sub)
}

/** A tappable row with a title, an optional subtitle and a switch. Returns the row and its switch. */
fun Context.toggleRow(
    title: CharSequence,
    subtitle: CharSequence? = null,
    checked: Boolean,
    onToggle: (Boolean) -> Unit,
): Pair<LinearLayout, Switch> {
    val toggle = Switch(this).apply {
        isChecked = checked
        // The whole row handles taps.
        isFocusable = false
        isClickable = false
        thumbTintList = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
            intArrayOf(-11870592, -6246234),
        )
        trackTintList = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
            intArrayOf(-2145204898, 872415231),
        )
    }
    val texts = column(2).apply {
        addView(text(title, 15f, -1642775, H4D.MEDIUM))
        if (subtitle != null) addView(muted(subtitle, 12.5f))
    }
    val layout = row(12).apply {
        addView(texts, lp(0, weight = 1f))
        addView(toggle)
        isFocusable = true
        isClickable = true
        background = states(
            round(0, 12),
            round(234881023, 12, -14498466),
        )
        setPadding(dp(8), dp(10), dp(8), dp(10))
        // Setting isChecked from code is followed here by an explicit onToggle call with the new
        // value. Taps are ignored while the row is disabled.
        setOnClickListener {
            if (!isEnabled) return@setOnClickListener
            toggle.isChecked = !toggle.isChecked
            onToggle(toggle.isChecked)
        }
    }
    return Pair(layout, toggle)
}

/** A segmented control over (key, title) [options] with [selected] highlighted.
 *  The returned view's tag is a (String) -> Unit that repaints the selection. */
fun Context.segmented(
    options: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
): LinearLayout {
    val bar = row(4).apply {
        background = round(0, 12, 620756991)
        setPadding(dp(4), dp(4), dp(4), dp(4))
    }
    // tabs is filled in the same order as options, so index i in paint matches option i. paint
    // must not run before the loop below has filled the list.
    val tabs = ArrayList<TextView>()

    fun paint(value: String) {
        options.forEachIndexed { index, option ->
            val on = option.first == value
            tabs[index].setTextColor(if (on) -11870592 else -9667213)
            // Each repaint makes new drawables for every tab: the selected tab gets a visible
            // border, the others a transparent one.
            tabs[index].background = states(
                round(0, 9, if (on) -1725774498 else 0),
                round(438486366, 9, -14498466, 2),
            )
        }
    }

    for (option in options) {
        val key = option.first
        val tab = text(option.second, 13.5f, -9667213, H4D.BOLD).apply {
            gravity = Gravity.CENTER
            isFocusable = true
            isClickable = true
            setPadding(dp(6), dp(10), dp(6), dp(10))
            // A tap repaints the bar before calling onSelect, so the highlight moves even if the
            // caller never pushes the value back.
            setOnClickListener {
                paint(key)
                onSelect(key)
            }
        }
        tabs.add(tab)
        bar.addView(tab, lp(0, weight = 1f))
    }
    paint(selected)
    // Callers cast the tag to (String) -> Unit and call it to move the highlight without firing
    // onSelect.
    bar.tag = { value: String -> paint(value) }
    return bar
}

/** A modal card dialog. Each action is (label, tone, handler); the dialog is
 *  dismissed when the handler returns true. */
fun Context.sheet(
    title: CharSequence,
    body: View? = null,
    message: CharSequence? = null,
    cancelable: Boolean = true,
    actions: List<Triple<CharSequence, Tone, () -> Boolean>>,
    onDismiss: (() -> Unit)? = null,
    onCancel: (() -> Unit)? = null,
): Dialog {
    val dialog = Dialog(this)
    // requestWindowFeature must come before setContentView, otherwise the platform throws.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    val panel = card(22, 16).apply {
        minimumWidth = dp(280)
        // Replaces the card's background with a fixed fill and a 1dp border; the padding and the
        // 16dp gap still come from card.
        background = round(-16051698, 20, 620756991)
    }
    val header = row(10, false).apply {
        addView(heading(title, 19f), lp(0, weight = 1f))
        if (cancelable) {
            // The close button uses cancel, so onCancel runs and is followed by onDismiss.
            addView(iconButton(R.drawable.i_x, getString(R.string.help_close), 36, -6246234) { dialog.cancel() })
        }
    }
    panel.addView(header)
    if (message != null) panel.addView(muted(message, 14f))
    if (body != null) panel.addView(body)
    val buttons = column(10)
    for ((label, tone, action) in actions) {
        // A handler that returns false keeps the dialog open. dismiss rather than cancel is used
        // here, so onCancel does not run for action buttons.
        buttons.addView(button(label, tone) { if (action()) dialog.dismiss() })
    }
    // With no actions the buttons column is never added to the panel.
    if (actions.isNotEmpty()) panel.addView(buttons)
    val scroll = ScrollView(this).apply {
        addView(panel)
        isVerticalScrollBarEnabled = false
    }
    dialog.setContentView(scroll)
    val window = dialog.window
    if (window != null) {
        // A transparent window background leaves only the rounded panel visible.
        window.setBackgroundDrawable(ColorDrawable(0))
        // Width is the screen width less 16dp per side, capped at 460dp. At density 3 on a 1080px
        // screen, 1080 − 96 = 984 is below 1380, so the width is 984px.
        window.setLayout(
            minOf(resources.displayMetrics.widthPixels - dp(32), dp(460)),
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        window.setDimAmount(0.7f)
    }
    // When cancelable is false, the back key cannot close the sheet and no close button exists. It
    // then closes only through an action returning true or through code holding the returned
    // dialog.
    dialog.setCancelable(cancelable)
    // onDismiss fires on every close path, while onCancel fires only for the close button or the
    // back key.
    dialog.setOnDismissListener { onDismiss?.invoke() }
    dialog.setOnCancelListener { onCancel?.invoke() }
    dialog.show()
    // Focus moves to the first action button once the dialog is shown. With no actions, getChildAt
    // returns null and nothing happens.
    buttons.getChildAt(0)?.requestFocus()
    return dialog
}
