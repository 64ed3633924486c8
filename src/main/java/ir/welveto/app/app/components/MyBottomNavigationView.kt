/*
 * Extends the Material bottom navigation bar so items can carry a circular icon, a floating
 * overlay view, and a custom typeface with dictionary-translated titles. The bar's first child is
 * taken as the menu view and cached in menuView by initMenuView during construction. Item lookups
 * go through that view's children by index, and setItemsTypeface pairs child i with menu item i.
 * Assigning typeface restyles the labels at once. Overlays are tracked per index, so a second
 * overlay for the same item replaces the first.
 */
package ir.welveto.app.app.components

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.get
import io.github.florent37.shapeofview.shapes.CircleView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import ir.welveto.app.MyApplication
import ir.welveto.app.R
import ir.welveto.app.helpers.LocaleManager

class MyBottomNavigationView(context: Context?, attrs: AttributeSet?) : BottomNavigationView(context!!, attrs) {

    /**
     * Set from the bar's first child in initMenuView, which runs during construction.
     */
    private var menuView: BottomNavigationMenuView? = null

    /**
     * A non-null value restyles every label immediately; null is stored but leaves the current
     * labels unchanged.
     */
    var typeface: Typeface? = null
        set(value) {
            field = value
            if (value != null)
                setItemsTypeface(value)

        }

    /**
     * Maps a menu index to the overlay currently added as a child of the bar, so addItemOverlay
     * can remove the old view before adding a new one.
     */
    private val itemOverlays = mutableMapOf<Int, View>()

    /**
     * Runs after menuView and itemOverlays are initialized, so the typeface setter triggered
     * inside initMenuView can already read menuView.
     */
    init {
        initMenuView()
    }

    /**
     * The CircleView takes over the old icon's layout params, so it fills the icon's slot and
     * clips the center-cropped image to a circle.
     */
    private fun createCircleIcon(params: ViewGroup.LayoutParams, drawable: Drawable): CircleView {
        val image = AppCompatImageView(context)
        image.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        image.setImageDrawable(drawable)
        image.scaleType = ImageView.ScaleType.CENTER_CROP

        val view = CircleView(context)
        view.layoutParams = params
        view.addView(image)
        return view
    }

    // Centers the overlay on the menu item, measured from the right edge in LTR layouts
    private fun alignOverlayToItem(index: Int, view: View) {
        // Before the first measure pass, item positions are unknown, so the overlay stays at its
        // margins.
        if (measuredWidth > 0 && measuredHeight > 0) {
            val item = menuView?.getChildAt(index)
            if (LocaleManager(context).isRtl()) {
                if (item != null) {
                    view.x = item.left.toFloat() + item.width / 2
                    view.y = (item.height / 2).toFloat()
                }
            } else if (item != null) {
                // Example: a bar width of 1000, item left of 200 and item width of 200 give x =
                // -(1000 - 200 - 100) = -700. The halving is integer division, so an odd width of
                // 201 contributes 100.
                view.x = -(this.width.toFloat() - item.left - item.width / 2)
                view.y = (item.height / 2).toFloat()
            }
        }
    }

    // Applies the typeface to the item labels and swaps titles for their localized text when available
    private fun setItemsTypeface(typeface: Typeface) {
        val container = menuView
        if (container != null) {
            for (i in 0 until container.childCount) {
                val child = container.getChildAt(i)

                // Both labels are checked, and a dictionary hit on either renames menu item i.
                // When both hit, the large label's translation is written last.
                val smallLabel = child.findViewById<View>(R.id.smallLabel)
                if (smallLabel is TextView) {
                    smallLabel.typeface = typeface

                    val translations = (container.context.applicationContext as MyApplication).getDictionary().getTranslations()
                    if (translations.containsKey(smallLabel.text)) {
                        val title = (container.context.applicationContext as MyApplication).getDictionary().getTranslations()[smallLabel.text]
                        menu.getItem(i).title = title
                    }
                }

                val largeLabel = child.findViewById<View>(R.id.largeLabel)
                if (largeLabel is TextView) {
                    largeLabel.typeface = typeface

                    largeLabel.setPadding(0, 0, 0, 0)

                    val translations = (container.context.applicationContext as MyApplication).getDictionary().getTranslations()
                    if (translations.containsKey(largeLabel.text)) {
                        val title = (container.context.applicationContext as MyApplication).getDictionary().getTranslations()[largeLabel.text]
                        menu.getItem(i).title = title
                    }
                }
            }
        }
    }

    fun addItemOverlay(index: Int, view: View, leftMargin: Int, topMargin: Int) {
        // Only the upper bound is checked. Once the bar is measured, the x and y set by
        // alignOverlayToItem override the position given by the margins.
        if (index >= menu.size())
            throw IndexOutOfBoundsException("Index should be less than menu size.")
        if (itemOverlays.contains(index))
            removeView(itemOverlays.remove(index)) //Replace with new view

        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.leftMargin = leftMargin
        params.topMargin = topMargin
        addView(view, params)

        itemOverlays[index] = view
        alignOverlayToItem(index, view)
    }

    fun setItemIcon(index: Int, drawable: Drawable) {
        // The first call finds the stock AppCompatImageView icon and swaps it for a CircleView.
        // Later calls find the CircleView and only change the drawable inside it.
        val container = getChildAt(0) as ViewGroup
        val item = container[index] as ViewGroup

        if (item[0] is AppCompatImageView) {
            val oldIcon = item[0] as AppCompatImageView
            item.removeViewAt(0)

            val params = oldIcon.layoutParams

            val newIcon = createCircleIcon(params, drawable)
            item.addView(newIcon, 0)
        } else {
            val oldIcon = (item[0] as CircleView)[0]
            if (oldIcon is AppCompatImageView)
                oldIcon.setImageDrawable(drawable)
        }
    }

    fun getItemView(index: Int): View {
        val container = getChildAt(0) as ViewGroup
        return container[index] as ViewGroup
    }

    fun initMenuView() {
        menuView = getChildAt(0) as BottomNavigationMenuView
        if (context != null)
            typeface = FontCache.loadRegular(context)
    }
}
