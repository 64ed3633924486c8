/*
 * EditText helpers that focus the field and open the keyboard, or cap how many characters it
 * accepts.
 */
package ir.welveto.app.util

import android.content.Context
import android.text.InputFilter
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

fun EditText.displaySoftInput() {
    requestFocus()
    val inputMethodManager =
        context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
    // Puts the cursor after the existing text, so typing continues at the end.
    setSelection(this.text.length)
}

fun EditText.limitLength(maxLength: Int) {
    val filterArray = arrayOfNulls<InputFilter.LengthFilter>(1)
    filterArray[0] = InputFilter.LengthFilter(maxLength)
    // Replaces the whole filters array, so any input filters set on the view earlier are dropped.
    this.filters = filterArray
}
fun EditText.setMaxLength(maxLength: Int) = limitLength(maxLength)

@JvmName("setMaxLengthOf")
fun setMaxLength(editText: EditText, maxLength: Int) = editText.limitLength(maxLength)
