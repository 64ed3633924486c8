/*
 * Assembles the home screen hints in a fixed order: map button, first tag child, anchor view for
 * sorting, and the bottom navigation item at index 2. Only the map button is required, and its !!
 * throws an uncaught NullPointerException if it is missing. Each later hint is skipped when its
 * lookup returns null, which includes the case where the activity is not a MainActivity.
 */
package ir.welveto.app.app.fragmentmap

import app.showcase.model.ShowcaseItemData
import io.github.florent37.shapeofview.shapes.RoundRectView
import ir.welveto.app.R
import ir.welveto.app.app.scenarios.main.MainActivity
import ir.welveto.app.app.home.HomeFragment

object HomeShowcase {
    fun build(fragment: HomeFragment): ArrayList<ShowcaseItemData> {
        val items = arrayListOf(
                ShowcaseItemData(fragment.view?.findViewById<RoundRectView>(R.id.map_button_view)!!, fragment.getLocalizedString(R.string.showcase_msg_home_business_on_map))
        )
        fragment.getFirstTagChild()?.let {
            items.add(
                    ShowcaseItemData(it, fragment.getLocalizedString(R.string.showcase_msg_home_select_location))
            )
        }
        fragment.getAnchorView()?.let {
            items.add(
                    ShowcaseItemData(it, fragment.getLocalizedString(R.string.showcase_msg_home_sort))
            )
        }
        (fragment.activity as? MainActivity)?.getNavigation()?.getItemView(2)?.let {
            items.add(
                    ShowcaseItemData(it, fragment.getLocalizedString(R.string.showcase_msg_main_request_tab), gravity = 5)
            )
        }
        // The list holds between one and four items, in the order they were added.
        return items
    }
}
