/*
 * Draws a month grid from the delegate's answers and rebuilds every child view on each render, so
 * the cells hold no state of their own. The month on screen lives in a private calendar copy
 * pinned to day 1. setCurrentDate and the month steps replace that copy and redraw. When the
 * delegate is a DefaultDayPickerController, the view installs that controller's refresh hook, so
 * selections made through the controller redraw this grid.
 */
package ir.welveto.app.calendar.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import ir.welveto.app.calendar.CalendarDelegate
import ir.welveto.app.calendar.DateSelection
import ir.welveto.app.calendar.DayPickerColors
import ir.welveto.app.calendar.PersianCalendar
import ir.welveto.app.calendar.TypefaceProvider
import ir.welveto.app.calendar.listener.DatePickerCallback
import ir.welveto.app.layout.TextDirection
import java.text.DateFormatSymbols

/**
 * One month of days as a week-day header and rows of seven day cells. Tapping an enabled day
 * selects it through the controller; scrollNext/scrollPrevious move by one month within the
 * controller's range and report the newly shown month (its first day) to the change listener.
 */
@SuppressLint("ViewConstructor")
class DayPickerView(
    context: Context?,
    private val controller: CalendarDelegate,
    private val fonts: TypefaceProvider,
    private val colors: DayPickerColors
) : LinearLayout(context) {
    /**
     * This is a copy, so stepping between months never moves the controller's calendar.
     */
    private var shown: PersianCalendar = controller.getCalendar().copy()
    private var dateChangeListener: DatePickerCallback? = null

    /** The first day of the month on screen. */
    val visibleDate: DateSelection?
        get() = DateSelection(shown.year, shown.month, 1, controller.getTimeZone(), shown.copy())

    init {
        orientation = VERTICAL
        layoutDirection = if (controller.getLayoutDirection() == TextDirection.RTL) LAYOUT_DIRECTION_RTL else LAYOUT_DIRECTION_LTR
        (controller as? DefaultDayPickerController)?.onRefresh = { render() }
        // The copy is pinned to day 1, so visibleDate hands out the start of the month.
        shown.setDate(shown.year, shown.month, 1)
        render()
    }

    fun setCurrentDate(date: PersianCalendar) {
        // The caller's calendar is copied first and the copy is moved to day 1, so the caller's
        // object is left unchanged.
        shown = date.copy()
        shown.setDate(date.year, date.month, 1)
        render()
    }

    fun setOnDateChangeListener(listener: DatePickerCallback?) {
        dateChangeListener = listener
    }

    fun scrollNext() = moveMonths(1)

    fun scrollPrevious() = moveMonths(-1)

    private fun moveMonths(step: Int) {
        // The month is counted as one number so that floorDiv and floorMod carry across years. For
        // example, (1402, 11) plus 1 is 16836, which gives year 1403 and month 0.
        val months = shown.year * 12 + shown.month + step
        val next = shown.copy()
        next.setDate(Math.floorDiv(months, 12), Math.floorMod(months, 12), 1)
        // A target month outside the controller's range drops the move: no redraw and no listener
        // call.
        if (!controller.isDateSelectable(next.year, next.month, 1)) return
        shown = next
        render()
        // The listener hears the first day of the new month, not a day the user chose.
        visibleDate?.let { dateChangeListener?.onDateSelected(it) }
    }

    private fun render() {
        removeAllViews()
        val firstDay = controller.getFirstDayOfWeek()
        // The names use the default locale and are indexed by Calendar.DAY_OF_WEEK (1..7), so
        // index 0 is never read.
        val names = DateFormatSymbols.getInstance().shortWeekdays
        addView(row().apply {
            // (firstDay - 1 + i) % 7 + 1 keeps the index in 1..7. With firstDay = 7 (Saturday) the
            // header reads Saturday, Sunday, … Friday.
            for (i in 0 until 7) addView(cell(names[(firstDay - 1 + i) % 7 + 1], colors.weekdayTextColor, true))
        })
        val year = shown.year
        val month = shown.month
        val days = shown.getDaysInMonth(month, year)
        // These are the blank cells before day 1. With DefaultDayPickerController, a month
        // starting on Tuesday (3) with weeks starting on Saturday (7) gives (3 - 7 + 7) % 7 = 3.
        val offset = controller.getOffsetDays(year, month, 1)
        val today = controller.getToday()
        // Other delegates cannot report this setting, so with them today is always marked.
        val highlightToday = (controller as? DefaultDayPickerController)?.isTodayHighlighted() ?: true
        // Starting below 1 leaves the first offset cells blank. An offset of 3 makes the first row
        // read: blank, blank, blank, 1, 2, 3, 4.
        var day = 1 - offset
        for (r in 0 until controller.getRowCount()) {
            // At most getRowCount() rows are drawn. Once the month's days run out, no further row
            // is added.
            if (day > days) break
            val row = row()
            for (c in 0 until 7) {
                if (day < 1 || day > days) {
                    row.addView(cell("", colors.dayTextColor, false))
                } else {
                    row.addView(dayCell(year, month, day, highlightToday && today.year == year && today.month == month && today.getDay() == day))
                }
                day++
            }
            addView(row)
        }
    }

    private fun dayCell(year: Int, month: Int, day: Int, isToday: Boolean): TextView {
        // The first match wins: selected beats today, today beats holiday, and holiday beats
        // weekend.
        val color = when {
            controller.isSelected(year, month, day) -> colors.selectedTextColor
            isToday -> colors.todayColor
            controller.isHoliday(year, month, day) -> colors.holidayColor
            controller.isWeekend(year, month, day) -> colors.weekendTextColor
            else -> colors.dayTextColor
        }
        val view = cell(day.toString(), color, controller.isSelected(year, month, day))
        when {
            // The range shading shows only on days that are not the selected one.
            controller.isSelected(year, month, day) -> view.background = circle(colors.highlightColor)
            controller.isInRange(year, month, day) -> view.background = circle(colors.rangeColor)
        }
        // Disabled days are dimmed and get no click listener, so they cannot be picked by tapping.
        if (controller.isDisabledDate(year, month, day)) {
            view.alpha = 0.3f
        } else {
            // The redraw after a pick depends on the controller's onRefresh hook, which this view
            // sets only on DefaultDayPickerController.
            view.setOnClickListener { controller.selectDate(year, month, day) }
        }
        return view
    }

    private fun circle(color: Int) = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(color)
    }

    private fun row() = LinearLayout(context).apply {
        orientation = HORIZONTAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    }

    private fun cell(text: String, color: Int, bold: Boolean) = TextView(context).apply {
        this.text = text
        gravity = Gravity.CENTER
        setTextColor(color)
        typeface = if (bold) fonts.boldTypeface else fonts.regularTypeface
        setTypeface(typeface, if (bold) Typeface.BOLD else Typeface.NORMAL)
        // This is 10 dp converted to pixels using the screen density.
        val padding = (resources.displayMetrics.density * 10).toInt()
        setPadding(0, padding, 0, padding)
        // A zero width with weight 1 gives the seven cells of a row equal widths.
        layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
    }
}
