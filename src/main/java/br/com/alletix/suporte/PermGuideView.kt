package br.com.alletix.suporte

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout

// Numbered steps of the permissions guide, one row per step.
class PermGuideView(context: Context, steps: List<String>) : LinearLayout(context) {
    init {
        orientation = VERTICAL
        setPadding(context.dp(8), context.dp(4), context.dp(8), context.dp(4))
        steps.forEachIndexed { i, step ->
            val number = context.text("${i + 1}", 12f, -11870592, H4D.BOLD).apply {
                gravity = Gravity.CENTER
                background = context.round(0x224ADE80, 999)
                layoutParams = LayoutParams(context.dp(22), context.dp(22))
            }
            val row = context.row(10).apply {
                addView(number)
                addView(context.muted(step, 12.5f), lp(0, weight = 1f))
            }
            addView(row, lp().apply { topMargin = context.dp(6) })
        }
    }
}
