package br.com.alletix.suporte.launch

import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import br.com.alletix.suporte.AppRule
import br.com.alletix.suporte.MainActivity
import br.com.alletix.suporte.R
import br.com.alletix.suporte.clickText
import br.com.alletix.suporte.saveScreenshot
import br.com.alletix.suporte.visibleTexts
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Not a test (no *Test name, surefire skips it): the "screen" that Launcher runs. The server
 * stand-in runs in this process (AppRule) and the app is pointed at it before MainActivity starts;
 * the first run is walked as a user would, then the visible texts are printed and a PNG saved.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LaunchScreen {
    @get:Rule val app = AppRule()

    /** Lets background calls answer and their runOnUiThread posts run. */
    private fun settle() = repeat(20) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }

    private fun step(root: View, text: String) {
        println("STEP: $text" + if (root.clickText(text)) "" else " (not shown)")
        settle()
    }

    @Test
    fun show() {
        println("SERVER: ${app.url}")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val screen = activity.window.decorView
        settle()
        // First run. Robolectric's locale is en-US and its LocaleManager changes no resources, so English.
        step(screen, "English")
        step(screen, activity.getString(R.string.terms_check))
        step(screen, activity.getString(R.string.btn_accept))
        // Permissions: the runtime ones granted as the user would; the accessibility disclosure read,
        // its settings guide closed, and back from the files-access screen.
        shadowOf(activity.application).grantPermissions(*activity.packageManager
            .getPackageInfo(activity.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions.orEmpty())
        step(screen, activity.getString(R.string.perm_continue))
        ShadowDialog.getLatestDialog()?.let { step(it.window!!.decorView, activity.getString(R.string.a11y_disclosure_ok)) }
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { it.cancel(); settle() }
        controller.pause().resume()
        settle()
        screen.visibleTexts().forEach { println("TEXT: $it") }
        val out = File(System.getProperty("launch.screenshot", "target/launch.png"))
        activity.saveScreenshot(out)
        println("SCREENSHOT: ${out.absolutePath}")
    }
}
