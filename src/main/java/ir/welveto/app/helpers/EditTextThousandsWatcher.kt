/*
 * Reformats an EditText's number as the user types, inserting commas every three digits in the
 * whole part and keeping any decimal part. afterTextChanged detaches the watcher, rewrites the
 * text and then re-attaches it, so its own setText calls don't re-enter it. addThousandSeparators
 * does the grouping, and removeThousandSeparators strips the commas when the value is read back.
 */
package ir.welveto.app.helpers

import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.widget.AppCompatEditText
import java.util.StringTokenizer

class EditTextThousandsWatcher(private val editText: AppCompatEditText) : TextWatcher{
	override fun afterTextChanged(editable: Editable) {
		try {
			editText.removeTextChangedListener(this)  // remove the current TextWatcher to prevent infinite loop (ie.
			// setText() will trigger this method again
			val value = editText.text.toString()  // the text in the underlying text field
			if (value != "") {
				if (value.startsWith(".")) {
					editText.setText("0.")
				}
				// A leading zero that isn't followed by a point clears the field, so "05" becomes
				// empty.
				if (value.startsWith("0") && !value.startsWith("0.")) {
					editText.setText("")
				}

				val str = editText.text.toString().replace(",".toRegex(), "")
				if (value != "")
					editText.setText(addThousandSeparators(str))
				editText.setSelection(editText.text.toString().length)
			}
			editText.addTextChangedListener(this)
		} catch (ex: Exception) {
			ex.printStackTrace()
			editText.addTextChangedListener(this)
		}
	}

	override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
	override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

	companion object {
		fun addThousandSeparators(string: String): String {
			var tidied = ""
			var commaCount = 0
			val separator = ","
			var decimal = ""

			val decimalPoint = "."


			val tokens = StringTokenizer(string, decimalPoint)
			var value = string

			// Only the first two tokens are used, so "1234.5" splits into "1234" and "5".
			if (tokens.countTokens() > 1) {
				value = tokens.nextToken()
				decimal = tokens.nextToken()
			}

			// a trailing decimal point is kept at the end of the result
			if (value[value.length - 1] == '.') {
				value = value.substring(0, value.length - 1)
				tidied = decimalPoint
			}

			// Walks the digits from the right and prefixes a comma before every fourth one:
			// "1234567" yields "1,234,567".
			for (i in value.length - 1 downTo 0 step 1) {
				if (commaCount == 3) {
					tidied = separator + tidied
					commaCount = 0
				}

				tidied = value[i].toString() + tidied

				commaCount++
			}

			return if (decimal.isNotEmpty()) tidied + decimalPoint + decimal else tidied
		}

		fun removeThousandSeparators(string: String): String {
			var str = string
			if (str.contains(","))
				str = str.replace(",", "")
			return str
		}
	}
}
