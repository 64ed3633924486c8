/*
 * Builds a dialog card in code: an icon, a centred title, a message inside a MaxHeightScrollView,
 * a divider, and a row with a negative button, a separator and a positive button, chained by
 * RelativeLayout rules. A one-shot layout listener then sets margins from the measured width and
 * the dialog_rectangle_margin_top dimension. onDraw paints a rounded card with a round notch cut
 * at top centre, over an icon-coloured circle. Callers fill it through setIcon, setTitle and
 * setMessage and reveal the buttons themselves.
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
import android.os.Build
import android.text.SpannableString
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import ir.welveto.app.R
import ir.welveto.app.app.components.MaxHeightScrollView
import ir.welveto.app.models.view.Icon
import ir.welveto.app.util.dpToPx
import ir.welveto.app.util.dpToPxInContext
import ir.welveto.app.util.getDynamicString

class MyDialogView(context: Context, attributeSet: AttributeSet?) : RelativeLayout(context, attributeSet) {
    private lateinit var titleView: MyBoldTextView
    private lateinit var iconView: MyIconTextView
    private lateinit var messageView: MyTextView
    private lateinit var scrollView: MaxHeightScrollView
    var positiveBtt: MyButton? = null
    var negativeBtt: MyButton? = null
    lateinit var line: View
    /**
     * This stays null until setIcon runs, and onDraw unwraps it, so setIcon must come before the
     * first draw.
     */
    private var iconColor: Int? = null
    private lateinit var iconPaint: Paint
    private var bounds: RectF? = null
    private lateinit var cutoutPaint: Paint
    private lateinit var backgroundPaint: Paint

    init {
        initViews()
    }

    private fun initViews() {
        backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        cutoutPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        iconPaint = Paint(Paint.ANTI_ALIAS_FLAG)

        // DST_OUT keeps the destination only where the source is transparent, so every opaque
        // pixel this paint draws becomes transparent. White matters only for its full alpha.
        cutoutPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
        backgroundPaint.color = ContextCompat.getColor(context, R.color.background_white_garyDark)
        cutoutPaint.color = Color.WHITE

        iconView = MyIconTextView(context).apply {
            text = getDynamicString(context, R.string.icon_check_box_full)
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30f)
            setTextColor(ContextCompat.getColor(context, R.color.text_black))
            // Top-left is only a starting place; the layout listener later adds margins that
            // centre the icon over the notch.
            val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                addRule(ALIGN_PARENT_TOP)
                addRule(ALIGN_PARENT_LEFT)
            }
            layoutParams = params
        }
        addView(iconView)

        titleView = MyBoldTextView(context).apply {
            // These ids link the rules: the scroll view sits below 6300, the divider below 6302
            // and the button row below 6303. No rule names 6301.
            id = 6300
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            setTextColor(ContextCompat.getColor(context, R.color.text_black_white))
            gravity = android.view.Gravity.CENTER
            val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                addRule(ALIGN_PARENT_TOP)
                addRule(ALIGN_PARENT_LEFT)
                addRule(ALIGN_PARENT_RIGHT)
            }
            layoutParams = params
        }
        addView(titleView)

        scrollView = MaxHeightScrollView(context).apply {
            id = 6302
            maxHeight = 250.dpToPx()
            val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                addRule(BELOW, 6300)
                addRule(ALIGN_PARENT_LEFT)
                addRule(ALIGN_PARENT_RIGHT)
            }
            layoutParams = params
        }
        addView(scrollView)

        messageView = MyTextView(context).apply {
            id = 6301
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            setTextColor(ContextCompat.getColor(context, R.color.text_black_white))
            gravity = android.view.Gravity.CENTER
            // These are plain ViewGroup params because the parent is the scroll view, where
            // relative rules would not apply.
            val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            layoutParams = params
        }
        scrollView.addView(messageView)

        val divider = View(context)
        divider.id = 6303
        divider.setBackgroundColor(ContextCompat.getColor(context, R.color.line_grayLight_grayDark))
        val params = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                1.dpToPxInContext(context)
        )
        params.addRule(RelativeLayout.BELOW, 6302)
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        divider.layoutParams = params
        addView(divider)

        val buttonContainer = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            val containerParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                addRule(BELOW, 6303)
                addRule(ALIGN_PARENT_LEFT)
                addRule(ALIGN_PARENT_RIGHT)
            }
            layoutParams = containerParams
        }
        addView(buttonContainer)

        // Both buttons share this one weight-1 params object, so they split the row equally around
        // the 1 dp line. A change made through one button's params reaches the other.
        val btnParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        negativeBtt = MyButton(context).apply {
            // Both buttons start gone, and a caller shows the ones it needs.
            visibility = View.GONE
            setTextColor(ContextCompat.getColor(context, R.color.text_grayDark_grayLight))
            layoutParams = btnParams
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            // Ripple drawables exist only from API 21, so older versions get a flat colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                background = ContextCompat.getDrawable(context, R.drawable.ripple_dialog_right)
            else
                setBackgroundColor(ContextCompat.getColor(context, R.color.background_grayLight_grayDark))
        }
        buttonContainer.addView(negativeBtt)

        line = View(context)
        val lineWidth = 1.dpToPxInContext(context)
        val lineLayoutParams = LinearLayout.LayoutParams(lineWidth, ViewGroup.LayoutParams.MATCH_PARENT)
        line.layoutParams = lineLayoutParams // 1dp wide, full height
        line.setBackgroundColor(ContextCompat.getColor(context, R.color.line_gray_secondary))
        buttonContainer.addView(line)

        positiveBtt = MyButton(context).apply {
            visibility = View.GONE
            setTextColor(ContextCompat.getColor(context, R.color.text_white_black))
            layoutParams = btnParams
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                background = ContextCompat.getDrawable(context, R.drawable.ripple_dialog_left)
            else
                setBackgroundColor(ContextCompat.getColor(context, R.color.background_grayDark_grayLight))
        }
        buttonContainer.addView(positiveBtt)
        val vto = viewTreeObserver
        // Adding a listener to an observer that is no longer alive throws IllegalStateException.
        if (vto.isAlive) {
            vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // The listener is removed first because each layoutParams assignment below
                    // requests another layout. The margins are computed once and are not redone if
                    // the width changes later.
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                    val circleRadius = resources.getDimension(R.dimen.dialog_rectangle_margin_top)
                    val iconViewParams = iconView.layoutParams as ViewGroup.MarginLayoutParams
                    // This centres the icon vertically on the notch centre. For example, a 40 px
                    // radius and a 36 px tall icon give a top margin of 40 - 18 = 22.
                    iconViewParams.topMargin = circleRadius.toInt() - (iconView.height / 2)
                    // This centres the icon horizontally by hand: a width of 300 and an icon width
                    // of 30 give a left margin of 135.
                    iconViewParams.leftMargin = width / 2 - iconView.width / 2
                    iconView.layoutParams = iconViewParams
                    val titleViewParams = titleView.layoutParams as ViewGroup.MarginLayoutParams
                    // Twice the radius is the bottom of the notch, so with a 40 px radius the
                    // title starts 80 px plus 5 dp down.
                    titleViewParams.topMargin = (circleRadius * 2).toInt() + 5.dpToPxInContext(context)
                    titleViewParams.leftMargin = 20.dpToPxInContext(context)
                    titleViewParams.rightMargin = 20.dpToPxInContext(context)
                    titleView.layoutParams = titleViewParams
                    val scrollViewParams = scrollView.layoutParams as ViewGroup.MarginLayoutParams
                    scrollViewParams.topMargin = 10.dpToPxInContext(context)
                    scrollViewParams.leftMargin = 20.dpToPxInContext(context)
                    scrollViewParams.rightMargin = 20.dpToPxInContext(context)
                    scrollViewParams.bottomMargin = 15.dpToPxInContext(context)
                    scrollView.layoutParams = scrollViewParams
                }
            })

        }
    }

    fun setLineVisible(b: Boolean) {
        line.visibility = if (b) View.VISIBLE else View.GONE

    }

    override fun onDraw(canvas: Canvas) {
        // Children are drawn after onDraw returns, so the icon, texts and buttons land on top of
        // what is painted here.
        super.onDraw(canvas)

        // Define the top margin and border radius
        val topMargin = resources.getDimension(R.dimen.dialog_rectangle_margin_top)
        val radius = resources.getDimension(R.dimen.dialog_corner_radius)

        // Create a new bitmap for our dialog
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val tempCanvas = Canvas(bitmap)

        // Draw the rectangle with rounded corners
        bounds = RectF(0f, topMargin, width.toFloat(), height.toFloat())
        tempCanvas.drawRoundRect(bounds!!, radius, radius, backgroundPaint)

        // Cutout the top center with a circle to display the icon
        tempCanvas.drawCircle((width / 2).toFloat(), topMargin, topMargin, cutoutPaint)

        // Draw the circle with the icon color
        iconPaint.color = iconColor!!
        // This circle goes on the real canvas before the card bitmap, so it shows only above the
        // card's top edge and through the notch. With topMargin at 40 px, the notch clears the
        // card from y 40 to 80.
        canvas.drawCircle((width / 2).toFloat(), topMargin, resources.getDimension(R.dimen.dialog_circle_diameter) / 2, iconPaint)

        // Draw the dialog onto the original canvas
        canvas.drawBitmap(bitmap, 0f, 0f, Paint())
    }

    /**
     * This replaces the placeholder glyph and sets the colour that onDraw fills the circle with.
     */
    fun setIcon(icon: Icon) {
        iconView.text = icon.char
        iconColor = icon.color
    }

    fun setMessage(message: SpannableString) {
        messageView.text = message
    }

    fun setTitle(title: String) {
        // A blank title sets height 0 instead of hiding the view. The scroll view's BELOW rule
        // still anchors to it, and its top margin still keeps the message below the notch.
        if (!title.isBlank())
            titleView.text = title
        else
            titleView.setHeight(0) // Hide the title if it's not provided
    }
}
