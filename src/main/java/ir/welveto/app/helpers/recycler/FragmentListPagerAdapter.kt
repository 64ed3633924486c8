/*
 * Fragment pager adapter that serves the fragments in a fixed list by position, with the page
 * count equal to the list size.
 */
package ir.welveto.app.helpers.recycler

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

open class FragmentListPagerAdapter<F : Fragment>(
    fm: FragmentManager,
    private val items: List<F> = ArrayList(),
    flag: Boolean = false
) :
    FragmentPagerAdapter(fm) {
    override fun getCount(): Int = items.size

    override fun getItem(position: Int): F {
        return items[position]
    }
}
