package br.com.alletix.suporte

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Intent
import android.graphics.Path
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import org.json.JSONObject

// Remote control through accessibility: the input kinds of a session (DeviceStream.INPUT)
// become gestures at normalised points of the real display, global keys and typed text.
class ControlService : AccessibilityService() {
    // The drag being drawn between mouse_down and mouse_up; dispatched whole on mouse_up.
    private var drag: Path? = null
    private var dragStart = 0L

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
        Engine.onAccessibility(true)
    }

    override fun onUnbind(intent: Intent?): Boolean {
        gone()
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        gone()
        super.onDestroy()
    }

    private fun gone() {
        if (instance !== this) return
        instance = null
        Engine.onAccessibility(false)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    /** The message's x,y (0..1, default the centre) moved back by [dx],[dy], in display pixels. */
    private fun point(msg: JSONObject, dx: Double = 0.0, dy: Double = 0.0): Pair<Float, Float> {
        val m = DisplayMetrics()
        @Suppress("DEPRECATION")
        getSystemService(WindowManager::class.java)!!.defaultDisplay.getRealMetrics(m)
        val x = (msg.optDouble("x", 0.5) - dx).coerceIn(0.0, 1.0) * (m.widthPixels - 1)
        val y = (msg.optDouble("y", 0.5) - dy).coerceIn(0.0, 1.0) * (m.heightPixels - 1)
        return Pair(x.toFloat(), y.toFloat())
    }

    private fun path(msg: JSONObject): Path = point(msg).let { (x, y) -> Path().apply { moveTo(x, y) } }

    private fun stroke(path: Path, start: Long, duration: Long) =
        GestureDescription.StrokeDescription(path, start, duration)

    private fun gesture(vararg strokes: GestureDescription.StrokeDescription): Boolean =
        dispatchGesture(GestureDescription.Builder().apply { strokes.forEach { addStroke(it) } }.build(), null, null)

    /** Replaces the focused field's text with [edit] of it. */
    private fun type(edit: (String) -> String): Boolean {
        val node = rootInActiveWindow?.findFocus(AccessibilityNodeInfo.FOCUS_INPUT) ?: return false
        if (!node.isEditable) return false
        val now = if (Build.VERSION.SDK_INT >= 26 && node.isShowingHintText) "" else node.text?.toString() ?: ""
        val args = Bundle().apply { putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, edit(now)) }
        return node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)
    }

    // scroll/wheel: dx,dy are fractions of the screen, positive = towards the end of the
    // content (a finger swiping up/left), as a wheel's deltaY.
    private fun input(msg: JSONObject): Boolean = when (msg.optString("type")) {
        "click" -> gesture(stroke(path(msg), 0, 50))
        "double_click" -> gesture(stroke(path(msg), 0, 50), stroke(path(msg), 150, 50))
        "mouse_down" -> {
            drag = path(msg)
            dragStart = SystemClock.uptimeMillis()
            true
        }
        "mouse_move" -> {
            drag?.let { p -> point(msg).let { (x, y) -> p.lineTo(x, y) } }
            true
        }
        "mouse_up" -> drag?.let { p ->
            point(msg).let { (x, y) -> p.lineTo(x, y) }
            drag = null
            val held = (SystemClock.uptimeMillis() - dragStart).coerceIn(1, GestureDescription.getMaxGestureDuration())
            gesture(stroke(p, 0, held))
        } ?: false
        "scroll", "wheel" -> {
            val (x, y) = point(msg, msg.optDouble("dx", 0.0), msg.optDouble("dy", 0.0))
            gesture(stroke(path(msg).apply { lineTo(x, y) }, 0, 300))
        }
        "key_down" -> when (msg.optString("key")) {
            "Back" -> performGlobalAction(GLOBAL_ACTION_BACK)
            "Home" -> performGlobalAction(GLOBAL_ACTION_HOME)
            "Recents" -> performGlobalAction(GLOBAL_ACTION_RECENTS)
            "Backspace" -> type { it.dropLast(1) }
            else -> msg.optString("text").let { text -> text.isNotEmpty() && type { it + text } }
        }
        "key_up" -> true
        "release_all" -> {
            drag = null
            true
        }
        else -> false
    }

    companion object {
        @Volatile
        var instance: ControlService? = null

        /** Carries out one input message; false when the service is not connected or it did nothing. */
        fun perform(msg: JSONObject): Boolean = instance?.input(msg) ?: false
    }
}
