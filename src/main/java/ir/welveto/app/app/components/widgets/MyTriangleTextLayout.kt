/*
 * A frame that stacks a full-size image, painted as an orange triangle at the first global layout,
 * under a centred white label turned 45 degrees. The label is placed only once the view has a
 * size: at once if it is already laid out, otherwise on its first layout change. Both listeners
 * remove themselves after one call, so later size changes neither repaint the triangle nor move
 * the label. The label text comes from the mttl_title attribute or from setText.
 */
package ir.welveto.app.app.components.widgets

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.ViewCompat
import ir.welveto.app.R
import ir.welveto.app.util.setOrangeTriangle
import ir.welveto.app.util.setViewPositionAccordingToCenter
import ir.welveto.app.util.getColor

open class MyTriangleTextLayout(context: Context, attributeSet: AttributeSet) :
    FrameLayout(context, attributeSet) {

    /**
     * Assigned in initViews, which init runs before setAttributes, so setText can be used from
     * then on.
     */
    lateinit var textView: MyLightTextView

    init {
        initViews()
        setAttributes(attributeSet)
    }

    private fun initViews() {
        val triangleImage = AppCompatImageView(context).apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }
        textView = MyLightTextView(context).apply {
            layoutParams =
                LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                    gravity = Gravity.CENTER
                }
            setTextColor(getColor(context = context, res = R.color.text_white))
            val textSize = context.resources.getDimension(R.dimen.triangle_text_layout_text_size)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        }
        viewTreeObserver.apply {
            // If the observer is no longer alive, no listener is added and the triangle is not
            // painted.
            if (!isAlive) return@apply
            addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        viewTreeObserver.removeOnGlobalLayoutListener(this)
                        triangleImage.setOrangeTriangle()
                    }
                }
            )
        }
        // The label is turned along the triangle's diagonal, mirrored for right-to-left layouts
        if (ViewCompat.isLaidOut(this) && !isLayoutRequested)
            if (ViewCompat.getLayoutDirection(this) == View.LAYOUT_DIRECTION_RTL) {
                textView.rotation = 45F
                // The integer division runs first: for a 100-pixel square, 100 / 6 is 16, which
                // gives the point (64, 32) here and (32, 32) on the left-to-right branch.
                setViewPositionAccordingToCenter(textView, width / 6 * 4, height / 6 * 2)
            } else {
                textView.rotation = -45F
                setViewPositionAccordingToCenter(textView, width / 6 * 2, height / 6 * 2)
            }
        else addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                view: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                // Removed before anything else, so the rotation and placement run once; view is
                // this layout, so its own width and height are used.
                view.removeOnLayoutChangeListener(this)
                if (ViewCompat.getLayoutDirection(this@MyTriangleTextLayout) == View.LAYOUT_DIRECTION_RTL) {
                    textView.rotation = 45F
                    setViewPositionAccordingToCenter(textView, view.width / 6 * 4, view.height / 6 * 2)
                } else {
                    textView.rotation = -45F
                    setViewPositionAccordingToCenter(textView, view.width / 6 * 2, view.height / 6 * 2)
                }
            }
        })
        // The image is added first so that the label is drawn above it.
        addView(triangleImage)
        addView(textView)
    }

    private fun setAttributes(attributes: AttributeSet?) {
        attributes?.also {
            val typedArray =
                context!!.obtainStyledAttributes(it, R.styleable.MyTriangleTextLayout)
            // When the title attribute is absent the label stays empty.
            val tabTitle = typedArray.getString(R.styleable.MyTriangleTextLayout_mttl_title)
            tabTitle?.let(::setText)
            typedArray.recycle()
        }
    }

    fun setText(text: String) {
        textView.text = text
    }
}
