/*
 * Holds a day picker's state and answers the grid's questions about each day. Changes flow through
 * selectDate or selectRange: they check the allowed months, update state, notify listeners (for
 * single picks only) and call refreshView. refreshView runs the onRefresh hook that a view
 * installs. Only minDate and maxDate limit picking, and only to whole months. The other setters
 * just store values.
 */
package ir.welveto.app.calendar.views

import ir.welveto.app.calendar.CalendarDelegate
import ir.welveto.app.calendar.DateSelection
import ir.welveto.app.calendar.PersianCalendar
import ir.welveto.app.calendar.impl.DateSelectionListener
import ir.welveto.app.calendar.listener.DatePickerCallback
import ir.welveto.app.layout.Orientation
import ir.welveto.app.layout.TextDirection
import java.util.Calendar
import java.util.TimeZone

/**
 * State of a day picker: the allowed months, the selected day (or range), marked days and the
 * callbacks told about a selection. Months are 0-based as in the calendar.
 */
class DefaultDayPickerController(private val calendar: PersianCalendar) : CalendarDelegate {
    /**
     * One mutable selection object is reused and handed to the listeners. hasSelection says
     * whether its fields mean anything.
     */
    private val selection = DateSelection(TimeZone.getDefault(), calendar.copy())
    private var hasSelection = false
    private var rangeStart: DateSelection? = null
    private var rangeEnd: DateSelection? = null
    /**
     * Marked days are stored as triples, so marking the same day twice keeps one entry.
     */
    private val marked = HashSet<Triple<Int, Int, Int>>()
    private var minDate: PersianCalendar? = null
    private var maxDate: PersianCalendar? = null
    private var callback: DatePickerCallback? = null
    private var listener: DateSelectionListener? = null
    private var orientation = Orientation.VERTICAL
    /**
     * Starts from the calendar's own first weekday. setFirstDayOfWeek replaces it.
     */
    private var firstDayOfWeek = calendar.firstDayOfWeek
    private var rangeMode = false
    private var todayHighlight = false
    private var showWeekNumbers = false
    private var enabled = true

    /** Set by the view showing this state, so refreshView() can redraw it. */
    var onRefresh: (() -> Unit)? = null

    private fun monthValue(year: Int, month: Int) = year * 12 + month

    /**
     * Each month gets 32 slots, so days 1..31 never collide with the next month. (1402, 0, 31)
     * gives 538399 and (1402, 1, 1) gives 538401, so order is kept.
     */
    private fun dayValue(year: Int, month: Int, day: Int) = (year * 12 + month) * 32 + day

    private fun dayValue(date: DateSelection) = dayValue(date.year, date.month, date.day)

    private fun dayOfWeek(year: Int, month: Int, day: Int): Int {
        // Works on a copy, so asking for a weekday never moves the shared calendar.
        val c = calendar.copy()
        c.setDate(year, month, day)
        return c.get(Calendar.DAY_OF_WEEK)
    }

    override fun clearSelection() {
        hasSelection = false
        rangeStart = null
        rangeEnd = null
        // Clears the range ends as well as the single pick.
        refreshView()
    }

    /**
     * Returns the live calendar, not a copy. setCurrentDate and resetDate move this same object.
     */
    override fun getCalendar(): PersianCalendar = calendar

    override fun getDateModel(): DateSelection = selection

    override fun getMinDate(): PersianCalendar? = minDate

    override fun getMaxDate(): PersianCalendar? = maxDate

    /**
     * Null until a pick is made through selectDate.
     */
    override fun getSelectedDate(): PersianCalendar? =
        if (hasSelection) calendar.withDate(selection.year, selection.month, selection.day) else null

    override fun getLayoutDirection(): TextDirection = calendar.getLayoutDirection()

    /**
     * Shares the callback field with setStyle. Whichever of the two runs last decides who hears
     * selectDate.
     */
    override fun setMarkerStyle(callback: DatePickerCallback?) {
        this.callback = callback
    }

    override fun setOrientation(orientation: Orientation) {
        this.orientation = orientation
    }

    /** The picker's weeks start at this Calendar.DAY_OF_WEEK value. */
    override fun setFirstDayOfWeek(firstDayOfWeek: Int) {
        this.firstDayOfWeek = firstDayOfWeek
    }

    override fun setRangeMode(enabled: Boolean) {
        rangeMode = enabled
    }

    override fun setListener(listener: DateSelectionListener?) {
        this.listener = listener
    }

    override fun setTodayHighlight(enabled: Boolean) {
        todayHighlight = enabled
    }

    override fun setShowWeekNumbers(enabled: Boolean) {
        showWeekNumbers = enabled
    }

    override fun setStyle(callback: DatePickerCallback?) {
        this.callback = callback
    }

    override fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    override fun setCurrentDate(year: Int, month: Int, day: Int) {
        calendar.setDate(year, month, day)
        refreshView()
    }

    override fun setDateRange(startYear: Int, startMonth: Int, endYear: Int, endMonth: Int) {
        minDate = calendar.withDate(startYear, startMonth, 1)
        // The minimum is day 1 of the start month and the maximum is the last day of the end
        // month. isDateSelectable still compares only the months.
        maxDate = calendar.withDate(endYear, endMonth, calendar.getDaysInMonth(endMonth, endYear))
    }

    override fun refreshView() {
        onRefresh?.invoke()
    }

    override fun resetDate() {
        calendar.setTimeInMillis(System.currentTimeMillis())
        refreshView()
    }

    override fun markDate(year: Int, month: Int, day: Int) {
        marked.add(Triple(year, month, day))
    }

    override fun selectDate(year: Int, month: Int, day: Int) {
        // Out-of-range days are ignored: no state change, no callbacks and no redraw.
        if (!isDateSelectable(year, month, day)) return
        selection.setDate(year, month, day)
        hasSelection = true
        // The accessibility listener hears the pick first, then the callback. Both receive the
        // same reused object.
        listener?.onDateSelected(selection)
        callback?.onDateSelected(selection)
        refreshView()
    }

    /** index 0 sets the start of the range, any other index its end. */
    override fun selectRange(year: Int, month: Int, day: Int, index: Int) {
        if (!isDateSelectable(year, month, day)) return
        // Each range end gets a new object. Neither listener nor callback is told about it.
        val date = DateSelection(year, month, day, TimeZone.getDefault(), calendar.copy())
        // Start and end are not ordered against each other. If the end comes before the start,
        // isInRange matches no day.
        if (index == 0) rangeStart = date else rangeEnd = date
        refreshView()
    }

    override fun getTimeZone(): TimeZone = TimeZone.getDefault()

    override fun isMultiSelect() = rangeMode

    override fun isDateSelectable(year: Int, month: Int, day: Int): Boolean {
        val min = minDate
        val max = maxDate
        val value = monthValue(year, month)
        // A null bound leaves that side of the range open.
        return (min == null || value >= monthValue(min.year, min.month)) &&
                (max == null || value <= monthValue(max.year, max.month))
    }

    override fun isRangeSelection() = rangeMode

    override fun isCurrentMonth(): Boolean {
        val today = getToday()
        return calendar.year == today.year && calendar.month == today.month
    }

    override fun getFirstDayOfWeek() = firstDayOfWeek

    override fun isLocked() = !enabled

    override fun isMarked(year: Int, month: Int, day: Int) = marked.contains(Triple(year, month, day))

    override fun isWeekend(year: Int, month: Int, day: Int) = calendar.isWeekend(year, month, day)

    override fun isInRange(year: Int, month: Int, day: Int): Boolean {
        val start = rangeStart ?: return false
        val end = rangeEnd ?: return false
        // Both ends are inclusive, and both must be set before any day counts as in range.
        return dayValue(year, month, day) in dayValue(start)..dayValue(end)
    }

    override fun isSelected(year: Int, month: Int, day: Int) =
        hasSelection && dayValue(selection) == dayValue(year, month, day)

    /**
     * Every Friday counts as a holiday. Marked days do not change this.
     */
    override fun isHoliday(year: Int, month: Int, day: Int) = dayOfWeek(year, month, day) == Calendar.FRIDAY

    /**
     * With the picker disabled, every day is disabled, whatever the range says.
     */
    override fun isDisabledDate(year: Int, month: Int, day: Int) = !enabled || !isDateSelectable(year, month, day)

    /** Empty cells before the given day in its week row. */
    override fun getOffsetDays(year: Int, month: Int, day: Int) = (dayOfWeek(year, month, day) - firstDayOfWeek + 7) % 7

    /**
     * Six rows of seven cover a 31-day month that starts in the last column: 6 blanks plus 31 days
     * is 37 cells, more than five rows hold.
     */
    override fun getRowCount() = 6

    override fun formatLabel(value: Int, label: String): String = calendar.getDisplayName(value, label)

    override fun getOrientation() = orientation

    override fun getToday(): PersianCalendar = calendar.newCalendar()

    fun isTodayHighlighted() = todayHighlight
}
