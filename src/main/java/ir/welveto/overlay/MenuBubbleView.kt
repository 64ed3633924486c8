/*
 * Draws a bubble-shaped popup menu: either a vertical white list of tappable rows, each a title
 * followed by an icon view, or a single caption text. Callers fill the nested MenuBuilder with
 * items and a click callback and call show(), which stores the builder on the view, clears the
 * caption and runs updateMenu. updateMenu takes collapse for a non-empty item list and expand when
 * a caption is set. Each of those sets the layout width, removes the current children and posts
 * the new content to the message queue so that it is built after the width change. A row click
 * reports that row's index and item back through the builder's listener.
 */
package ir.welveto.overlay

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableString
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.view.ViewCompat
import io.github.florent37.shapeofview.shapes.BubbleView

class MenuBubbleView : BubbleView {

    private var caption: MenuCaption? = null
    private var builder: MenuBuilder? = null

    /**
     * Holds the view id of the most recently built text icon, so with several text-icon items it
     * ends up as the last one's id; it stays null until some item with a text icon is built.
     */
    var iconId: Int? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs,
            defStyleAttr)

    /**
     * Sets the width to 0 through setExpanded(false), then replaces all children with one
     * container that holds every item row, with dividers between rows.
     */
    private fun collapse() {

        setExpanded(false)

        removeAllViews()
        // builds the item list once the width change has been applied
        post {

            val containerParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                gravity = Gravity.END
            }
            val containerLayout = createContainer().apply {
                layoutParams = containerParams
            }

            // A null builder or an empty list leaves the container empty; the index given here is
            // the one the click listener later receives.
            builder?.items?.forEachIndexed { index, item ->

                val itemView = createItemView(index, item)


                containerLayout.addView(itemView)

                // Dividers go only between rows: with 3 items, dividers follow the rows at index 0
                // and 1, which gives 2.
                if (index < (builder?.items!!.size - 1)) {

                    containerLayout.addView(createDivider())
                }

            }


            // container layout with itemViews

            addView(containerLayout)
        }
    }

    /**
     * Sets the width to WRAP_CONTENT and replaces all children with one caption text view aligned
     * to the end.
     */
    private fun expand() {

        setExpanded(true)

        removeAllViews()
        // shows the caption once the width change has been applied
        post {

            // titleView
            val titleParams = FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.END
            }
            val titleView = createTitleView()
            titleView.layoutParams = titleParams

            addView(titleView)
        }

    }

    /**
     * Both branches run when there are items and a caption. The two removeAllViews calls happen at
     * once, but the posted blocks run later in posting order, so the list and then the caption are
     * both added and the width ends at WRAP_CONTENT.
     */
    private fun updateMenu() {

        if (builder?.items?.isNotEmpty() == true)
            collapse()

        if (caption !=null)
            expand()

        ViewCompat.setElevation(this, MenuStyle.elevation())
    }

    /**
     * Writes to the existing layoutParams, so the view must already have them, for example after
     * being added to a parent, or this throws.
     */
    private fun setExpanded(expanded: Boolean) {
        layoutParams.width = if(expanded) LayoutParams.WRAP_CONTENT else 0
    }

    private fun createItemView(index: Int, item: MenuItem): View {

        val itemContainer = LinearLayout(context)
        itemContainer.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)


        // 20dp top and bottom and 15dp left and right, converted to pixels.
        val verticalPadding = DpUtils.toPx(20)
        val horizontalPadding = DpUtils.toPx(15)
        itemContainer.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)

        // The listener is read from builder at click time, so a later withItems or show changes
        // what an existing row invokes.
        itemContainer.setOnClickListener {
            builder?.clickListener?.invoke(index, item)
        }

        itemContainer.orientation = LinearLayout.HORIZONTAL
        itemContainer.gravity = Gravity.CENTER


        // A row without a text icon gets an ImageView that is left unconfigured.
        val iconView =
                if (item.textIcon != null)
                    TextView(context)
                else
                    ImageView(context)

        if (iconView is TextView && item.textIcon !=null) {
            iconView.id = FrameLayout.generateViewId()
            iconId = iconView.id
            iconView.layoutParams = RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)

            iconView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, item.textIcon.sizeInDp.toFloat())
            iconView.setTextColor(item.textIcon.color)

            iconView.setText(item.textIcon.character)
            iconView.setTypeface(item.textIcon.iconTypeface)
        }

        val titleView = TextView(context)
        titleView.id = FrameLayout.generateViewId()

        titleView.layoutParams = RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
            rightMargin = DpUtils.toPx(10)
        }

        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
        titleView.setTextColor(Color.BLACK)

        titleView.text = item.title
        if (item.typeface!=null)
            titleView.setTypeface(item.typeface, Typeface.NORMAL)

        // The title is added before the icon, so in this horizontal row the icon sits to the right
        // of the title.
        itemContainer.addView(titleView)
        itemContainer.addView(iconView)

        return itemContainer

    }

    private fun createTitleView(): TextView {

        val textView = TextView(context)
        textView.layoutParams = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)

        textView.text = caption?.text
        caption?.typeface?.let {
            textView.setTypeface(it, Typeface.NORMAL)
        }

        val padding = DpUtils.toPx(10)
        textView.setPadding(padding, padding, padding, padding)

        // Captions wider than 200dp wrap onto more lines.
        textView.maxWidth = DpUtils.toPx(200)

        textView.gravity = Gravity.CENTER
        return textView

    }


    private fun createContainer(): ViewGroup {
        val containerLayout = LinearLayout(context)

        containerLayout.layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        containerLayout.setBackgroundColor(Color.WHITE)
        containerLayout.orientation = LinearLayout.VERTICAL

        val bottomMargin = DpUtils.toPx(10)

        // Applied as padding, so the 10dp gap below the last row keeps the white background.
        containerLayout.setPadding(0, 0, 0, bottomMargin)
        containerLayout.gravity = Gravity.RIGHT
        return containerLayout

    }

    private fun createDivider(): View {

        val itemDivider = View(context!!)
        itemDivider.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT,
                DpUtils.toPx(1))
        // A 1dp light grey line across the full container width.
        itemDivider.setBackgroundColor(Color.parseColor("#DCDCDC"))
        return itemDivider

    }

    /**
     * One row: its title, an optional glyph icon and an optional title typeface.
     */
    data class MenuItem(
        val title: String,
        val textIcon: TextIcon? = null,
        val drawableIcon: String? = null,
        val typeface: Typeface? = null)

    /**
     * An icon drawn as text: character rendered in iconTypeface at sizeInDp, with color as a
     * packed color int.
     */
    data class TextIcon(val character: String, val color: Int, val sizeInDp: Float,
                        val iconTypeface: Typeface)

    class MenuCaption {

        val text: SpannableString?
            get() {
                throw NullPointerException()
            }
        val typeface: Typeface?
            get() {
                throw NullPointerException()
            }


    }

    /**
     * Collects menu settings and pushes them into the given view when show() is called; each
     * with-method returns the builder for chaining.
     */
    class MenuBuilder(private val menuBubbleView: MenuBubbleView) {


        var items: MutableList<MenuItem> = mutableListOf()
            private set
        var clickListener: ((index: Int, item: MenuItem) -> Unit)? = null
            private set
        private var selectedIndex = -1// no selected index

        /**
         * Replaces any earlier items with the elements of the given list, so later changes to the
         * caller's list do not affect the menu.
         */
        fun withItems(items: List<MenuItem>,
                      clickListener: (index: Int, item: MenuItem) -> Unit): MenuBuilder {
            this.items.clear()
            this.items.addAll(items)
            this.clickListener = clickListener
            return this
        }

        fun withSelectedIndex(selectedIndex: Int): MenuBuilder {
            this.selectedIndex = selectedIndex
            return this
        }

        /**
         * Because caption is cleared first, updateMenu called from here never takes the expand
         * branch; with no items it only reapplies elevation.
         */
        fun show() {
            menuBubbleView.builder = this
            menuBubbleView.caption = null
            menuBubbleView.updateMenu()
        }
    }
}
