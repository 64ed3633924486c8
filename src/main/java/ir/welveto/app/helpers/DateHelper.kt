/*
 * Converts Date values to and from the server's timestamp text, whose pattern ends in a literal Z,
 * and prepares them for display. The display helpers first shift the instant by Iran's offset
 * through localTimeMillis. They then read the hour, day, month or a time-ago phrase from the
 * shifted value and pass digits through toPersianNum. toGMTDate and toLocalTime apply the same
 * shift in place on the receiver, and the alias functions and the DateHelper object only forward
 * to the top-level extensions.
 */
package ir.welveto.app.helpers

import android.content.Context
import android.text.format.DateUtils
import ir.welveto.app.MyApplication
import ir.welveto.app.util.toPersianNum
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

val Number.formatElapsedTime
	get() = DateUtils.formatElapsedTime(this.toLong())

/**
 * The Z is matched as a literal character, so this getter reads the text in the device's default
 * zone, while fromMongoIsoDateByUTC reads the same pattern as UTC; text that doesn't match makes
 * parse throw ParseException.
 */
val String.fromMongoIsoDate: Date
	get() {
		val dateParser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH)
		return dateParser.parse(this) ?: Date()
	}

fun String.fromMongoIsoDateByUTC(): Date {
	val dateParser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH)
	dateParser.timeZone = TimeZone.getTimeZone("UTC")
	return dateParser.parse(this) ?: Date()
}

/**
 * The date on Tehran's clock (localTimeMillis), as toTime gives the hour, so that a day and month
 * read from it are those of the time shown.
 */
private val Date.localCalendar: Calendar
	get() = Calendar.getInstance().apply { time = Date(localTimeMillis) }

val Date.getDay: Int
	get() {
		val c = localCalendar
		return c.get(Calendar.DAY_OF_MONTH)
	}

val Date.getMonth: Int
	get() {
		val c = localCalendar
		// Calendar.MONTH is zero-based, so January gives 0.
		return c.get(Calendar.MONTH)
	}

/**
 * Returns the device zone's raw offset in seconds, plus a fixed 3600 while this date is in
 * daylight time; a raw offset of 12,600,000 ms gives 12600.
 */
val Date.timeZoneOffsetSeconds get() : Int {
	val tz = TimeZone.getDefault()
	val offset = tz.rawOffset/1000
	return if (tz.inDaylightTime(this))  offset + 3600 else offset
}

/**
 * Adds Iran's raw offset, plus its DST savings when this date falls in daylight time, to the epoch
 * millis. The result is a shifted instant, not a zone-aware value: at UTC+3:30 with no DST, 10:00
 * UTC becomes the instant of 13:30 UTC.
 */
val Date.localTimeMillis get(): Long {
	val localTimeZone = "Iran"
	val tz = TimeZone.getTimeZone(localTimeZone)
	val localTimeOffset = (if (tz.inDaylightTime(this))  tz.dstSavings else 0 )+ tz.rawOffset
	return  time + localTimeOffset
}

val Date.toLocalTimeStr get() = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(localTimeMillis))

val Date.toMongoIsoDate: String
	get() {
		val dateParser = SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
			Locale.ENGLISH
		)
		return dateParser.format(this)
	}

val Date.toMongoIsoDateByUTC: String
	get() {
		val dateParser = SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
			Locale.ENGLISH
		)
		dateParser.timeZone = TimeZone.getTimeZone("UTC")
		return dateParser.format(this)
	}

val Date.toTime: String
	get() {
		val formatted = SimpleDateFormat("HH:mm", Locale.US).format(localTimeMillis)
		return formatted.toPersianNum()
	}

fun Date.timeDifference(context: Context): String {
	val difference = TimeAgoFormatter().formatTimeAgo(localTimeMillis, context).orEmpty()
	return difference.toPersianNum()
}

fun Date.toDynamicCalendarDate(context: Context): CalendarDisplayDate {
	val dic = (context.applicationContext as MyApplication).dictionary
	val dCal = dic.calendarType
	return CalendarDisplayDate(dCal == "gregorian", localCalendar)
}

fun Date.toGMTDate(): Date {
	val localTimeZone = "Iran"
	val tz = TimeZone.getTimeZone(localTimeZone)
	val localTimeOffset = (if (tz.inDaylightTime(this))  tz.dstSavings else 0 )+ tz.rawOffset
	// Mutates the receiver and returns that same object, so every other holder of this Date sees
	// the shifted time.
	time -= localTimeOffset
	return this
}

fun Date.toLocalTime(): Date {
	val localTimeZone = "Iran"
	val tz = TimeZone.getTimeZone(localTimeZone)
	val localTimeOffset = (if (tz.inDaylightTime(this))  tz.dstSavings else 0 )+ tz.rawOffset
	time += localTimeOffset
	return this
}

fun Date.formatTime() = toTime

fun Date.formatTimeDifference(context: Context) = timeDifference(context)

fun Date.formatLocalTime() = toLocalTimeStr

fun Date.toGmtDate() = toGMTDate()

val Date.dayOfMonth get() = getDay

val Date.monthIndex get() = getMonth

fun getTimeZoneOffset(date: Date) = date.timeZoneOffsetSeconds

object DateHelper {
	fun formatElapsedTime(seconds: Number) = seconds.formatElapsedTime

	fun formatMongoIsoDate(date: Date) = date.toMongoIsoDate

	fun formatMongoIsoDateUtc(date: Date) = date.toMongoIsoDateByUTC

	fun parseMongoIsoDate(text: String) = text.fromMongoIsoDate

	fun toDate(text: String) = text.fromMongoIsoDate

	fun toLocalDate(date: Date) = Date(date.localTimeMillis)

	fun formatTime(date: Date) = date.toTime

	/**
	 * Returns null when either argument is null, instead of throwing.
	 */
	fun formatTimeDifference(date: Date?, context: Context?) = if (date != null && context != null) date.timeDifference(context) else null

	fun toDynamicCalendarDate(date: Date, context: Context) = date.toDynamicCalendarDate(context)
}
