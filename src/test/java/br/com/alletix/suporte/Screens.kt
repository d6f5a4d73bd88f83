package br.com.alletix.suporte

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Runs [step] (idling the main looper) until [f] gives neither null nor false, and returns that;
 * after 30 s fails, naming [what] and what [shown] lists.
 */
fun <T> waitFor(what: String, shown: () -> Any? = { null }, step: () -> Unit = { shadowOf(Looper.getMainLooper()).idle() }, f: () -> T?): T {
    val end = System.currentTimeMillis() + 30_000
    while (true) {
        step()
        f()?.takeIf { it != false }?.let { return it }
        if (System.currentTimeMillis() > end) fail(what + (shown()?.let { "; shown: $it" } ?: ""))
        Thread.sleep(20)
    }
}

/** The system connects this accessibility service (onServiceConnected is protected). */
fun ControlService.connect() = apply { ControlService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(this) }

/** Draws the activity's decor view into a bitmap (needs @GraphicsMode(NATIVE)) and writes a PNG. */
fun Activity.saveScreenshot(file: File): Bitmap {
    val decor = window.decorView
    val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
    decor.draw(Canvas(bmp))
    file.parentFile?.mkdirs()
    file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return bmp
}

/** All visible TextView texts, depth first. */
fun View.visibleTexts(): List<String> = when {
    visibility != View.VISIBLE -> emptyList()
    this is TextView -> listOf(text.toString())
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).visibleTexts() }
    else -> emptyList()
}

/** The first visible view showing exactly [text] (depth first), or null. */
fun View.findText(text: String): View? = when {
    visibility != View.VISIBLE -> null
    this is TextView && this.text.toString() == text -> this
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findText(text) }
    else -> null
}

/** Clicks the view showing [text] (or its nearest clickable parent); false when none is shown. */
fun View.clickText(text: String): Boolean {
    val v = findText(text) ?: return false
    (generateSequence(v) { it.parent as? View }.firstOrNull { it.isClickable } ?: v).performClick()
    return true
}
