/*
 * Builds rating visuals: a smiley icon string for a rate, and a colored text made of a star icon
 * and a number. It also maps each rating level to a color resource, which the star text uses.
 */
package ir.welveto.app.util

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import androidx.core.content.ContextCompat
import ir.welveto.app.R
import ir.welveto.app.app.components.FontCache
import ir.welveto.app.helpers.CustomTypefaceSpan

/**
 * 4 matches the first range, so 3 and 4 give the neutral icon and only 5 gives happy. Every other
 * value, including 0 and negatives, gives sad.
 */
fun getSmileyIcon(rate: Int, context: Context) =
    when (rate) {
        in 3..4 -> context.getDynamicString(R.string.icon_smiley_neutral)
        in 4..5 -> context.getDynamicString(R.string.icon_smiley_happy)
        else -> context.getDynamicString(R.string.icon_smiley_sad)
    }

fun Float.buildRatingText(context: Context): SpannableString {
    val star =
        SpannableString("${context.getDynamicString(R.string.icon_star_full)}${this.formatFloat()}")
    // The icon typeface covers only index 0 to 1, the first character of the text, where the star
    // icon string sits.
    star.setSpan(
        CustomTypefaceSpan(
            "sans-serif",
            FontCache.loadIcon(context)
        ), 0, 1,
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
    )
    star.setSpan(
        ForegroundColorSpan(
            ContextCompat.getColor(
                context,
                this.toInt().getRatingColor()
            )
        ), 0, star.length,
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
    )
    return star
}

/**
 * Values outside 1 to 5 fall back to c_color.
 */
fun Int.getRatingColor() =
    when (this) {
        1 -> R.color.rateLevel1
        2 -> R.color.rateLevel2
        3 -> R.color.rateLevel3
        4 -> R.color.rateLevel4
        5 -> R.color.rateLevel5
        else -> R.color.c_color
    }
