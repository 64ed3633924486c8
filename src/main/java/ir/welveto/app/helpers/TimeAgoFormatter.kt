package ir.welveto.app.helpers

import android.content.Context
import android.text.format.DateUtils
import java.util.Date

class TimeAgoFormatter {
	/**
	 * Both times are shifted the same way (see localTimeMillis), so the span is measured between them.
	 */
	fun formatTimeAgo(time: Long, context: Context): String? {
		val now = Date().localTimeMillis
		return DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS).toString()
	}
}
