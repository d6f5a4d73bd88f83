package br.com.alletix.suporte

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

// The page illustration: one plain shape per kind, centred, about 180dp tall unless
// [maxHeight] (set by FitOneScreenListener) is smaller.
class ArtView(context: Context) : View(context) {
    enum class Kind { CODE, SHARE, LIVE, END, TERMS }

    var kind = Kind.CODE
        set(value) { field = value; invalidate() }
    var maxHeight = Int.MAX_VALUE
        set(value) { field = value; requestLayout() }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = minOf(resolveSize(context.dp(180), heightMeasureSpec), maxHeight)
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), height)
    }

    override fun onDraw(canvas: Canvas) {
        val r = minOf(width, height) * 0.35f
        val cx = width / 2f
        val cy = height / 2f
        paint.color = when (kind) {
            Kind.CODE -> 0xFF3B82F6.toInt()
            Kind.SHARE -> 0xFF22A05A.toInt()
            Kind.LIVE -> 0xFF4ADE80.toInt()
            Kind.END -> 0xFF7C8580.toInt()
            Kind.TERMS -> 0xFFF5B031.toInt()
        }
        when (kind) {
            Kind.CODE, Kind.LIVE -> canvas.drawCircle(cx, cy, r, paint)
            Kind.END -> canvas.drawRect(cx - r, cy - r, cx + r, cy + r, paint)
            Kind.SHARE, Kind.TERMS -> canvas.drawRoundRect(cx - r, cy - r, cx + r, cy + r, r / 3, r / 3, paint)
        }
    }
}
