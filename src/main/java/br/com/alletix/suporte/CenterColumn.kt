package br.com.alletix.suporte

import android.content.Context
import android.widget.FrameLayout

// Page frame: its content is at most [maxWidthDp] wide and centred; the side padding grows on
// wide screens and never goes below 20dp.
class CenterColumn(context: Context, private val maxWidthDp: Int) : FrameLayout(context) {
    init {
        setPadding(context.dp(20), context.dp(16), context.dp(20), context.dp(24))
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val side = maxOf(context.dp(20), (MeasureSpec.getSize(widthMeasureSpec) - context.dp(maxWidthDp)) / 2)
        // setPadding only asks for a new layout when the value changes.
        setPadding(side, paddingTop, side, paddingBottom)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
