/*
 * Holds one titled order row whose value is a number, a text or a date.
 */
package ir.welveto.app.models.payment

import android.content.Context
import ir.welveto.app.helpers.CalendarDisplayDate
import ir.welveto.app.helpers.DateHelper
import java.util.Date

data class JOrderInfoItem(
    val title: String,
    val value: Long? = null,
    val valueText: String? = null,
    private val date: Date? = null,
) {
    /**
     * Prefers valueText; otherwise joins the formatted time and the month name with a space, so a
     * null date gives just a space.
     */
    fun getDeliveryValue(context: Context): String {
        return valueText ?: "${date?.let { DateHelper.formatTime(it) } ?: ""} ${date?.let { DateHelper.toDynamicCalendarDate(it, context)?.getMonthName() } ?: ""}"
    }
}
