package br.com.alletix.suporte

import android.view.View
import android.view.ViewTreeObserver
import android.widget.ScrollView

// Fit one screen: while the content still overflows, hide the optional rows one per
// layout pass, then shrink the art (not below 64dp) and finally hide it.
class FitOneScreenListener(
    private val scroll: ScrollView,
    private val optional: List<View>,
    private val art: ArtView,
    private val activity: MainActivity,
) : ViewTreeObserver.OnGlobalLayoutListener {
    // Index of the next optional row to hide.
    private var next = 0

    override fun onGlobalLayout() {
        val content = scroll.getChildAt(0) ?: return
        // A positive value is how many pixels the content is taller than the scroll view.
        val overflow = content.height - scroll.height
        // The listener removes itself once the content fits.
        if (overflow <= 0) { scroll.viewTreeObserver.removeOnGlobalLayoutListener(this); return }
        when {
            // Each pass hides one row; the resulting layout calls back here for the next step.
            next < optional.size -> optional[next++].visibility = View.GONE
            // The art shrinks to fit exactly if at least 64dp remains, e.g. 200px art with 50px
            // overflow becomes 150px.
            art.visibility == View.VISIBLE && art.height - overflow >= activity.dp(64) ->
                art.maxHeight = art.height - overflow
            art.visibility == View.VISIBLE -> art.visibility = View.GONE
            else -> scroll.viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
    }
}
