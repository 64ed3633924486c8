/*
 * A dialog body drawn as a white rounded rectangle with a circular notch in its top edge. A
 * colored disc sits in the notch and holds an icon glyph, with a message below it and a
 * ProgressBar below that. init calls initPaints, which creates the paints and then calls
 * setupViews to add the three children. A global layout listener then centres the icon on the
 * notch line and pushes the message below the disc. onDraw paints the rectangle and notch into an
 * offscreen bitmap and composites it over the disc, so setIcon must be called before the first
 * draw.
 */
package ir.welveto.app.app.components.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.text.SpannableString
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import ir.welveto.app.R
import ir.welveto.app.models.view.Icon
import ir.welveto.app.util.dpToPx
import ir.welveto.app.util.dpToPxInContext
import ir.welveto.app.util.getDynamicString

class MyProgressDialogView constructor(context: Context, attrs: AttributeSet?) :
    RelativeLayout(context, attrs) {

    private var backgroundPaint: Paint? = null
    private var clearPaint: Paint? = null
    private var circlePaint: Paint? = null

    private var iconView: MyIconTextView? = null
    private var messageView: MyTextView? = null



    /**
     * This runs before the properties declared below it are initialised, so setupViews must not
     * depend on positiveBtt, negativeBtt, line, backgroundRect or iconColor.
     */
    init {
        initPaints()
    }

    var positiveBtt: MyButton? = null
    var negativeBtt: MyButton? = null
    lateinit var line: View
    private var backgroundRect: RectF? = null
    private fun setupViews() {
        iconView = MyIconTextView(context).apply {
            text = getDynamicString(context, R.string.icon_check_box_full)
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30f)
            setTextColor(ContextCompat.getColor(context, R.color.text_white))
            gravity = Gravity.CENTER
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                addRule(ALIGN_PARENT_TOP)
                addRule(ALIGN_PARENT_LEFT)
            }
            addView(this)
        }

        messageView = MyTextView(context).apply {
            // A fixed id lets the ProgressBar below be placed BELOW this view, so it must match
            // the value passed to addRule.
            id = 6300
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            setTextColor(ContextCompat.getColor(context, R.color.text_black_white))
            gravity = Gravity.CENTER
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                addRule(ALIGN_PARENT_TOP)
                addRule(ALIGN_PARENT_LEFT)
                addRule(ALIGN_PARENT_RIGHT)
            }
            addView(this)
        }

        ProgressBar(context).apply {
            layoutParams = LayoutParams(
                dpToPx(40),
                dpToPx(40)
            ).apply {
                addRule(BELOW, 6300)
                addRule(ALIGN_PARENT_LEFT)
                addRule(ALIGN_PARENT_RIGHT)
                topMargin = dpToPx(10)
                bottomMargin = dpToPx(20)
            }
            addView(this)
        }

        // The listener runs after every layout pass, once heights are known. Subtracting half the
        // icon's height puts its centre on y = margin, the notch centre used in onDraw; for
        // example, margin 40px and icon height 30px give a top margin of 25px. The message starts
        // at twice the margin plus 15dp, below the disc.
        iconView?.viewTreeObserver?.addOnGlobalLayoutListener {
            val margin =
                resources.getDimension(R.dimen.dialog_rectangle_margin_top)
            val diameter = resources.getDimension(R.dimen.dialog_circle_diameter)
            iconView!!.layoutParams =
                (iconView!!.layoutParams as MarginLayoutParams).apply {
                    topMargin = margin.toInt() - (iconView?.height ?: 0) / 2
                }

            messageView!!.layoutParams =
                (messageView!!.layoutParams as MarginLayoutParams).apply {
                    topMargin = (margin * 2).toInt() + dpToPxInContext(15, context)
                    leftMargin = dpToPxInContext(20, context)
                    rightMargin = dpToPxInContext(20, context)
                    bottomMargin = dpToPxInContext(15, context)
                }
        }
    }

    private var iconColor: Int? = null

    private fun initPaints() {
        backgroundPaint = Paint()
        clearPaint = Paint()
        circlePaint = Paint()
        // DST_OUT erases the destination wherever this paint draws, so a circle drawn with it
        // punches a transparent hole, and only its alpha matters.
        clearPaint!!.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
        backgroundPaint!!.color = Color.WHITE
        clearPaint!!.color = Color.WHITE

        setupViews()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val margin =
            resources.getDimension(R.dimen.dialog_rectangle_margin_top)
        val radius = resources.getDimension(R.dimen.dialog_corner_radius)

        // A separate bitmap is needed so the DST_OUT circle erases only the white rectangle and
        // not the disc already on the view's canvas. A new full-size bitmap is created on every
        // draw.
        val tempBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val tempCanvas = Canvas(tempBitmap)


        backgroundRect = RectF(0f, margin, width.toFloat(), height.toFloat())
        tempCanvas.drawRoundRect(backgroundRect!!, radius, radius, backgroundPaint!!)
        // The hole's radius equals margin and it is centred at y = margin on the rectangle's top
        // edge, so the hole reaches up to the view's top.
        tempCanvas.drawCircle((width / 2).toFloat(), margin, margin, clearPaint!!)
        // This throws a NullPointerException if setIcon has not been called before the first draw.
        circlePaint!!.color = iconColor!!
        canvas.drawCircle((width / 2).toFloat(), margin, resources.getDimension(R.dimen.dialog_circle_diameter) / 2, circlePaint!!)
        // The disc is drawn first and the bitmap on top of it, so the disc shows through the
        // notch, and any part of the disc inside the rectangle area but outside the hole is
        // covered by white.
        canvas.drawBitmap(tempBitmap, 0f, 0f, Paint())

    }

    /**
     * This updates the glyph and the stored color without invalidating, so the new disc color
     * appears on the next draw.
     */
    fun setIcon(icon: Icon) {
        iconView!!.text = icon.char
        iconColor = icon.color
    }

    fun setMessage(message: SpannableString) {
        messageView!!.text = message
    }

}
