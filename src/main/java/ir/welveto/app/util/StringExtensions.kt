/*
 * Extension helpers that reshape text for display and for the server: right-to-left marks,
 * currency and placeholder filling, digit conversion, mobile number formats, hex colors,
 * separators, dot-joined lists, clickable hashtags and lookups in the application's text
 * dictionary. Several functions have a second name that just delegates, and the @JvmName variants
 * give Java callers static functions taking the text as an argument.
 */
package ir.welveto.app.util

import android.content.Context
import android.os.Build
import android.text.Editable
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.view.View
import ir.welveto.app.ApiEndpoints
import ir.welveto.app.MyApplication
import ir.welveto.app.R
import java.io.File
import java.net.URLEncoder

// Prefixes the right-to-left embedding mark
fun String.rtlCorrection(): String {
    // No closing pop-directional mark is added, so the embedding runs to the end of the text.
    return "\u202B" + this
}
fun String.applyRtlMarkText() = rtlCorrection()

/**
 * toLong throws NumberFormatException on text such as "1,000" or Persian digits, so such input
 * must first go through removeSeparator or toEnglishNum.
 */
fun String.addCurrency(context: Context): String = "${formatPrice(this.toLong())} ${context.getDynamicString(R.string.msg_currency)}"

@JvmName("addCurrencyOf")
fun addCurrency(value: String, context: Context) = value.addCurrency(context)

// Replaces each "%@" with the next argument in turn
fun String?.fillPlaceholders(vararg args: String?): String {
    // Blank or null text yields "" even when arguments are given.
    if (this == null || this.isBlank()) return ""
    var outcome: String = this
    for (placeholder in args) {
        // Kotlin's replaceFirst with a String is literal; "%@ of %@" with "2","5" gives "2 of 5",
        // surplus "%@" stay as written, surplus arguments are dropped and a null argument becomes
        // empty.
        outcome = outcome.replaceFirst("%@", placeholder ?: "")
    }
    return outcome
}

@JvmName("fillPlaceholdersOf")
fun fillPlaceholders(text: String?, vararg args: String?) = text.fillPlaceholders(*args)


fun String.toPersianNum(): String {
    return this
}

fun SpannableStringBuilder.rtlCorrection(): SpannableStringBuilder {
    // A new builder is made, so the receiver is left unchanged while its spans are copied by
    // append.
    val start = SpannableStringBuilder("\u202B")
    return start.append(this)
}
fun SpannableStringBuilder.applyRtlMark() = rtlCorrection()


fun String.toEnglishNum(): String {
    // Both Persian and Arabic-Indic digit sets map to ASCII, e.g. "۰۹۱۲" becomes "0912".
    return this.replace('۰', '0')
        .replace('۱', '1')
        .replace('۲', '2')
        .replace('۳', '3')
        .replace('۴', '4')
        .replace('۵', '5')
        .replace('۶', '6')
        .replace('۷', '7')
        .replace('۸', '8')
        .replace('۹', '9')
        .replace('٠', '0')
        .replace('١', '1')
        .replace('٢', '2')
        .replace('٣', '3')
        .replace('٤', '4')
        .replace('٥', '5')
        .replace('٦', '6')
        .replace('٧', '7')
        .replace('٨', '8')
        .replace('٩', '9')
}

fun String.fromMobileServerFormat(): String {
    // "989121234567" becomes "09121234567"; text shorter than two characters throws
    // StringIndexOutOfBoundsException.
    return if (this[0] == '9' && this[1] == '8')
        "0${this.drop(2)}"
    else this
}

fun String.toMobileServerFormat(): String {
    // "09121234567" becomes "989121234567", while any text not starting with '0' becomes "", and
    // empty text throws.
    return if (this[0] == '0')
        "98${this.drop(1)}"
    else ""
}

fun String.toMediaUrl(): String {
    // Plain concatenation, so any slash between base and path must come from one of them.
    return ApiEndpoints.mediaBaseUrl + this
}


fun Editable.toStringOrNull(): String? {
    return if (this.isBlank()) null
    else this.toString()
}

// Parses 6 or 8 hex digits; a missing alpha part becomes fully opaque
fun String.fromHexToColor(): Int? {
    val regex = Regex("#?([[a-fA-F]|\\d]{6}|[[a-fA-F]|\\d]{8})")
    return if (regex.matches(this)) {
        // Group 1 excludes the optional '#'.
        val code = regex.matchEntire(this)!!.groupValues[1]
        val newCode = if (code.length < 8) "ff$code" else code
        // "#1E88E5" becomes "ff1E88E5", parsed as a Long and truncated to a negative ARGB Int;
        // eight digits are read as alpha first.
        newCode.toLong(16).toInt()
    } else null
}


fun String?.emptyToNull(): String? {
    return if (this == null || this.isBlank())
        null
    else this
}

fun String.urlEncode(): String {
    // URLEncoder does form encoding, so a space becomes "+".
    return URLEncoder.encode(this, "utf-8")
}

fun String.isOnlyDigit(): Boolean {
    // Empty text gives false, and \d matches only ASCII digits here, so Persian digits fail.
    return Regex("\\d+").matches(this)
}

fun String.toFile(): File? {
    val file = File(this)
    // A directory also counts as existing.
    return if (!file.exists())
        null
    else file
}

fun String.removeSepreator(separator: Char): String {
    // Every occurrence is dropped, e.g. "1,250,000" with ',' gives "1250000".
    return buildString {
        this@removeSepreator.forEach { character ->
            if (character != separator)
                append(character)
        }
    }
}
fun String.removeSeparator(separator: Char) = removeSepreator(separator)

@JvmName("removeSeparatorOf")
fun removeSeparator(text: String, separator: Char) = text.removeSepreator(separator)

fun ArrayList<String>.append(): String {
    var outcome = ""
    // ["a","b"] gives "a . b"; an empty list gives "".
    this.forEachIndexed { index, string ->
        if (index != 0)
            outcome += " . "
        outcome += string
    }
    return outcome
}
fun ArrayList<String>.joinWithDots() = append()

@JvmName("joinWithDotsOf")
fun joinWithDots(list: ArrayList<String>) = list.append()

fun ArrayList<String>.reverseAppend(): String {
    var outcome = ""
    // Walking from the last index, the separator is skipped only for the first item visited, so
    // ["a","b","c"] gives "c . b . a".
    for (i in this.indices.reversed()) {
        if (i != this.indices.last)
            outcome += " . "
        outcome += this[i]
    }
    return outcome
}
fun joinWithDotsReversed(list: ArrayList<String>) = list.reverseAppend()

fun String.formatEachBySeparator(period: Int, separator: String): String {
    return buildString {
        for (i in this@formatEachBySeparator.indices) {
            // Groups count from the start, so "1234567" with period 3 and "," gives "123,456,7".
            if (i % period == 0 && i > 0)
                append(separator)
            append(this@formatEachBySeparator[i])
        }
    }
}


// Splits before each '#', space or newline and makes the hashtag parts clickable
fun CharSequence.toClickableHashtag(
    color: Int,
    listener: (causeUrl: String, view: View) -> Unit,
): CharSequence {
    // The lookahead keeps each delimiter at the front of the next piece: "hi #tag more" splits
    // into "hi", " ", "#tag", " more".
    val textNode: List<String> = this.split("(?=[# \n])".toRegex())
    // Trailing punctuation stays in the piece, so "#tag," matches whole.
    val hashtagRegex: Regex = "#(.*)".toRegex()
    var outcome: CharSequence = ""
    for (word in textNode) {
        outcome = if (word.matches(hashtagRegex)) {
            TextUtils.concat(
                outcome,
                word.makeHashtagsClickable(color, false, listener),
            )
        } else {
            TextUtils.concat(outcome, word)
        }
    }
    return outcome
}

@Suppress("DEPRECATION")
fun String.fromHtml(): Spanned {
    // FROM_HTML_MODE_LEGACY on API 24 and above keeps the parsing of the deprecated one-argument
    // call.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY)
    } else {
        Html.fromHtml(this)
    }
}

// Looks the text up in the app's text dictionary, falling back to the text itself
fun String.toDynamicStr(context: Context): String {
    var outcome = this
    // The cast throws ClassCastException if the application context is not MyApplication.
    if ((context.applicationContext as MyApplication).dictionary.appTextDictionary.containsKey(this)) {
        outcome = (context.applicationContext as MyApplication).dictionary.appTextDictionary[this]!!
    }
    return outcome
}
fun String.toDynamicString(context: Context) = toDynamicStr(context)

@JvmName("toDynamicStringOf")
fun toDynamicString(text: String, context: Context) = text.toDynamicStr(context)
