/*
 * Keeps an optional month window for a picker and answers whether a day falls inside it. Months
 * are compared as one number, year*12+month, so the day never matters. setRange switches the
 * window on, and until then every query passes. The base calendar and the window travel through a
 * Parcel, written and read back in the same field order.
 */
package ir.welveto.app.calendar.impl

import android.os.Parcel
import android.os.Parcelable
import ir.welveto.app.calendar.DateRangeLimiter
import ir.welveto.app.calendar.PersianCalendar
import ir.welveto.app.calendar.PersianCalendarImpl

/**
 * Limits selection to whole months from (startYear, startMonth) to (endYear, endMonth); months are
 * 0-based. Without a range every day is selectable.
 */
class DefaultDateRangeLimiter(private val calendar: PersianCalendar) : DateRangeLimiter {
    private var startYear = 0
    private var startMonth = 0
    private var endYear = 0
    private var endMonth = 0
    private var hasRange = false

    override fun isSelectable(year: Int, month: Int, day: Int): Boolean {
        if (!hasRange) return true
        // Example: with a window from (1400, 2) to (1400, 5), the day (1400, 6, 1) gives 16806
        // against the upper bound 16805 and is rejected.
        val value = year * 12 + month
        return value >= startYear * 12 + startMonth && value <= endYear * 12 + endMonth
    }

    /** A copy of the given calendar moved into the range (to its first or last month) when outside it. */
    override fun copyOf(Calendar: PersianCalendar): PersianCalendar {
        val copy = Calendar.copy()
        if (hasRange && !isSelectable(copy.year, copy.month, copy.getDay())) {
            // A date before the start goes to day 1 of the start month. Any other out-of-range
            // date is past the end and goes to day 1 of the end month, not its last day.
            if (copy.year * 12 + copy.month < startYear * 12 + startMonth) copy.setDate(startYear, startMonth, 1)
            else copy.setDate(endYear, endMonth, 1)
        }
        return copy
    }

    /**
     * Returns a copy, so callers can move it without moving the limiter's base calendar.
     */
    override fun getCurrentDate(): PersianCalendar = calendar.copy()

    override fun getWeekdayShortName(): PersianCalendar = calendar.copy()

    override fun setRange(startYear: Int, startMonth: Int, endYear: Int, endMonth: Int) {
        this.startYear = startYear
        this.startMonth = startMonth
        this.endYear = endYear
        this.endMonth = endMonth
        // Start is not checked against end. A reversed window rejects every month.
        hasRange = true
    }

    override fun getDaysInWeek() = 7

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // This order must match createFromParcel: time in millis, range flag, then start year,
        // start month, end year and end month.
        dest.writeLong(calendar.getTimeInMillis())
        dest.writeInt(if (hasRange) 1 else 0)
        dest.writeInt(startYear)
        dest.writeInt(startMonth)
        dest.writeInt(endYear)
        dest.writeInt(endMonth)
    }

    companion object CREATOR : Parcelable.Creator<DefaultDateRangeLimiter> {
        override fun createFromParcel(source: Parcel): DefaultDateRangeLimiter {
            // The base calendar comes back as a PersianCalendarImpl set from the stored millis,
            // whatever type was written.
            val calendar = PersianCalendarImpl()
            calendar.setTimeInMillis(source.readLong())
            return DefaultDateRangeLimiter(calendar).apply {
                hasRange = source.readInt() != 0
                startYear = source.readInt()
                startMonth = source.readInt()
                endYear = source.readInt()
                endMonth = source.readInt()
            }
        }

        override fun newArray(size: Int): Array<DefaultDateRangeLimiter?> = arrayOfNulls(size)
    }
}
