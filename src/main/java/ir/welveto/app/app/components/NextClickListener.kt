/*
 * Moves the popup's ViewPager, found under root, forward one page with a smooth scroll on each
 * click.
 */
package ir.welveto.app.app.components

import android.view.View
import kotlinx.android.synthetic.main.dialog_popup.view.*

class NextClickListener(private val root: View) : View.OnClickListener {
    override fun onClick(vv: View?) {
        root.vp_popup.setCurrentItem(root.vp_popup.currentItem + 1, true)
    }
}
