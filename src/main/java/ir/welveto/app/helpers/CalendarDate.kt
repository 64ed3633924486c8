package ir.welveto.app.helpers

import java.text.DateFormatSymbols
import java.util.Calendar
import java.util.Locale

/**
 * One day in two calendars: the "default" fields are the Iranian (Jalali) date, the "alternate"
 * fields the Gregorian date of the same day. Months are 1-based. A month name is the date's text:
 * the day and the month's name, e.g. "21 December".
 */
open class CalendarDate @JvmOverloads constructor(calendar: Calendar = Calendar.getInstance()) {
    val alternateYear: Int = calendar.get(Calendar.YEAR)
    val alternateMonth: Int = calendar.get(Calendar.MONTH) + 1
    val alternateDayOfMonth: Int = calendar.get(Calendar.DAY_OF_MONTH)
    val alternateMonthName: String = "$alternateDayOfMonth " + DateFormatSymbols.getInstance(Locale.ENGLISH).months[alternateMonth - 1]

    val defaultYear: Int
    val defaultMonth: Int
    val defaultDayOfMonth: Int
    val defaultMonthName: String get() = "$defaultDayOfMonth " + PERSIAN_MONTH_NAMES[defaultMonth - 1]

    init {
        // Gregorian to Jalali by day count from a fixed epoch (33-year leap cycles).
        val gy2 = if (alternateMonth > 2) alternateYear + 1 else alternateYear
        var days = 355666 + 365 * alternateYear + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 +
                alternateDayOfMonth + DAYS_BEFORE_MONTH[alternateMonth - 1]
        var jy = -1595 + 33 * (days / 12053)
        days %= 12053
        jy += 4 * (days / 1461)
        days %= 1461
        if (days > 365) {
            jy += (days - 1) / 365
            days = (days - 1) % 365
        }
        defaultYear = jy
        defaultMonth = if (days < 186) 1 + days / 31 else 7 + (days - 186) / 30
        defaultDayOfMonth = 1 + if (days < 186) days % 31 else (days - 186) % 30
    }

    companion object {
        private val DAYS_BEFORE_MONTH = intArrayOf(0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334)
        private val PERSIAN_MONTH_NAMES = arrayOf(
            "فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
            "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"
        )
    }
}
