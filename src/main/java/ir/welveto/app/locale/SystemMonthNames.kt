/*
 * Reads month names for the default locale through Java's DateFormatSymbols, built once per
 * instance.
 */
package ir.welveto.app.locale

import java.text.DateFormatSymbols

class SystemMonthNames : MonthNames {
    private val dateFormatSymbols = DateFormatSymbols()
    override fun getMonths(): Array<String> = dateFormatSymbols.months
}
