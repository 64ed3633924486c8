/*
 * Binds a JRate summary into the review list's header row. It shows the numeric rate coloured by
 * its value, the review count, the per-star distribution bars and a star view. With no rate the
 * whole card is hidden, so the header row exists but is empty until the fragment supplies a rate.
 * Elevation is set once per holder, not on every bind.
 */
package ir.welveto.app.app.businessreview

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import io.github.florent37.shapeofview.shapes.RoundRectView
import androidx.core.view.ViewCompat
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.components.widgets.MyMediumTextView
import ir.welveto.app.app.components.widgets.MyRateProgressView
import ir.welveto.app.app.components.widgets.MyRateView
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.models.JRate
import ir.welveto.app.util.dpToPxInContext
import ir.welveto.app.util.getColor
import ir.welveto.app.util.getDynamicString
import ir.welveto.app.util.getRatingColor
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible
import ir.welveto.app.util.toPersianNum
import kotlin.math.roundToInt

class RateHeaderViewHolder(private val rootView: View) : RecyclerView.ViewHolder(rootView) {

    private val context = rootView.context


    /**
     * Runs once per holder, so the 5dp elevation, converted to pixels for this context, is not
     * reapplied on each rebind.
     */
    init {
        val roundRect = rootView.findViewById<RoundRectView>(ResourceIds.rate_section_container_roundRect)
        ViewCompat.setElevation(roundRect, dpToPxInContext(5, context).toFloat())
    }


    fun bindRate(rate: JRate?) {

        // The adapter passes null until the first response sets a rate. The card is then hidden
        // and nothing else is bound.
        if (rate == null) {
            rootView.findViewById<RoundRectView>(ResourceIds.rate_section_container_roundRect)
                .gone()
            return
        } else {
            rootView.findViewById<RoundRectView>(ResourceIds.rate_section_container_roundRect)
                .makeVisible()
        }

        // The Float is printed and then its digits are converted, so 4.5 shows as "4.5" in Persian
        // numerals.
        rootView.findViewById<MyMediumTextView>(ResourceIds.rate_text)
            .text = rate.rate.toString().toPersianNum()
        // toInt truncates, so a rate of 4.9 takes the colour for 4.
        rootView.findViewById<MyMediumTextView>(ResourceIds.rate_text)
            .setTextColor(getColor(context, rate.rate.toInt().getRatingColor()))


        rootView.findViewById<MyTextView>(ResourceIds.rate_count_text)
            .text = String.format(
            getDynamicString(context, R.string.review_msg_rate_count),
            rate.rvCount
        ).toPersianNum()

        // Only the keys "5", "3" and "1" are read, and a missing key counts as 0. rvCount is
        // passed as the total the bars are measured against.
        if (rate.rvInfo != null) {
            rootView.findViewById<MyRateProgressView>(ResourceIds.rate_progress_view)
                .setRatesFromTotals(
                    rate.rvInfo?.get("5") ?: 0,
                    rate.rvInfo?.get("3") ?: 0,
                    rate.rvInfo?.get("1") ?: 0,
                    rate.rvCount
                )
        }

        val rateView = rootView.findViewById<MyRateView>(ResourceIds.my_rate_view)
        // roundToInt rounds to nearest with halves up, so 4.5 draws 5 stars even though its colour
        // comes from 4.
        val roundRate = rate.rate.roundToInt()
        rateView.setRate(roundRate)

    }
}
