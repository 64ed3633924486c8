/*
 * A form field that wraps a MyEditText, inflated from a layout that also holds a floating hint, an
 * error label with a triangle marker and an optional clear button. Typed attributes set the hint,
 * error text, length limit, input type, allowed digits and focusability once, in the constructor.
 * A single text watcher reformats the text as it changes and hides any shown error. The shared
 * textProcessingInProgress flag stops the watcher from reformatting text it has just written.
 */
package ir.welveto.app.app.components.widgets

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.text.Editable
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.util.AttributeSet
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.helpers.SimpleTextWatcher
import ir.welveto.app.util.dpToPx
import ir.welveto.app.util.formatEachBySeparator
import ir.welveto.app.util.isLocaleFa
import ir.welveto.app.util.isOnlyDigit
import ir.welveto.app.util.removeSeparator
import ir.welveto.app.util.setMaxLength
import java.math.BigInteger
import java.util.Locale

class MyEditTextWithError(context: Context, attrs: AttributeSet) :
    RelativeLayout(context, attrs) {
    var editText: MyEditText
    val editTextField: MyEditText
        get() = editText
    /**
     * Tracks whether the error is shown; setErrorVisibility keeps it in step with the views, while
     * setErrorState sets it alone.
     */
    private var errorState = false
    var doSeparateDigitWithComma = false
    var editTextImeAction: Int? = null
    /**
     * True while an apply method rewrites the text, so the nested afterTextChanged call that its
     * setText triggers skips all formatting.
     */
    var textProcessingInProgress: Boolean = false
    /**
     * Set after a direction mark is inserted and cleared once the marks are stripped, so marks are
     * removed only after one was added.
     */
    private var letterSeen: Boolean = false

    /**
     * Default clear handler: setText runs the text watcher, which also hides a shown error, and
     * then the button is hidden.
     */
    private val clearClickListener: OnClickListener = OnClickListener {
        this.setText("")
        hideClearButton()
    }

    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.MyEditTextWithError, 0, 0)

        //get attrs
        val errorText = typedArray.getString(R.styleable.MyEditTextWithError_mete_errorText)
        val hintText = typedArray.getString(R.styleable.MyEditTextWithError_mete_hintText)
        val maxLength = typedArray.getString(R.styleable.MyEditTextWithError_mete_maxLength)
        val digits = typedArray.getString(R.styleable.MyEditTextWithError_mete_digits)
        val showFaDigitSequence: Boolean =
            typedArray.getBoolean(R.styleable.MyEditTextWithError_mete_showFaDigitSequence, false)
        val doAddDashBetweenCardNumbers: Boolean =
            typedArray.getBoolean(R.styleable.MyEditTextWithError_mete_addDashBetweenCardNumbers, false)
        val inputType = typedArray.getInt(R.styleable.MyEditTextWithError_mete_inputType, 0)
        val isFocusable: Boolean = typedArray.getBoolean(R.styleable.MyEditTextWithError_mete_focusable, true)
        val isClearable: Boolean =
            typedArray.getBoolean(R.styleable.MyEditTextWithError_mete_isClearable, false)
        typedArray.recycle()

        //properties
        gravity = Gravity.CENTER_HORIZONTAL
        // With attachToRoot true, inflate returns this layout itself, so view is the wrapper and
        // the lookups below search the inflated children.
        val view =
            (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .inflate(R.layout.widget_edittext_with_error, this, true)
        editText = view.findViewById(ResourceIds.editText)
        // Derives the inner field's id from this layout's id (5 becomes 80), so wrappers with
        // different ids give their inner fields different ids.
        editText.id = view.id * 16
        view.findViewById<MyTextView>(ResourceIds.textView_error).text = errorText
        view.findViewById<MyTextInputLayoutColor>(ResourceIds.textinput).setHint(hintText)
        // Every field's layout has the same id, so a saved hint would come back in every field of
        // the form: the hint is this field's own attribute each time instead.
        view.findViewById<MyTextInputLayoutColor>(ResourceIds.textinput).isSaveEnabled = false
        // A value that is not a whole number makes toInt throw during inflation.
        maxLength?.let { setMaxLength(editText, maxLength.toInt()) }
        editText.isFocusable = isFocusable
        // An attribute value that names a class is used as is; bare flags are ORed onto
        // TYPE_CLASS_TEXT.
        if (inputType and InputType.TYPE_MASK_CLASS != 0)
            editText.setInputType(inputType)
        else
            editText.setInputType(EditorInfo.TYPE_CLASS_TEXT or inputType)
        digits?.let { editText.keyListener = DigitsKeyListener.getInstance(digits) }
        editText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                super.afterTextChanged(s)
                // In the nested call made by an apply method's setText the guard is true, so that
                // call skips every formatting step and only clears the error.
                if (!textProcessingInProgress && showFaDigitSequence && context.isLocaleFa()) {
                    applyDirectionMark(s.toString())
                }
                if (!textProcessingInProgress && doSeparateDigitWithComma)
                    applyThousandsSeparator(s)
                if (!textProcessingInProgress && doAddDashBetweenCardNumbers)
                    applyDashSeparator(s)
                // This check ignores the guard, so any text change, typed or programmatic, hides
                // the error.
                if (isErrorState())
                    setErrorVisibility(false)
            }
        })

        // isClearable only decides the initial visibility; the clear listener is attached either
        // way.
        if (isClearable)
            showClearButton()
        val clearButton = view.findViewById<MyIconTextView>(ResourceIds.btn_edit_text_with_error_cancel)
        clearButton.setOnClickListener(clearClickListener)
    }

    /**
     * Replaces the default handler, so the text is no longer cleared: a click only hides the
     * button and calls listener.
     */
    fun setClearButtonOnClickListener(listener: () -> Unit) {
        this.findViewById<MyIconTextView>(ResourceIds.btn_edit_text_with_error_cancel).setOnClickListener(
            object : OnClickListener {
                override fun onClick(v: View) {
                    hideClearButton()
                    listener.invoke()
                }
            }
        )
    }

    fun showClearButton() {
        findViewById<MyIconTextView>(ResourceIds.btn_edit_text_with_error_cancel).visibility = View.VISIBLE
        // Reserves 40dp at the end for the button and drops the start padding to 0.
        editText.setPaddingRelative(0.dpToPx(), editText.paddingTop, 40.dpToPx(), editText.paddingBottom)
    }

    fun hideClearButton() {
        findViewById<MyIconTextView>(ResourceIds.btn_edit_text_with_error_cancel).visibility = View.GONE
        editText.setPaddingRelative(editText.paddingStart, editText.paddingTop, editText.paddingStart, editText.paddingBottom)
    }

    /**
     * Checks the text getter, so commas are already stripped and whitespace-only text counts as
     * filled. Empty text focuses this wrapper and shows the error.
     */
    fun getCheckValidAndFocus(): Boolean {
        if (text.isEmpty()) {
            this.requestFocus()
            setErrorVisibility(true)
            return false
        } else {
            setErrorVisibility(false)
            return true
        }
    }

    var errorVisibility: Boolean
        get() = errorState
        set(value) = setErrorVisibility(value)

    /**
     * Named applyErrorVisibility on the JVM because the errorVisibility setter already compiles to
     * setErrorVisibility(boolean); Kotlin code still calls it by this name.
     */
    @JvmName("applyErrorVisibility")
    fun setErrorVisibility(errorVisibility: Boolean) {
        errorState = errorVisibility
        if (errorState) {
            findViewById<MyTextView>(ResourceIds.textView_error).visibility = View.VISIBLE
            findViewById<View>(ResourceIds.view_triangle).visibility = View.VISIBLE
            ViewCompat.setBackgroundTintList(this.editText, ColorStateList.valueOf(Color.RED))
        } else {
            findViewById<MyTextView>(ResourceIds.textView_error).visibility = View.GONE
            findViewById<View>(ResourceIds.view_triangle).visibility = View.GONE
            ViewCompat.setBackgroundTintList(
                this.editText,
                ColorStateList.valueOf(
                    ContextCompat.getColor(context, R.color.line_grayLight_grayDark)
                )
            )
        }
    }

    /**
     * Changes only the flag; the error label, triangle and tint keep their state until
     * setErrorVisibility runs.
     */
    fun setErrorState(b:Boolean) {
        errorState = b
    }
    var errorText: String
        get() = findViewById<MyTextView>(ResourceIds.textView_error).text.toString()
        set(value) = setErrorText(value)

    @JvmName("applyErrorText")
    fun setErrorText(errTxt: String) {
        findViewById<MyTextView>(ResourceIds.textView_error).text = errTxt
    }

    fun removeBackground() {
        editText.background = null
    }

    fun disableInput() {
        editText.setEnabled(false)
        editText.setTextColor(ContextCompat.getColor(context, R.color.text_grayLight))
    }

    fun setImeAction(actionId: Int) {
        editText.imeOptions = actionId
        editTextImeAction = actionId
    }

    /**
     * Handles only the action id last passed to setImeAction; before that call nothing matches,
     * and returning false leaves other actions to the default handling.
     */
    fun setImeActionListener(onAction: (v: TextView) -> Unit) {
        editText.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                if (editTextImeAction != null && actionId == editTextImeAction) {
                    onAction.invoke(v)
                    return true
                }
                return false
            }
        })

    }

    /**
     * A getter with a side effect: it trims the shown text in place, which runs the watcher, and
     * returns this for chaining.
     */
    val trim: MyEditTextWithError get() {
        editText.setText(editText.text.toString().trim())
        return this
    }

    fun isErrorState(): Boolean {
        return errorState
    }

    private fun applyDirectionMark(str: String) {
        textProcessingInProgress = true
        if (str.replace(" ", "").isOnlyDigit()) {
            // Digit-only text gets U+200E in front, and the caret is moved to the end because
            // setText resets it.
            editText.setText("\u200e" + str)
            // If the field did not keep the prefixed text as set, for example because a length
            // limit cut it, the plain text is written back instead.
            if (editText.text.toString() != "\u200e" + str)
                editText.setText(str)
            editText.setSelection(editText.text?.length ?: 0)
            letterSeen = true
        } else if ((letterSeen && str.any { it.isLetter() }) || str.isBlank()) {
            editText.setText(str.replace("\u200e", ""))
            editText.setSelection(editText.text!!.length)
            letterSeen = false
        }
        textProcessingInProgress = false
    }

    private fun applyThousandsSeparator(s: CharSequence?) {
        // Runs only when the input type is exactly TYPE_CLASS_NUMBER, so added flags such as
        // signed or decimal make it return. Example: "1234567" parses to 1234567 and shows as
        // "1,234,567". Old commas are removed first, so each keystroke regroups the whole number.
        // Empty or non-digit text makes BigInteger throw; the exception is printed and the text is
        // left unchanged.
        if (editText.inputType != InputType.TYPE_CLASS_NUMBER)
            return
        textProcessingInProgress = true
        try {
            editText.setText(
                String.format(
                    Locale.ENGLISH,
                    "%,d",
                    BigInteger(s.toString().replace(",", ""))
                )
            );
            editText.setSelection(editText.text?.length ?: 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        textProcessingInProgress = false
    }

    private fun applyDashSeparator(s: CharSequence?) {
        if (editText.inputType != InputType.TYPE_CLASS_NUMBER)
            return
        textProcessingInProgress = true
        try {
            // Reads the wrapper's text, which has commas removed when comma grouping is on, and
            // strips dashes before formatEachBySeparator runs. The same exact input-type check and
            // exception handling apply as in the comma step.
            editText.setText(
                text.removeSeparator('-').formatEachBySeparator(4, "-")
            )
            editText.setSelection(editText.text?.length ?: 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        textProcessingInProgress = false
    }

    var text: String
        get() {
        // With comma grouping on, commas are removed, so "1,234,567" reads as "1234567"; dashes
        // and direction marks stay.
        return if (doSeparateDigitWithComma)
            editText.text.toString().replace(",", "")
        else editText.text.toString()
    }
        set(value) = setText(value)

    fun getItsEdittext(): MyEditText {
        return this.editText
    }

    /**
     * Renamed setTextString on the JVM, as the text property setter already compiles to
     * setText(String).
     */
    @JvmName("setTextString")
    fun setText(string: String) {
        editText.setText(string)
    }

    fun setFloatingHintEnabled(b: Boolean) {
        findViewById<MyTextInputLayoutColor>(ResourceIds.textinput).isHintEnabled = b
    }

    fun setHintText(string: String) {
        // Sets the floating hint on the input layout; the dictionary translation in MyEditText
        // applies only to the hint the field had when it was built.
        findViewById<MyTextInputLayoutColor>(ResourceIds.textinput).hint = string
    }
}
