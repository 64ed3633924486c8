/*
 * Supplies default-locale weekday names from DateFormatSymbols as seven-entry full and short
 * arrays.
 */
package ir.welveto.app.locale

import java.text.DateFormatSymbols

class SystemWeekdayNames : WeekdayNames {
    /**
     * Must stay above both arrays, since Kotlin runs property initializers in declaration order.
     */
    private val dateFormatSymbols = DateFormatSymbols()
    // DateFormatSymbols leaves index 0 empty; the seven days are at 1..7
    private val weekdays = dateFormatSymbols.weekdays.copyOfRange(1, 8)
    /**
     * The end index 8 is exclusive, and the result starts on Sunday, unlike the Saturday start in
     * PersianWeekdayNames.
     */
    private val shortWeekdays = dateFormatSymbols.shortWeekdays.copyOfRange(1, 8)

    override fun getWeekdays(): Array<String> = weekdays
    override fun getShortWeekdays(): Array<String> = shortWeekdays
}
