/*
 * Turns a Date into a 24-hour "yyyy-MM-dd HH:mm:ss" string in the default time zone.
 */
package ir.welveto.app.dateformat

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateFormatter {

    fun format(date: Date): String {
        // Built on each call because SimpleDateFormat is not thread-safe.
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        return simpleDateFormat.format(date)
    }
}
