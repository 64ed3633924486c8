/*
 * Shows a bottom sheet holding a month-by-month day picker that is limited to a start and end date
 * given as arguments. newInstance puts the title and dates into the argument bundle and keeps the
 * callback on the instance. onViewCreated then wires the header buttons and builds the limiter,
 * controller and DayPickerView inside the container. The calendar type follows the layout
 * direction: Persian for right-to-left, Gregorian otherwise. The year and month labels are set
 * directly on year jumps and picker date changes, and through a delayed read of the visible date
 * after scrolls; syncPending lets only one such read wait at a time.
 */
package ir.welveto.app.calendar.picker

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import ir.welveto.app.R
import ir.welveto.app.app.components.FontCache
import ir.welveto.app.app.components.widgets.MyIconTextView
import ir.welveto.app.app.components.widgets.MyMaterialButton
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.calendar.CalendarDelegate
import ir.welveto.app.calendar.DateRangeLimiter
import ir.welveto.app.calendar.DateSelection
import ir.welveto.app.calendar.DayPickerColors
import ir.welveto.app.calendar.GregorianCalendarImpl
import ir.welveto.app.calendar.PersianCalendar
import ir.welveto.app.calendar.PersianCalendarImpl
import ir.welveto.app.calendar.TypefaceProvider
import ir.welveto.app.layout.Orientation
import ir.welveto.app.calendar.impl.DateSelectionListener
import ir.welveto.app.calendar.impl.DefaultDateRangeLimiter
import ir.welveto.app.calendar.listener.DatePickerCallback
import ir.welveto.app.dateformat.DateFormatter
import ir.welveto.app.calendar.views.DayPickerView
import ir.welveto.app.calendar.views.DefaultDayPickerController
import ir.welveto.app.helpers.LocaleManager
import java.util.Date

class DatePickerBottomSheet : BottomSheetDialogFragment() {
    /**
     * Starts as a fresh Persian or Gregorian calendar, then is replaced by the limiter's copy
     * before the controller is built from it.
     */
    private lateinit var calendar: PersianCalendar
    private lateinit var controller: CalendarDelegate
    private lateinit var dayPickerView: DayPickerView
    private lateinit var dateRangeLimiter: DateRangeLimiter
    /**
     * Bounds parsed from the arguments. They set the picker range and stop the year arrows from
     * moving past them.
     */
    private lateinit var startDate: PersianCalendar
    private lateinit var endDate: PersianCalendar
    /**
     * Date the year arrows step from. The labels copy it rather than change it when the picker
     * reports a date.
     */
    private lateinit var currentDate: PersianCalendar
    /**
     * Set only by newInstance, so an instance created any other way has no callback and skips the
     * marker wiring.
     */
    private var dateListener: DatePickerCallback? = null
    /**
     * True while a delayed label sync is queued. It is cleared only once a visible date has been
     * read.
     */
    private var syncPending = false


    /**
     * Inflates without attaching; the container is passed only so the layout params resolve.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_calender_date_selector, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
        dateListener?.let {
            controller.setStyle(it)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireView works here because the inflated view is already set. The header and calendar
        // setup both look up views through it.
        setupHeader()

        val container = requireView().findViewById<FrameLayout>(R.id.fl_calendar_container)
        setupCalendar(container)
        syncPending = false
    }



    private fun setupCalendar(container: ViewGroup) {
        // Under a right-to-left locale the Persian calendar is used; otherwise the Gregorian one
        // is used.
        val isRTL = LocaleManager(requireContext()).isRtl()
        calendar = if (isRTL) PersianCalendarImpl() else GregorianCalendarImpl()

        // Separate copy used for parsing the argument dates and attached to every selection that
        // is forwarded to dateListener.
        val providedCalendar = calendar.copy()
        // Start and end dates must be present as Date, since a missing one fails the non-null
        // cast. The show date is optional through as?.
        val startDateArg = arguments?.getSerializable("_key_start_date") as Date
        val endDateArg = arguments?.getSerializable("_key_end_date") as Date
        val showDateArg = arguments?.getSerializable("_key_show_date") as? Date
        // Each Date is turned into text by DateFormatter and parsed back in the chosen calendar
        // system; !! throws if parsing returns null.
        startDate = providedCalendar.parse(DateFormatter.format(startDateArg))!!
        endDate = providedCalendar.parse(DateFormatter.format(endDateArg))!!
        val showDate: PersianCalendar? = showDateArg?.let {
            providedCalendar.parse(
                DateFormatter.format(
                    it
                )
            )
        }
        // The limiter, the calendar and the controller each get their own copy, so later changes
        // through one do not reach the others through a shared object.
        dateRangeLimiter = DefaultDateRangeLimiter(calendar.copy())
        calendar = dateRangeLimiter.copyOf(calendar)
        controller = DefaultDayPickerController(calendar.copy())
        controller.setShowWeekNumbers(false)
        controller.setOrientation(Orientation.HORIZONTAL)
        controller.setFirstDayOfWeek(calendar.firstDayOfWeek)
        controller.setListener(DateSelectionListener(context))
        // Both the limiter and the controller get only year and month, so the days of the start
        // and end dates do not narrow the range here.
        dateRangeLimiter.setRange(startDate.year, startDate.month, endDate.year, endDate.month)
        controller.setDateRange(startDate.year, startDate.month, endDate.year, endDate.month)
        controller.setTodayHighlight(true)
        controller.setEnabled(true)
        val fontProvider = FontProvider(requireContext())
        val colorProvider = ColorProvider(requireContext())
        dayPickerView = DayPickerView(context, controller, fontProvider, colorProvider)
        // Opens the picker on the show date when one was given, else on the end date.
        showDate?.let {
            currentDate = it
            // read but unused
            currentDate.month
            currentDate.year
            dayPickerView.setCurrentDate(currentDate)
        } ?: run {
            currentDate = endDate
            // read but unused
            currentDate.month
            currentDate.year
            dayPickerView.setCurrentDate(currentDate)
        }
        container.addView(dayPickerView)
        // Forwards picker selections only when a callback exists. Each selection gets
        // providedCalendar attached first, so the receiver sees it in the chosen calendar system.
        dateListener?.let { listener ->
            controller.setMarkerStyle(object : DatePickerCallback {
                override fun onDateSelected(date: DateSelection) {
                    date.setCalendar(providedCalendar)
                    dateListener?.onDateSelected(date)
                }
            })
        }
        // Initial labels come from currentDate, meaning the show date or else the end date.
        val yearTextView = requireView().findViewById<MyTextView>(R.id.tv_year)
        yearTextView.text = currentDate.year.toString()
        val monthTextView = requireView().findViewById<MyTextView>(R.id.tv_month)
        monthTextView.text = currentDate.monthName
        requireView().findViewById<AppCompatImageView>(R.id.tv_icon_prev_month)
            .setOnClickListener { scrollToPrevMonth() }
        requireView().findViewById<AppCompatImageView>(R.id.tv_icon_next_month)
            .setOnClickListener { scrollToNextMonth() }
        requireView().findViewById<AppCompatImageView>(R.id.tv_icon_next_year)
            .setOnClickListener { goToNextYear() }
        requireView().findViewById<AppCompatImageView>(R.id.tv_icon_prev_year)
            .setOnClickListener { goToPrevYear() }
        // Updates the labels from a copy of currentDate set to the reported day, so currentDate
        // itself stays where the year arrows left it.
        dayPickerView.setOnDateChangeListener(object : DatePickerCallback {
            override fun onDateSelected(date: DateSelection) {
                val c = currentDate.copy()
                c.setDate(date.year, date.month, date.day)
                val yearTextView = requireView().findViewById<MyTextView>(R.id.tv_year)
                yearTextView.text = c.year.toString()
                val monthTextView = requireView().findViewById<MyTextView>(R.id.tv_month)
                monthTextView.text = c.monthName
            }
        })
    }

    /**
     * Waits 500 ms, then posts to the view so the read happens after it has scrolled and laid out.
     * Repeated taps inside that wait add no second read, because syncPending is already true.
     */
    private fun syncVisibleDate() {
        if (!syncPending) {
            syncPending = true
            Handler(Looper.getMainLooper()).postDelayed({
                dayPickerView.post {
                    // If the view reports no visible date, the labels stay as they are and
                    // syncPending stays true.
                    dayPickerView.visibleDate?.let { visibleDate ->
                        val c = currentDate.copy()
                        c.setDate(visibleDate.year, visibleDate.month, visibleDate.day)
                        val yearTextView = requireView().findViewById<MyTextView>(R.id.tv_year)
                        yearTextView.text = c.year.toString()
                        val monthTextView = requireView().findViewById<MyTextView>(R.id.tv_month)
                        monthTextView.text = c.monthName
                        syncPending = false
                    }
                }

            }, 500)
        }
    }

    /**
     * Moves one year ahead only while that date still tests before endDate. For example, with
     * endDate in June, a jump from August of the year before is refused, because it would land in
     * August of the end year.
     */
    private fun goToNextYear() {
        val nextYear = currentDate.nextYear(1)
        if (nextYear.isBefore(endDate)) {
            currentDate = currentDate.nextYear(1)
            dayPickerView.setCurrentDate(currentDate)
            val yearTextView = requireView().findViewById<MyTextView>(R.id.tv_year)
            yearTextView.text = currentDate.year.toString()
            syncVisibleDate()
        }
    }

    /**
     * Mirror of goToNextYear: moves back one year only while that date still tests after
     * startDate.
     */
    private fun goToPrevYear() {
        val prevYear = currentDate.previousYear(1)
        if (prevYear.isAfter(startDate)) {
            currentDate = currentDate.previousYear(1)
            dayPickerView.setCurrentDate(currentDate)
            val yearTextView = requireView().findViewById<MyTextView>(R.id.tv_year)
            yearTextView.text = currentDate.year.toString()
            syncVisibleDate()
        }
    }

    private fun setupHeader() {
        // The title is optional; without it the toolbar keeps the text set by the layout.
        val title = arguments?.getString("_key_title")
        if (title != null) {
            val toolbar = requireView().findViewById<MyTextView>(R.id.tv_title_toolbar)
            toolbar.text = title
        }
        // Confirm and close both only dismiss. Dates reach the callback through the marker
        // callback set in setupCalendar, not here.
        requireView().findViewById<MyMaterialButton>(R.id.fib_confirm).setOnClickListener {
            dismiss()
        }
        requireView().findViewById<MyIconTextView>(R.id.tv_close)
            .setOnClickListener {
                dismiss()
            }


    }


    /**
     * The month arrows scroll the view without touching currentDate, so the labels are refreshed
     * from the view's visible date by the delayed sync.
     */
    private fun scrollToPrevMonth() {
        dayPickerView.scrollPrevious()
        syncVisibleDate()
    }

    private fun scrollToNextMonth() {
        dayPickerView.scrollNext()
        syncVisibleDate()
    }

    /**
     * Gives the picker the same FontCache.loadIcon typeface for both the regular and bold weights.
     */
    class FontProvider(private val context: Context) : TypefaceProvider {
        override val regularTypeface: Typeface
            get() = FontCache.loadIcon(context)

        override val boldTypeface: Typeface
            get() = FontCache.loadIcon(context)
    }

    /**
     * Resolves every color on each read through ContextCompat, so the values follow the resources
     * of the context it was given.
     */
    class ColorProvider(private val context: Context) :
        DayPickerColors {
        override val headerColor: Int
            get() = getColor(R.color.colorPrimaryDark)

        override val defaultTextColor: Int
            get() = getColor(R.color.text_black_white)

        override val selectedTextColor: Int
            get() = getColor(R.color.colorAccent)

        override val highlightColor: Int
            get() = ColorUtils.setAlphaComponent(getColor(R.color.colorPrimary), 150)

        override val todayColor: Int
            get() = getColor(R.color.colorAccent)

        override val holidayColor: Int
            get() = getColor(R.color.text_red)

        /**
         * Weekday headers reuse the default text color rather than a resource of their own.
         */
        override val weekdayTextColor: Int
            get() = defaultTextColor

        override val dayTextColor: Int
            get() = getColor(R.color.text_black_white)

        override val rangeColor: Int
            get() = getColor(R.color.colorAccent)

        override val weekendTextColor: Int
            get() = getColor(R.color.text_blue)

        fun getColor(colorRes: Int): Int = ContextCompat.getColor(context, colorRes)

    }

    companion object {
        /**
         * The dates go into the bundle as Serializable and a null show date is stored as null. The
         * callback is kept only as a field, not in the bundle.
         */
        fun newInstance(
            title: String?,
            dateListener: DatePickerCallback,
            startDate: Date,
            endDate: Date,
            date: Date?
        ): DatePickerBottomSheet {
            val p = DatePickerBottomSheet()
            val bundle = Bundle()
            bundle.putString("_key_title", title)
            bundle.putSerializable("_key_start_date", startDate)
            bundle.putSerializable("_key_end_date", endDate)
            bundle.putSerializable("_key_show_date", date)
            p.arguments = bundle
            p.dateListener = dateListener
            return p
        }
    }
}
