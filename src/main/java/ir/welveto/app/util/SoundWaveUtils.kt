/*
 * Converts sound wave levels between raw values, 0..1 fractions and integer percents, and formats
 * floats with English grouping before toPersianNum.
 */
package ir.welveto.app.util

import java.text.NumberFormat
import java.util.Locale

fun ArrayList<Float>.floatPercentToSoundWaveIntPercent(): IntArray {
    // Truncates toward zero: 0.456 gives 45.
    return this.map {
        (it * 100).toInt()
    }.toIntArray()
}
fun ArrayList<Float>.toSoundWaveIntPercents() = floatPercentToSoundWaveIntPercent()

fun createDefaultSoundWave(): ArrayList<Float> {
    return arrayListOf(
        0.5f, 0.5f, 0.5f, 0.5f, 0.5f,
        0.5f, 0.5f, 0.5f, 0.5f, 0.5f,
        0.5f, 0.5f, 0.5f, 0.5f, 0.5f
    )
}

fun Float.formatFloat(): String {
    val formatted = NumberFormat.getNumberInstance(Locale.ENGLISH).format(this)
    return formatted.toPersianNum()
}

// Value -> 0 not fill
//          1 filled
fun ArrayList<Float>.rawDecibelToSoundWaveFloatPercent(): ArrayList<Float> {
    val normalizedWaveList = ArrayList<Float>()
    // An empty list throws here. For [10, 20, 30], min is 10 and max is 30, so 20 maps to 0.5;
    // equal values all map to 0, which avoids dividing by zero.
    val min = this.min()!!
    val max = this.max()!!

    this.forEach {
        normalizedWaveList.add(if (max == min) 0f else (it - min) / (max - min))
    }
    return normalizedWaveList
}
