package br.com.alletix.suporte

import android.content.Context
import android.widget.Button
import android.widget.TextView

// Kit.button's view: a TextView that screen readers announce as a button. D-pad centre and
// Enter already click it through View.onKeyUp, since it is clickable.
class H4DButton(context: Context) : TextView(context) {
    override fun getAccessibilityClassName(): CharSequence = Button::class.java.name
}
