/*
 * Abstracts a source of weekday names in full and short forms.
 */
package ir.welveto.app.locale

interface WeekdayNames {
    fun getWeekdays(): Array<String>
    fun getShortWeekdays(): Array<String>
}
