/*
 * Builds a quantity stepper in code: a plus icon at the start, the count and an optional unit
 * label in the middle, and a minus icon at the end, all placed with a ConstraintSet. Clicks go
 * through changeCount, which moves count within 1..maxCount, greys out whichever button has
 * reached its limit and redraws the number. The count setter reports every assignment to
 * onCountChanged. setMaxCount clamps the count and sets the enabled state. The setEnabled override
 * then reapplies the same limit colouring together with the orange or grey background.
 */
package ir.welveto.app.app.components.widgets

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import ir.welveto.app.R
import ir.welveto.app.util.disable
import ir.welveto.app.util.dpToPx
import ir.welveto.app.util.enable
import ir.welveto.app.util.getColor
import ir.welveto.app.util.getDrawable
import ir.welveto.app.util.getDynamicString
import ir.welveto.app.util.invisible
import ir.welveto.app.util.visible

/**
 * Only a two-argument constructor is declared, so creating the view needs an AttributeSet, as
 * layout inflation supplies; the children come from createViews, not from XML.
 */
class MyQuantityView(context: Context, attributeSet: AttributeSet) :
    ConstraintLayout(context, attributeSet) {

    /**
     * Assigned in createViews, which runs from the constructor, so all four are set before any
     * public method can be called.
     */
    private lateinit var countTextView: MyMediumTextView
    private lateinit var plusIconText: MyIconTextView
    private lateinit var minusIconText: MyIconTextView
    private lateinit var unitTextView: MyMediumTextView

    /**
     * Starts at 0, so the text reads 0 until setInitialCount or setMaxCount changes it. The setter
     * fires onCountChanged on every assignment, even an unchanged value. changeCount assigns only
     * when a step is allowed, so presses at a limit fire nothing.
     */
    var count: Int = 0
        private set(value) {
            field = value
            onCountChanged?.onChanged(count)
        }

    /**
     * Upper bound for plus clicks; setMaxCount replaces it, and a negative argument turns it into
     * 0.
     */
    private var maxCount = 100
    /**
     * Still empty when createViews reads it, so the unit label starts hidden; setUnit updates both
     * this field and the label.
     */
    private var unit: String = ""

    var onCountChanged: OnCountChangedListener? = null

    init {
        init()
    }


    /**
     * Decrease stops at 1, not 0, so clicks never bring the count to zero; increase stops at
     * maxCount. Example with maxCount 3: at count 2 a plus press gives 3, and plus turns grey and
     * disabled while minus stays orange. Button states are recomputed after every press, even when
     * the count did not move.
     */
    private fun changeCount(increase: Boolean) {
        if (increase && count < maxCount) {
            count++
        } else if (increase.not() && count > 1) {
            count--
        }

        if (count <= 1) {
            minusIconText.disable()
            minusIconText.setTextColor(Color.GRAY)
        } else {
            minusIconText.enable()
            minusIconText.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.text_orange))
        }

        if (count >= maxCount) {
            plusIconText.disable()
            plusIconText.setTextColor(Color.GRAY)
        } else {
            plusIconText.enable()
            plusIconText.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.text_orange))
        }

        countTextView.text = count.toString()
    }

    /**
     * Each child gets a generated id because ConstraintSet connections are keyed by view id.
     */
    private fun createViews() {
        plusIconText = MyIconTextView(context).let {
            val layoutParams = LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
            it.id = View.generateViewId()
            it.text = getDynamicString(it.context, R.string.icon_plus)
            it.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
            it.setTextColor(androidx.core.content.ContextCompat.getColor(it.context, R.color.text_orange))
            it.layoutParams = layoutParams
            it.setPadding(10.dpToPx(), 10.dpToPx(), 10.dpToPx(), 10.dpToPx())
            it.setOnClickListener { changeCount(true) }
            it
        }

        minusIconText = MyIconTextView(context).let {
            val layoutParams = LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
            it.id = View.generateViewId()
            it.text = getDynamicString(it.context, R.string.icon_minus)
            it.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
            it.setTextColor(androidx.core.content.ContextCompat.getColor(it.context, R.color.text_orange))
            it.layoutParams = layoutParams
            it.setPadding(10.dpToPx(), 10.dpToPx(), 10.dpToPx(), 10.dpToPx())
            it.setOnClickListener { changeCount(false) }
            it
        }

        countTextView = MyMediumTextView(context).let {
            val layoutParams = LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
            it.id = View.generateViewId()
            it.text = count.toString()
            it.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            it.setTextColor(androidx.core.content.ContextCompat.getColor(it.context, R.color.text_orange))
            it.layoutParams = layoutParams
            it.gravity = Gravity.CENTER
            it
        }

        unitTextView = MyMediumTextView(context).let {
            val layoutParams = LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
            // Small gap between the number and the unit text.
            layoutParams.marginStart = 5.dpToPx()
            it.id = View.generateViewId()
            it.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            it.setTextColor(androidx.core.content.ContextCompat.getColor(it.context, R.color.text_orange))
            it.layoutParams = layoutParams
            it.gravity = Gravity.CENTER
            // A long unit stays on one line and is cut with an ellipsis at its end.
            it.ellipsize = TextUtils.TruncateAt.END
            it.maxLines = 1
            it.text = unit
            if (unit.isBlank()) it.invisible()
            it
        }

        addView(plusIconText)
        addView(minusIconText)
        addView(countTextView)
        addView(unitTextView)


        // clone runs after the addView calls so the set holds entries for the new children;
        // applyTo then writes the connections back onto them.
        ConstraintSet().apply {
            val layout = this@MyQuantityView
            val plusBtn = plusIconText.id
            val minusBtn = minusIconText.id
            val count = countTextView.id
            val unitTextView = unitTextView.id

            /*layout*/
            clone(layout)

            connect(plusBtn, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            connect(plusBtn, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            connect(plusBtn, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)

            connect(minusBtn, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            connect(minusBtn, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            connect(
                minusBtn,
                ConstraintSet.BOTTOM,
                ConstraintSet.PARENT_ID,
                ConstraintSet.BOTTOM
            )

            connect(count, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            connect(count, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            // The count sits right after the plus icon, centred vertically; the unit follows it on
            // the same text baseline and ends at the minus icon.
            connect(count, ConstraintSet.START, plusBtn, ConstraintSet.END)
            connect(unitTextView, ConstraintSet.BASELINE, count, ConstraintSet.BASELINE)
            connect(unitTextView, ConstraintSet.START, count, ConstraintSet.END)
            connect(unitTextView, ConstraintSet.END, minusBtn, ConstraintSet.START)

            applyTo(layout)
        }
    }

    private fun init() {
        background = context.getDrawable(R.drawable.sh_quantity_view_orange)
        // Clears any existing children so the layout holds only the four views that createViews
        // adds.
        removeAllViews()
        createViews()
    }


    /**
     * Besides changeCount, this is the place that recolours the buttons by limit; setMaxCount
     * reaches it through isEnabled. When disabled, both icons, the count and the unit turn light
     * grey on the grey background, whatever the count.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)

        if (enabled) {

            plusIconText.isEnabled = true
            minusIconText.isEnabled = true
            background = context.getDrawable(R.drawable.sh_quantity_view_orange)
            val enabledColor = getColor(context, R.color.text_orange)

            if (count <= 1) {
                minusIconText.disable()
                minusIconText.setTextColor(Color.GRAY)
            } else {
                minusIconText.enable()
                minusIconText.setTextColor(enabledColor)
            }

            if (count >= maxCount) {
                plusIconText.disable()
                plusIconText.setTextColor(Color.GRAY)
            } else {
                plusIconText.enable()
                plusIconText.setTextColor(enabledColor)
            }

            countTextView.setTextColor(enabledColor)
            unitTextView.setTextColor(enabledColor)

        } else {

            plusIconText.isEnabled = false
            minusIconText.isEnabled = false
            background = context.getDrawable(R.drawable.sh_quantity_view_gray)
            val disabledColor = getColor(context, R.color.text_grayLight)
            plusIconText.setTextColor(disabledColor)
            minusIconText.setTextColor(disabledColor)
            countTextView.setTextColor(disabledColor)
            unitTextView.setTextColor(disabledColor)
        }
    }

    interface OnCountChangedListener {
        fun onChanged(count: Int)
    }



    /*public*/

    fun setInitialCount(countValue: Int) {
        // Goes through the count setter, so onCountChanged receives the value.
        count = countValue
        countTextView.text = countValue.toString()
    }

    fun setMaxCount(countValue: Int) {

        // Example: with count 8, setMaxCount(5) lowers count to 5 and refreshes the text; a count
        // of 0 is raised to 1. In both cases isEnabled = true reruns setEnabled, which recolours
        // the buttons for the new limit.
        if (countValue >= 0) {
            maxCount = countValue

            if (count > countValue) {
                count = countValue
                countTextView.text = count.toString()

            } else if (count == 0) {
                count = 1
                countTextView.text = count.toString()
            }

            isEnabled = true

        } else {
            // A negative limit empties the stepper: the limit and the count both become 0 and the
            // whole view is disabled.
            maxCount = 0
            count = 0
            countTextView.text = count.toString()
            isEnabled = false
        }
    }

    /**
     * A blank unit only hides the label; the earlier unit text and field are kept.
     */
    fun setUnit(unit: String) {
        if (unit.isBlank().not()) {
            this.unit = unit
            unitTextView.text = unit
            unitTextView.visible()
        } else {
            unitTextView.invisible()
        }
    }

}
