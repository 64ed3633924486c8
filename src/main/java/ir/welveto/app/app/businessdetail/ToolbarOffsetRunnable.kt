/*
 * Runs once at the transparent nav bar's first pre-draw, setting the fake toolbar's bottom margin
 * to that bar's measured height, and skips when the fake toolbar no longer exists.
 */
package ir.welveto.app.app.businessdetail

import android.view.View
import android.view.ViewGroup
import kotlinx.android.synthetic.main.fragment_business_detail.*

class ToolbarOffsetRunnable(
    private val view: View,
    private val fragment: BusinessDetailFragment
) : Runnable {
    override fun run() {
        if (fragment.fake_toolbar != null) {
            val layoutParams = fragment.fake_toolbar.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.bottomMargin = view.height
            fragment.fake_toolbar.layoutParams = layoutParams
        }
    }
}
