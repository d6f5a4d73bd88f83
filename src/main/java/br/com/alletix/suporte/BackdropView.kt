package br.com.alletix.suporte

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.View

// Decorative full-screen background: the app's dark fill with one soft green glow at the top.
// It is neither clickable nor focusable, so touches pass to the content above it.
class BackdropView(context: Context) : View(context) {
    private val glow = Paint()

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        glow.shader = RadialGradient(w / 2f, 0f, maxOf(w, h) * 0.6f, 0x1A4ADE80, 0, Shader.TileMode.CLAMP)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(0xFF060A08.toInt())
        canvas.drawPaint(glow)
    }
}
