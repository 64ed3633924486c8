/*
 * Formats numbers with grouping separators and converts between pixels and density-independent
 * pixels. The system variants use the system display metrics, and the InContext variant uses the
 * given context's resources.
 */
package ir.welveto.app.util

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue
import java.text.NumberFormat
import java.util.Locale

fun Int.formatInt(): String {
    // Groups digits with English commas, for example 12345 becomes "12,345", before toPersianNum
    // is applied.
    val formatter = NumberFormat.getNumberInstance(Locale.ENGLISH)
    return formatter.format(this).toPersianNum()
}

fun Number.formatPrice(): String {
    // %,d only accepts integral types, so a Float or Double receiver makes String.format throw
    // IllegalFormatConversionException.
    return String.format(Locale.US,"%,d",this)
}

@JvmName("formatPriceOf")
fun formatPrice(value: Number) = value.formatPrice()

fun Number.pxToDp(): Int {
    // Divides by the system density and truncates, so 5 px at density 2 gives 2.
    return (this.toFloat() / Resources.getSystem().displayMetrics.density).toInt()
}

fun Int.dpToPxInContext(context: Context): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            this.toFloat(), context.resources.displayMetrics).toInt()
}

@JvmName("dpToPxInContextOf")
fun dpToPxInContext(value: Int, context: Context) = value.dpToPxInContext(context)

fun Number.dpToPx(): Int {
    // The result is truncated, not rounded: 1.5 dp at density 2.625 is 3.9375 and gives 3.
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        this.toFloat(),
        Resources.getSystem().displayMetrics
    ).toInt()
}

@JvmName("dpToPxOf")
fun dpToPx(value: Number) = value.dpToPx()
