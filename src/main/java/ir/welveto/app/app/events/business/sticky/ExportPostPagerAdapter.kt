/*
 * Supplies the two pages of the export post pager as child fragments of ExportPostFragment:
 * position 0 is the post list and position 1 is the edit fragment. It keeps a reference to each
 * fragment it creates and exposes the edit one; any other position throws.
 */
package ir.welveto.app.app.events.business.sticky

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

class ExportPostPagerAdapter(
    fragment: ExportPostFragment,
    lifecycle: Lifecycle
) : FragmentStateAdapter(fragment.childFragmentManager, lifecycle) {

    /**
     * This is null until createFragment builds position 1. After that it holds the latest edit
     * fragment created.
     */
    var selectedFragment: ExportPostEditFragment? = null
        private set
    private var postsFragment: ExportPostListFragment? = null

    override fun getItemCount() = 2

    override fun createFragment(position: Int): Fragment {
        return when (position) {
            0 -> {
                ExportPostListFragment.create().also {
                    postsFragment = it
                }
            }
            1 -> {
                ExportPostEditFragment.create().also {
                    selectedFragment = it
                }
            }
            else -> throw IllegalArgumentException("Unknown ViewType:$position")
        }
    }

}
