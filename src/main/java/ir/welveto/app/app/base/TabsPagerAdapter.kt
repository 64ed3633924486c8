/*
 * Serves a fixed list of fragments as pager pages in list order. It also provides helpers that
 * mark a tab as selected or unselected by changing the background of the tab's custom text view.
 */
package ir.welveto.app.app.base

import android.graphics.Color
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.google.android.material.tabs.TabLayout
import ir.welveto.app.R

class TabsPagerAdapter(fm: FragmentManager, private val fragments: List<BaseFragment>) :
    FragmentPagerAdapter(fm) {

    /**
     * Gives the tab at position the rounded gradient background. This assumes that tab's custom
     * view is a TextView.
     */
    fun styleSelectedTab(tabLayout: TabLayout, position: Int) {
        (tabLayout.getTabAt(position)?.customView as TextView)?.setBackgroundResource(R.drawable.sh_rounded_gradient_primary)
    }

    /**
     * Reverses styleSelectedTab by making the tab's background transparent.
     */
    fun clearTabBackground(tabLayout: TabLayout, position: Int) {
        (tabLayout.getTabAt(position)?.customView as TextView)?.setBackgroundColor(Color.TRANSPARENT)
    }

    override fun getCount(): Int {
        return fragments.size
    }

    override fun getItem(position: Int): BaseFragment {
        return fragments[position]
    }
}
