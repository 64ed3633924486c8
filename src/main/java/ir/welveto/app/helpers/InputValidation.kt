/*
 * Validates text fields and shows localized error messages taken from getDynamicString.
 * validateEditText works on a plain EditText and infers its rule from the inputType. validateField
 * works on MyEditTextWithError; its rule comes from a ValidationType plus optional length, Int
 * range and Long range limits. The remaining functions are overloads and extensions that forward
 * to validateField under other parameter names. Each validator returns its verdict and also
 * updates the field's error display, so calling one only to test a value still changes the UI.
 */
package ir.welveto.app.helpers

import android.text.InputType
import android.text.TextUtils
import android.widget.EditText
import ir.welveto.app.R
import ir.welveto.app.app.components.widgets.MyEditTextWithError
import ir.welveto.app.util.fillPlaceholders
import ir.welveto.app.util.getDynamicString
import ir.welveto.app.util.removeSeparator

fun validateEditText(editText: EditText, minLength: Int? = null): Boolean {
    val text = editText.text.toString()

    // A field counts as numeric if its class is number with the decimal flag, or if all
    // postal-address variation bits are set. Numeric fields skip the emptiness check, so an empty
    // numeric field passes when minLength is null.
    val isNumeric = (editText.inputType and InputType.TYPE_MASK_CLASS == InputType.TYPE_CLASS_NUMBER &&
            editText.inputType and InputType.TYPE_NUMBER_FLAG_DECIMAL ==
            InputType.TYPE_NUMBER_FLAG_DECIMAL) ||
            editText.inputType and InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS ==
            InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS
    val isPhone = editText.inputType and InputType.TYPE_CLASS_PHONE ==
            InputType.TYPE_CLASS_PHONE
    val isEmail = editText.inputType and InputType.TYPE_MASK_VARIATION ==
            InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS

    val isValid: Boolean
    if (isNumeric) {
        isValid = minLength == null ||
                text.length >= minLength
    } else {
        isValid = if (!TextUtils.isEmpty(text)) {
            if (isPhone) {
                // Accepts exactly 11 digits starting with 09, e.g. 09123456789. Both 9123456789
                // and +989123456789 fail.
                val phoneRegex = Regex(
                    "^09[0-9]{9}$",
                    RegexOption.MULTILINE
                )

                phoneRegex.matches(text)
            } else if (isEmail) {
                android.util.Patterns.EMAIL_ADDRESS.matcher(text).matches()
            } else
                true
        } else false
    }

    if (!isValid) {
        val context = editText.context

        // A failing numeric field that is not empty matches none of these cases, so its error text
        // is left as it was.
        if (TextUtils.isEmpty(text)) {
            editText.error = getDynamicString(context, R.string.err_empty_input)
        } else if (isPhone) {
            editText.error = getDynamicString(context, R.string.err_invalid_mobile)
        } else if (isEmail) {
            editText.error = getDynamicString(context, R.string.err_invalid_email)
        }

        return false
    }
    editText.error = null
    return true
}

/**
 * Checks run in a fixed order, and each later one can overwrite isValid: first the type check,
 * then minLength, then pair, then range. For example, with minLength 3 and pair (1, 100), the text
 * "5" first fails the length check, but the pair check then sets it valid again.
 */
fun validateField(
    editTextWithError: MyEditTextWithError,
    minLength: Int? = null,
    pair: Pair<Int, Int>? = null,
    range: Pair<Long?, Long?>? = null,
    validationType: ValidationType? = null
): Boolean {
    val text = editTextWithError.text
    val isName = validationType == ValidationType.NAME
    val isEmail = validationType == ValidationType.EMAIL
    val isNumeric = validationType == ValidationType.NUMERIC
    val isPhone = validationType == ValidationType.PHONE
    val isPhoneEmail = validationType == ValidationType.PHONE_EMAIL
    val isNationalCode = validationType == ValidationType.NATIONAL_CODE
    val isPassword = validationType == ValidationType.PASSWORD

    var isValid: Boolean
    var msgMinLength = false
    var msgPriceRange = false
    var msgRange = false
    var rangeError: String = ""
    if (isNumeric) {
        isValid = minLength == null ||
                text.length >= minLength

    } else {
        // A non-null range lets empty text reach the type checks instead of failing at once. With
        // no type given, empty text then counts as valid here.
        isValid = if (!TextUtils.isEmpty(text) || (range != null)) {
            if (isName) {

                val nameRegex = Regex(
                    "^[a-zA-Z \\u200C\\u0600-\\u06FF\\s_\\d*]+$",
                    RegexOption.MULTILINE
                )
                nameRegex.matches(text)
            } else if (isPhone) {
                val phoneRegex = Regex(
                    "^09[0-9]{9}$",
                    RegexOption.MULTILINE
                )
                phoneRegex.matches(text)
            } else if (isPhoneEmail) {
                val phoneRegex = Regex(
                    "^09[0-9]{9}$",
                    RegexOption.MULTILINE
                )
                phoneRegex.matches(text) ||
                        android.util.Patterns.EMAIL_ADDRESS.matcher(text).matches()
            } else if (isEmail) {
                android.util.Patterns.EMAIL_ADDRESS.matcher(text).matches()
            } else if (isNationalCode) {
                isValidNationalCode(text)
            } else {
                true
            }
        } else false
    }
    if (minLength != null && text.length < minLength) {
        msgMinLength = true
        isValid = false
    }
    if (pair != null) {
        // The text must be an Int once commas are removed, e.g. "1,500" becomes 1500, or the
        // field is invalid. This verdict replaces any earlier one.
        val value = removeSeparator(editTextWithError.text, ',').toIntOrNull()

        isValid = value != null && pair.first <= value && pair.second >= value
        msgPriceRange = true
    }

    if (range != null && editTextWithError.text.isNotEmpty()) {
        // Empty text skips this block. Any non-empty text that is not a plain Long, such as
        // "1,500" or "12a", makes toLong throw NumberFormatException.
        val value = editTextWithError.text.toLong()

        // A null bound means no limit on that side. For example, range (10, null) accepts 10 and
        // above, so "5" fails.
        isValid = if (range.first == null && range.second == null) {
            true
        } else if (range.first != null && range.second == null) {
            value >= range.first!!
        } else if (range.first == null) {
            value <= range.second!!
        } else {
            value >= range.first!! && value <= range.second!!
        }

        // Only the side that was exceeded sets rangeError. For example, "5" with range (10, 50)
        // gets the err_min_range text.
        if(value < (range.first ?: Long.MIN_VALUE)) {
            val context = editTextWithError.context
            val start = getDynamicString(context, R.string.err_min_range)
            rangeError = start
        }
        if(value > (range.second ?: Long.MAX_VALUE)) {
            val context = editTextWithError.context
            val end = getDynamicString(context, R.string.err_max_range)
            rangeError = end
        }
        msgRange = true
    }


    // Only the first matching branch sets the message, so order matters. NAME and PASSWORD fields
    // always show their own message whatever failed. A NUMERIC field that fails its range gets
    // err_invalid_input rather than the range message.
    if (!isValid) {
        val context = editTextWithError.context

        if (isName) {
            editTextWithError.setErrorText(getDynamicString(context, R.string.err_below_name))
        } else if (isPassword) {
            editTextWithError.setErrorText(
                getDynamicString(
                    context, R.string.err_below_char_limit_password
                )
            )
        } else if (TextUtils.isEmpty(text) && range == null) {
            editTextWithError.setErrorText(getDynamicString(context, R.string.err_empty_input))
        } else if (msgMinLength) {
            editTextWithError.setErrorText(getDynamicString(context, R.string.err_below_char_limit))
        } else if (isPhone && TextUtils.isEmpty(text)) {
            editTextWithError.setErrorText(getDynamicString(context, R.string.err_empty_mobile))
        } else if (isPhone) {
            editTextWithError.setErrorText(
                getDynamicString(
                    context, R.string.err_invalid_mobile
                )
            )
        } else if (isPhoneEmail) {
            editTextWithError.setErrorText(
                getDynamicString(
                    context, R.string.err_invalid_email_phone
                )
            )
        } else if (isEmail) {
            editTextWithError.setErrorText(
                getDynamicString(
                    context, R.string.err_invalid_email
                )
            )
        } else if (isNumeric) {
            editTextWithError.setErrorText(
                getDynamicString(
                    context, R.string.err_invalid_input
                )
            )
        } else if (msgRange) {
            editTextWithError.setErrorText(rangeError)
        } else if (msgPriceRange) {
            // Fills the message's placeholders with the lower and upper bounds, e.g. pair (1000,
            // 50000) puts those two numbers into the text.
            editTextWithError.setErrorText(
                fillPlaceholders(
                    getDynamicString(context, R.string.err_invalid_price),
                    pair?.first.toString(),
                    pair?.second.toString()
                )
            )
        } else if (isNationalCode) {
            editTextWithError.setErrorText(
                getDynamicString(
                    context, R.string.err_invalid_national_code
                )
            )
        }

        editTextWithError.setErrorVisibility(true)
        return false
    }
    editTextWithError.setErrorVisibility(false)
    return true
}

fun validateField(editTextWithError: MyEditTextWithError, type: ValidationType?) =
    validateField(editTextWithError, validationType = type)

/**
 * type defaults to validationType, and only type is forwarded, so an explicit type wins over
 * validationType.
 */
fun MyEditTextWithError.validateField(
    lengthLimit: Int? = null,
    range: Pair<Long?, Long?>? = null,
    validationType: ValidationType? = null,
    type: ValidationType? = validationType
) = validateField(this, lengthLimit, null, range, type)

/**
 * Bounds are converted with toLong, which drops any fraction, so 2.9 becomes 2. Neither pair nor
 * minLength is used.
 */
fun <T : Number> MyEditTextWithError.validateField(minMax: Pair<T?, T?>) =
    validateField(this, range = minMax.first?.toLong() to minMax.second?.toLong())

fun MyEditTextWithError.validateText(
    minLength: Int? = null,
    pair: Pair<Int, Int>? = null,
    range: Pair<Long?, Long?>? = null,
    type: ValidationType? = null
) = validateField(this, minLength, pair, range, type)

fun validateText(text: MyEditTextWithError, minLength: Int? = null, validationType: ValidationType? = null) =
    validateField(text, minLength, validationType = validationType)

fun isValidInput(text: MyEditTextWithError, minLength: Int? = null, validationType: ValidationType? = null) =
    validateField(text, minLength, validationType = validationType)

/**
 * Returns true only for a 10-character code whose last digit matches a mod-11 checksum of the
 * first nine digits. isNumberRealSave starts false, and every early exit returns it unchanged.
 */
fun isValidNationalCode(melliCode: String): Boolean {
    val repeatedNumbers = arrayOf(
        "0000000000",
        "1111111111",
        "2222222222",
        "3333333333",
        "4444444444",
        "5555555555",
        "6666666666",
        "7777777777",
        "8888888888",
        "9999999999"
    )
    var balanceNumber: Int
    var checkDigit: Int
    var isNumberRealSave = false

    // Scans inward from both ends past characters at or below space to find the non-blank span.
    // Empty or all-blank input gives an empty span and is rejected. The length and digit checks
    // below use the untrimmed string, so " 1234567891" fails the length check.
    var startIndex = 0
    var endIndex = melliCode.length - 1
    var matchedStart = false
    while (startIndex <= endIndex) {
        val index = if (matchedStart) endIndex else startIndex
        val matched = melliCode[index] <= ' '
        if (matchedStart) {
            if (!matched) break
            endIndex -= 1
        } else {
            if (!matched) matchedStart = true else startIndex += 1
        }
    }

    if(melliCode.subSequence(startIndex, endIndex + 1).toString().isEmpty())
        return isNumberRealSave

    if (melliCode.length != 10) {
        return isNumberRealSave
    }
    //----------Finding Repets numbers--------(1111111111,2222222222,3333333333,...)
    if (melliCode in repeatedNumbers) {
        return isNumberRealSave
    }
    var sum = 0
    // Weights run from 10 down to 2. For 1234567891: 1·10+2·9+3·8+4·7+5·6+6·5+7·4+8·3+9·2 = 210,
    // and 210 % 11 = 1.
    for (i in 0..8) {
        sum += Character.getNumericValue(melliCode[i]) * (10 - i)
    }

    balanceNumber = sum % 11
    // A remainder below 2 is itself the check digit; otherwise the check digit is 11 minus the
    // remainder. For 1234567891, remainder 1 gives check digit 1, which matches the last digit, so
    // the code is valid.
    checkDigit = if (balanceNumber >= 2) (11 - balanceNumber) else balanceNumber
    if (Character.getNumericValue(melliCode[9]) == checkDigit)
        isNumberRealSave = true
    return isNumberRealSave
}
