/*
 * Shows three circular progress rings side by side for dissatisfied, neutral and satisfied
 * ratings. Each ring has a face icon inside and a percentage label below. createItems builds the
 * columns, and setItemStyle tags each ring and label with a RateLevel constant. updateProgress
 * later finds them again with findViewWithTag, so these tags are the only link between the views
 * and the rate setters. Starting rates may come from XML attributes, which are read after the
 * views exist.
 */
package ir.welveto.app.app.components.widgets

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.mikhaellopez.circularprogressbar.CircularProgressBar
import ir.welveto.app.R
import ir.welveto.app.util.dpToPxInContext
import ir.welveto.app.util.getDynamicString
import ir.welveto.app.util.toPersianNum

class MyRateProgressView(context: Context, attributeSet: AttributeSet?) :
    LinearLayout(context, attributeSet) {

    /**
     * init must run first: setAttributes calls setRates, which looks up the tagged views that
     * createItems adds.
     */
    init {
        init()
        setAttributes(attributeSet)
    }

    /**
     * Values are passed on as given, as ring progress and label numbers; nothing here scales or
     * bounds them.
     */
    fun setRates(satisfied: Int, normal: Int, dissatisfied: Int) {
        updateProgress(RateLevel.SATISFIED_PROGRESS, RateLevel.SATISFIED_TEXT, satisfied)
        updateProgress(RateLevel.NORMAL_PROGRESS, RateLevel.NORMAL_TEXT, normal)
        updateProgress(
            RateLevel.DISSATISFIED_PROGRESS,
            RateLevel.DISSATISFIED_TEXT,
            dissatisfied
        )
    }

    /**
     * Converts counts to whole percentages by integer division, which truncates: 1 of 3 gives 100
     * / 3 = 33. A scoreTotal of 0 throws ArithmeticException. The three results need not sum to
     * 100; for 1, 1, 1 of 3 they sum to 99.
     */
    fun setRatesFromTotals(
        satisfied: Int,
        normal: Int,
        dissatisfied: Int,
        scoreTotal: Int
    ) {
        val satisfiedRate = ((satisfied * 100) / scoreTotal)
        val normalRate = ((normal * 100) / scoreTotal)
        val dissatisfiedRate = ((dissatisfied * 100) / scoreTotal)
        updateProgress(RateLevel.SATISFIED_PROGRESS, RateLevel.SATISFIED_TEXT, satisfiedRate)
        updateProgress(RateLevel.NORMAL_PROGRESS, RateLevel.NORMAL_TEXT, normalRate)
        updateProgress(
            RateLevel.DISSATISFIED_PROGRESS,
            RateLevel.DISSATISFIED_TEXT,
            dissatisfiedRate
        )
    }

    private fun createItems() {

        orientation = HORIZONTAL

        // Three columns, indexes 0 to 2. setItemStyle maps 0 to dissatisfied, 1 to neutral and 2
        // to satisfied, so children are added in the order sad, neutral, happy.
        for (i in 0..2) {

            val column = LinearLayout(context).apply {
                orientation = VERTICAL
                gravity = Gravity.CENTER
                layoutParams = LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
            }

            // Ring and icon share this RelativeLayout and are both centred in it, so the icon
            // draws on top of the 45dp ring.
            val row = RelativeLayout(context).apply {
                val padding = 5.dpToPxInContext(context)
                // Top and bottom padding is half the side padding, rounded down in pixels by
                // integer division.
                setPadding(padding, padding / 2, padding, padding / 2)
                layoutParams = RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
            }

            val progressBar = CircularProgressBar(context, null).apply {
                setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.line_grayLight_grayDark))
                backgroundProgressBarWidth = 2.dpToPxInContext(context).toFloat()
                progressBarWidth = 3.dpToPxInContext(context).toFloat()
                layoutParams = RelativeLayout.LayoutParams(45.dpToPxInContext(context), 45.dpToPxInContext(context))
                        .apply { addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE) }
            }

            val iconText = MyIconTextView(context).apply {
                setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.text_grayDark_grayLight))
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 27f)
                layoutParams = RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                    addRule(RelativeLayout.CENTER_IN_PARENT)
                }
            }

            val rateTextView = MyTextView(context).apply {
                setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.text_grayDark_grayLight))
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
                layoutParams = ViewGroup.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
            }

            setItemStyle(
                id = i,
                progressBar = progressBar,
                iconText = iconText,
                rateTextView = rateTextView
            )

            row.addView(progressBar)
            row.addView(iconText)

            column.addView(row)
            column.addView(rateTextView)

            addView(column)
        }
    }

    private fun init() {
        createItems()
    }

    /**
     * Tags are RateLevel constants, and findViewWithTag compares with equals, which for enums
     * means the same constant. It returns the first match, so each constant is set on one view
     * only.
     */
    private fun setItemStyle(
        id: Int,
        progressBar: CircularProgressBar,
        rateTextView: View,
        iconText: MyIconTextView
    ) {
        when (id) {
            0 -> {
                progressBar.tag = RateLevel.DISSATISFIED_PROGRESS
                progressBar.progressBarColor = androidx.core.content.ContextCompat.getColor(context, R.color.RateProgressSad)
                rateTextView.tag = RateLevel.DISSATISFIED_TEXT
                iconText.text = getDynamicString(context, R.string.icon_smiley_sad)
            }

            1 -> {
                progressBar.tag = RateLevel.NORMAL_PROGRESS
                progressBar.progressBarColor = androidx.core.content.ContextCompat.getColor(context, R.color.RateProgressNeutral)
                rateTextView.tag = RateLevel.NORMAL_TEXT
                iconText.text = getDynamicString(context, R.string.icon_smiley_neutral)
            }

            2 -> {
                progressBar.tag = RateLevel.SATISFIED_PROGRESS
                progressBar.progressBarColor = androidx.core.content.ContextCompat.getColor(context, R.color.RateProgressHappy)
                rateTextView.tag = RateLevel.SATISFIED_TEXT
                iconText.text = getDynamicString(context, R.string.icon_smiley_happy)
            }
        }
    }

    /**
     * Both lookups are cast without a null check, so a tag that is missing from the hierarchy
     * throws. The ring animates to rate over 2000 ms. The label gets a percent sign, a space and
     * the number, passed through toPersianNum.
     */
    private fun updateProgress(
        progressLevel: RateLevel,
        textLevel: RateLevel,
        rate: Int
    ) {
        (findViewWithTag<View>(progressLevel) as CircularProgressBar).setProgressWithAnimation(
            rate.toFloat(),
            2000
        )
        val rateTextView = findViewWithTag<View>(textLevel) as MyTextView
        val rateText = "% ${rate.toString()}"
        rateTextView.text = rateText.toPersianNum()
    }

    /**
     * A null AttributeSet skips this, so no rates are set. Each missing attribute defaults to 0,
     * and the typed array is recycled once the rates are applied.
     */
    private fun setAttributes(attributeSet: AttributeSet?) {
        attributeSet?.let {
            val typedArray = context!!.obtainStyledAttributes(attributeSet, R.styleable.MyRateProgressView)

            val satisfiedRate = typedArray.getInteger(R.styleable.MyRateProgressView_mrp_satisfiedRate, 0)

            val normalRate = typedArray.getInteger(R.styleable.MyRateProgressView_mrp_normalRate, 0)

            val dissatisfiedRate = typedArray.getInteger(R.styleable.MyRateProgressView_mrp_dissatisfiedRate, 0)

            setRates(
                satisfied = satisfiedRate,
                normal = normalRate,
                dissatisfied = dissatisfiedRate
            )

            typedArray.recycle()
        }
    }

    /**
     * Each constant tags one view, a ring or a label, assigned in setItemStyle.
     */
    enum class RateLevel(value: String) {
        SATISFIED_PROGRESS("satisfied_progress"),
        SATISFIED_TEXT("satisfied_text"),
        NORMAL_PROGRESS("normal_progress"),
        NORMAL_TEXT("normal_text"),
        DISSATISFIED_PROGRESS("dissatisfied_progress"),
        DISSATISFIED_TEXT("dissatisfied_text")
    }
}
