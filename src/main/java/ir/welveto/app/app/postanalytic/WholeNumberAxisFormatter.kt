/*
 * Formats chart values by truncating toward zero, so 3.9 shows as "3".
 */
package ir.welveto.app.app.postanalytic

import com.github.mikephil.charting.formatter.ValueFormatter

class WholeNumberAxisFormatter : ValueFormatter() {
    override fun getFormattedValue(value: Float): String {
        return value.toInt().toString()
    }

}
