package ir.welveto.app.app.postanalytic

import android.content.Context
import com.github.mikephil.charting.formatter.ValueFormatter
import ir.welveto.app.helpers.CalendarDisplayDate
import ir.welveto.app.helpers.DateHelper
import ir.welveto.app.models.JPostAnalytic

class PostAnalyticAxisFormatter(
    private val data: List<JPostAnalytic>,
    private val context: Context
) : ValueFormatter() {
    override fun getFormattedValue(value: Float): String {
        var date: CalendarDisplayDate? = null
        for ((index, analytic) in data.withIndex()) {
            // Exact float match against each index; a value between indices leaves date null and
            // renders an empty label.
            if (value == index.toFloat())
                date = DateHelper.toDynamicCalendarDate(analytic.from, context)
        }
        return if (date == null) "" else "${date.month}/${date.dayOfMonth}"
    }

}
