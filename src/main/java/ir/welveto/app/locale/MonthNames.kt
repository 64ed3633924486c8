/*
 * Abstracts a source of month names, returned as a string array.
 */
package ir.welveto.app.locale

interface MonthNames {
    fun getMonths(): Array<String>
}
