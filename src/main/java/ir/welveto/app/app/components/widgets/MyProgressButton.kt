/*
 * A rounded button that puts a square icon slot at its start and a text label after it, all inside
 * one inner ConstraintLayout, and swaps the slot between an icon and a progress bar through
 * setLoading. The constructor first creates the children, then applies the mpb_ XML attributes
 * through the public setters, then adds the children to the container and wires their constraints.
 * Because that order is fixed, iconSize read from the attributes sets the slot's side length.
 * Background color and padding are redirected from this view to the inner container, which is this
 * view's only direct child.
 */
package ir.welveto.app.app.components.widgets

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.ConstraintSet.BOTTOM
import androidx.constraintlayout.widget.ConstraintSet.END
import androidx.constraintlayout.widget.ConstraintSet.PARENT_ID
import androidx.constraintlayout.widget.ConstraintSet.START
import androidx.constraintlayout.widget.ConstraintSet.TOP
import io.github.florent37.shapeofview.shapes.RoundRectView
import ir.welveto.app.R
import ir.welveto.app.util.dpToPx

@SuppressLint("RestrictedApi")
class MyProgressButton @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RoundRectView(context, attrs, defStyleAttr) {

    /**
     * Both values are computed once, in pixels, when the class is first initialised: defaultSize
     * is the slot's side when mpb_iconSize is absent, and defaultPadding is the horizontal
     * container padding.
     */
    companion object {
        private val defaultSize = dpToPx(24)
        private val defaultPadding = dpToPx(8)
    }

    /**
     * Colors the inner container rather than this view, so the color sits inside the rounded
     * shape. The attribute block in init reaches the container through this override.
     */
    override fun setBackgroundColor(color: Int) {
        container.setBackgroundColor(color)
    }


    fun setIconColor(color: Int) {
        icon.setTextColor(color)
    }

    /**
     * Pads the container, not this view, so padding moves the children inside the shape. The
     * per-side padding code in init reads container.paddingLeft and the other sides back, so it
     * relies on this forwarding.
     */
    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        container.setPadding(left, top, right, bottom)
    }

    fun setProgressColor(color: Int) {
        progressBar.setProgressColor(color)
    }

    fun setText(text: String?) {
        textView.text = text
    }

    fun setTextColor(color: Int) {
        textView.setTextColor(color)
    }

    /**
     * Size is in raw pixels because the mpb_textSize attribute is already read as a pixel
     * dimension.
     */
    fun setTextSize(size: Float) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
    }

    fun setIconText(s: String?) {
        icon.text = s
    }

    fun setText(id: Int) {
        textView.setText(id)
    }

    fun setIconText(id: Int) {
        icon.setText(id)
    }

    /**
     * This is the only direct child of this view; the other four views are added to it in init and
     * positioned there by a ConstraintSet.
     */
    private val container: ConstraintLayout = ConstraintLayout(context)
    private val textView = MyLightTextView(context)
    private val icon = MyIconTextView(context)
    private val progressBar = MyProgressBar(context)
    /**
     * The spacer stays GONE, so ConstraintLayout collapses it to a point at the parent's end edge.
     * The text's end constraint therefore effectively anchors to the parent's end.
     */
    private val spacer = View(context)

    /**
     * Read from the attributes before the layout params below use it, so it must be set before
     * the progress bar and spacer layout params are built.
     */
    private var iconSize = defaultSize
    /**
     * INVISIBLE, rather than GONE, keeps both views laid out in the same square, so the text does
     * not shift when loading toggles. The button is disabled while loading and re-enabled
     * afterwards.
     */
    fun setLoading(loading: Boolean) {
        progressBar.visibility = if (loading) View.VISIBLE else View.INVISIBLE
        icon.visibility = if (loading) View.INVISIBLE else View.VISIBLE
        isEnabled = !loading
    }


    init {
        // The container is added first, at the parent's full size, so the padding and background
        // setters called from the attribute block have a target.
        addView(container, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

        // Ids are needed because ConstraintSet refers to children by id, and generateViewId
        // returns values that do not clash with resource ids.
        val textViewId = View.generateViewId()
        textView.id = textViewId
        val iconViewId = View.generateViewId()
        icon.id = iconViewId
        val progressBarId = View.generateViewId()
        progressBar.id = progressBarId
        val spacerId = View.generateViewId()
        spacer.id = spacerId
        spacer.visibility = View.GONE

        icon.apply {
            // Auto-sizing scales the glyph between 16dp and 60dp in 2dp steps to fit the
            // match-constraint box set below, so the glyph grows and shrinks with iconSize.
            setAutoSizeTextTypeUniformWithConfiguration(16, 60, 2, TypedValue.COMPLEX_UNIT_DIP)
        }
        // With null attrs this whole block is skipped: no default padding is applied and
        // setLoading is never called, so neither the icon's nor the progress bar's visibility is
        // changed here.
        attrs?.run {
            val array = context.obtainStyledAttributes(this, R.styleable.MyProgressButton)
            array?.apply {
                if (hasValue(R.styleable.MyProgressButton_mpb_backgroundColor))
                    setBackgroundColor(getColor(R.styleable.MyProgressButton_mpb_backgroundColor, Color.BLACK))

                // The text color also becomes the progress and icon color. The specific progress and
                // icon colors are read afterwards, so they override it.
                if (hasValue(R.styleable.MyProgressButton_mpb_textColor)) {
                    val textColor = getColor(R.styleable.MyProgressButton_mpb_textColor, Color.BLACK)
                    textColor.apply {
                        setTextColor(this)
                        setProgressColor(this)
                        setIconColor(this)
                    }
                }

                if (hasValue(R.styleable.MyProgressButton_mpb_progressColor))
                    setProgressColor(getColor(R.styleable.MyProgressButton_mpb_progressColor, Color.BLACK))

                if (hasValue(R.styleable.MyProgressButton_mpb_iconColor))
                    setIconColor(getColor(R.styleable.MyProgressButton_mpb_iconColor, Color.BLACK))

                if (hasValue(R.styleable.MyProgressButton_mpb_iconSize))
                    // getDimension returns pixels, and toInt truncates, so 30.6px becomes 30.
                    iconSize = getDimension(R.styleable.MyProgressButton_mpb_iconSize, defaultSize.toFloat()).toInt()

                if (hasValue(R.styleable.MyProgressButton_mpb_textSize))
                    setTextSize(getDimension(R.styleable.MyProgressButton_mpb_textSize, dpToPx(16).toFloat()))

                if (hasValue(R.styleable.MyProgressButton_mpb_text)) {
                    setText(getString(R.styleable.MyProgressButton_mpb_text))
                }

                // A uniform padding takes precedence over the per-side paddings.
                if (hasValue(R.styleable.MyProgressButton_mpb_padding)) {
                    val padding = getDimension(R.styleable.MyProgressButton_mpb_padding, 0f).toInt()
                    setPadding(padding, padding, padding, padding)
                } else {
                    // The default is defaultPadding on the left and right and zero on the top and
                    // bottom. Each per-side attribute below replaces one side and re-reads the
                    // other three from the container, so mpb_paddingTop=4dp gives (8dp, 4dp, 8dp,
                    // 0).
                    setPadding(defaultPadding, 0, defaultPadding, 0)
                    if (hasValue(R.styleable.MyProgressButton_mpb_paddingTop))
                        setPadding(
                                container.paddingLeft,
                                getDimension(R.styleable.MyProgressButton_mpb_paddingTop, 0f).toInt(),
                                container.paddingRight,
                                container.paddingBottom
                        )
                    if (hasValue(R.styleable.MyProgressButton_mpb_paddingRight))
                        setPadding(
                                container.paddingLeft,
                                container.paddingTop,
                                getDimension(R.styleable.MyProgressButton_mpb_paddingRight, 0f).toInt(),
                                container.paddingBottom
                        )
                    if (hasValue(R.styleable.MyProgressButton_mpb_paddingLeft))
                        setPadding(
                                getDimension(R.styleable.MyProgressButton_mpb_paddingLeft, 0f).toInt(),
                                container.paddingTop,
                                container.paddingRight,
                                container.paddingBottom
                        )
                    if (hasValue(R.styleable.MyProgressButton_mpb_paddingBottom))
                        setPadding(
                                container.paddingLeft,
                                container.paddingTop,
                                container.paddingRight,
                                getDimension(R.styleable.MyProgressButton_mpb_paddingBottom, 0f).toInt()
                        )
                }

                if (hasValue(R.styleable.MyProgressButton_mpb_iconText))
                    setIconText(getString(R.styleable.MyProgressButton_mpb_iconText))

                // This runs whenever attrs exist. If the attribute is absent it means not loading,
                // so the icon shows, the bar hides and the button is enabled.
                setLoading(getBoolean(R.styleable.MyProgressButton_mpb_loading, false))
            }
            // No attribute may be read from the array after it is recycled.
            array?.recycle()
        }


        // Zero width and height mean match-constraint, and with constraints on all four sides of
        // the progress bar the icon fills the bar's box. Both views therefore occupy the same
        // iconSize square.
        val iconLayout = ConstraintLayout.LayoutParams(0, 0)
        val progressLayout = ConstraintLayout.LayoutParams(iconSize, iconSize).apply {
        }
        val spacerLayout = ConstraintLayout.LayoutParams(iconSize, iconSize).apply {
        }

        // Children must be added before ConstraintSet.clone, because clone copies constraints only
        // for views already in the container.
        container.addView(progressBar, progressLayout)
        container.addView(icon, iconLayout)
        container.addView(textView)
        container.addView(spacer, spacerLayout)

        // The progress bar sits at the start, vertically centred. The text spans from the bar's
        // end to the spacer's start with 8dp on each side, also vertically centred. applyTo writes
        // the set back to the container's children.
        ConstraintSet().apply {
            clone(container)
            connect(progressBarId, START, PARENT_ID, START)
            connect(progressBarId, TOP, PARENT_ID, TOP)
            connect(progressBarId, BOTTOM, PARENT_ID, BOTTOM)

            connect(spacerId, END, PARENT_ID, END)
            connect(spacerId, TOP, PARENT_ID, TOP)
            connect(spacerId, BOTTOM, PARENT_ID, BOTTOM)

            connect(iconViewId, TOP, progressBarId, TOP)
            connect(iconViewId, BOTTOM, progressBarId, BOTTOM)
            connect(iconViewId, END, progressBarId, END)
            connect(iconViewId, START, progressBarId, START)

            connect(textViewId, TOP, PARENT_ID, TOP)
            connect(textViewId, BOTTOM, PARENT_ID, BOTTOM)
            connect(textViewId, END, spacerId, START)
            connect(textViewId, START, progressBarId, END)

            setMargin(textViewId, START, dpToPx(8))
            setMargin(textViewId, END, dpToPx(8))
            setGoneMargin(textViewId, START, dpToPx(0))
            applyTo(container)

        }
    }
}
