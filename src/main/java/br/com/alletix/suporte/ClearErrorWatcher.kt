/*
 * Hides a shown error message as soon as the user edits a watched field, and passes false to
 * markFields with the email and password fields and the fieldError drawable.
 */
package br.com.alletix.suporte

import android.graphics.drawable.StateListDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView

class ClearErrorWatcher(
    private val message: TextView,
    private val email: EditText,
    private val password: EditText,
    private val fieldError: StateListDrawable,
    private val activity: MainActivity,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    override fun afterTextChanged(s: Editable?) {
        // Only the first edit after the message appears does any work; later edits find it GONE
        // and skip markFields.
        if (message.visibility == View.VISIBLE) {
            message.visibility = View.GONE
            markFields(email, password, fieldError, activity, false)
        }
    }
}
