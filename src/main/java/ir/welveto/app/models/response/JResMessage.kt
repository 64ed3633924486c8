/*
 * Holds a chat message-list response: the messages, the other party's business or bot, block and
 * safe-payment flags, and last-seen data. Every field is nullable with a null default, so a
 * partial response still builds an instance. getLastSeenText turns lastSeen or lastSeenStatus into
 * one display string, using the nested SeenStatus codes.
 */
package ir.welveto.app.models.response

import android.content.Context
import ir.welveto.app.R
import ir.welveto.app.helpers.formatLocalTime
import ir.welveto.app.helpers.toDynamicCalendarDate
import ir.welveto.app.models.JBot
import ir.welveto.app.models.JBusiness
import ir.welveto.app.models.JDialog
import ir.welveto.app.models.JMessage
import ir.welveto.app.util.getDynamicString
import ir.welveto.app.util.toPersianNum
import java.util.ArrayList
import java.util.Date

data class JResMessage(
    var data: ArrayList<JMessage>? = null,
    var secondBusiness: JBusiness? = null,
    var secondBot: JBot? = null,
    var isBlocked: Boolean? = null,
    var safePaymentAvailable: Boolean? = null,
    var safePaymentTitle: String? = null,
    var safePaymentAction: String? = null,
    var safePaymentTerms: String? = null,
    var lastSeen: Date? = null,
    var lastSeenStatus: Int? = null,
    var dialog: JDialog? = null
) {
    // With a known last-seen date, shows the date and time; otherwise the coarse status text.
    fun getLastSeenText(context: Context): String = lastSeen?.let {
        // The label, calendar date text and local time are joined with single spaces, and
        // toPersianNum then runs over the whole joined string, label included.
        StringBuilder(context.getDynamicString(R.string.chat_msg_last_seen_date)).append(" ")
            .append(it.toDynamicCalendarDate(context).toDateText()).append(" ")
            .append(it.formatLocalTime()).toString().toPersianNum()
    } ?: context.getDynamicString(
        lastSeenStatus?.let {
            // Maps the status code to its text resource; for example, lastSeenStatus 2 gives
            // chat_msg_last_seen_month. Any code outside 0 to 3, like a null status, gives
            // empty_string, so a new SeenStatus entry needs its own branch here too.
            when (it) {
                SeenStatus.SEEN_STATUS_ONLINE.code -> SeenStatus.SEEN_STATUS_ONLINE.textResId
                SeenStatus.SEEN_STATUS_WITHIN_A_WEEK.code -> SeenStatus.SEEN_STATUS_WITHIN_A_WEEK.textResId
                SeenStatus.SEEN_STATUS_WITHIN_A_MONTH.code -> SeenStatus.SEEN_STATUS_WITHIN_A_MONTH.textResId
                SeenStatus.SEEN_STATUS_LONG_TIME_AGO.code -> SeenStatus.SEEN_STATUS_LONG_TIME_AGO.textResId
                else -> R.string.empty_string
            }
        } ?: R.string.empty_string
    )

    enum class SeenStatus(val code: Int, val textResId: Int) {
        SEEN_STATUS_ONLINE(0, R.string.chat_msg_last_seen_online),
        SEEN_STATUS_WITHIN_A_WEEK(1, R.string.chat_msg_last_seen_week),
        SEEN_STATUS_WITHIN_A_MONTH(2, R.string.chat_msg_last_seen_month),
        SEEN_STATUS_LONG_TIME_AGO(3, R.string.chat_msg_last_seen_long_time),
    }

    companion object
}
