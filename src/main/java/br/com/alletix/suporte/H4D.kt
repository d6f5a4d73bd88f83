package br.com.alletix.suporte

import android.graphics.Typeface

// The app's faces, from the platform families (there are no font resources).
object H4D {
    val BOLD: Typeface = Typeface.create("sans-serif", Typeface.BOLD)
    val MEDIUM: Typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    val MONO: Typeface = Typeface.MONOSPACE
}
