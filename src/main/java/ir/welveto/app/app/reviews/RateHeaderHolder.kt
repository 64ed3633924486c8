/*
 * Fills the rating summary header of the review list from a JRate: the average score and its
 * color, the review count, the per-level progress bars, the star view and the submit-review
 * button. The elevation is applied once when the holder is created, and bindRate may run again on
 * the same holder as it is recycled.
 */
package ir.welveto.app.app.reviews

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.core.view.ViewCompat
import ir.welveto.app.R
import ir.welveto.app.app.components.widgets.MyMaterialButton
import ir.welveto.app.app.components.widgets.MyMediumTextView
import ir.welveto.app.app.components.widgets.MyRateProgressView
import ir.welveto.app.app.components.widgets.MyRateView
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.models.JRate
import ir.welveto.app.util.dpToPxInContext
import ir.welveto.app.util.formatFloat
import ir.welveto.app.util.getColor
import ir.welveto.app.util.getDynamicString
import ir.welveto.app.util.getRatingColor
import ir.welveto.app.util.toPersianNum
import kotlin.math.roundToInt

class RateHeaderHolder(private val view: View) : RecyclerView.ViewHolder(view) {

    private val context: Context = view.context

    init {
        ViewCompat.setElevation(
                view.findViewById(R.id.rate_section_container_roundRect),
                dpToPxInContext(5, context).toFloat()
        )
    }

    fun bindRate(rate: JRate, onSubmitReviewTap: () -> Unit) {
        view.findViewById<MyMediumTextView>(R.id.rate_text).text = rate.rate.formatFloat()
        // toInt truncates, so 3.8 picks the color for 3, while the star view below rounds the same
        // value to 4.
        val resId: Int = rate.rate.toInt().getRatingColor()
        view.findViewById<MyMediumTextView>(R.id.rate_text).setTextColor(getColor(context, resId))
        val rateCountText = String.format(getDynamicString(context, R.string.review_msg_average_point), rate.rvCount)
        view.findViewById<MyTextView>(R.id.rate_count_text).text = rateCountText.toPersianNum()
        // Only the totals under keys "5", "3" and "1" are read; a missing key counts as 0, and the
        // bars are left unchanged when rvInfo is null.
        if (rate.rvInfo != null) {
            view.findViewById<MyRateProgressView>(R.id.rate_progress_view).setRatesFromTotals(rate.rvInfo?.get("5") ?: 0, rate.rvInfo?.get("3") ?: 0, rate.rvInfo?.get("1") ?: 0, rate.rvCount)
        }
        // Setting a new listener on each bind replaces the old one, so a recycled holder always
        // calls the latest callback.
        view.findViewById<MyMaterialButton>(R.id.submit_review_button).setOnClickListener(SubmitClickListener(onSubmitReviewTap))
        view.findViewById<MyRateView>(R.id.my_rate_view).setRate(rate.rate.roundToInt())
    }

    private class SubmitClickListener(private val action: () -> Unit) : View.OnClickListener {
        override fun onClick(v: View?) {
            action()
        }
    }


}
