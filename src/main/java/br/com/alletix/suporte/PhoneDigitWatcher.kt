/*
 * Rewrites the field after each edit so it holds only digits, and puts the cursor at the end.
 */
package br.com.alletix.suporte

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

// Keeps the field to at most 9 digits, grouped in threes.
class PhoneDigitWatcher(private val view: EditText) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable?) {
        val raw = s?.toString() ?: return
        val local = raw.filter { it.isDigit() }.take(9)
        // For example, "12345678901" keeps "123456789" and becomes "123 456 789"; "1234" becomes
        // "123 4".
        val formatted = local.chunked(3).joinToString(" ")
        if (formatted != raw) {
            // Detaching first stops setText from calling afterTextChanged on this watcher again.
            view.removeTextChangedListener(this)
            view.setText(formatted)
            view.setSelection(formatted.length)
            view.addTextChangedListener(this)
        }
    }
}
