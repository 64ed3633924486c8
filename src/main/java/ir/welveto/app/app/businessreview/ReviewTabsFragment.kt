/*
 * Hosts two pages in a ViewPager, a MyReviewsFragment and a BusinessReviewFragment, with custom
 * tab views whose styling is applied through TabsPagerAdapter. initViews reads the initial tab
 * from the arguments and then builds the pager. Selecting a tab restyles the old and new tabs and
 * hides the soft keyboard.
 */
package ir.welveto.app.app.businessreview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import ir.welveto.app.R
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.base.TabsPagerAdapter
import ir.welveto.app.util.hideSoftInput
import kotlinx.android.synthetic.main.fragment_review_main.*

class ReviewTabsFragment : BaseFragment() {

    companion object {
        /**
         * initialTabId is a pager position, and 0 is the first page.
         */
        fun newInstance(initialTabId: Int = 0): ReviewTabsFragment {
            return ReviewTabsFragment().apply {
                with(Bundle()) {
                    putInt("bundle_key_initial_tab", initialTabId)
                    arguments = this
                }
            }
        }
    }

    override fun getScreenNameRes(): Int = R.string.screen_reviews

    override fun getTitleRes(): Int = R.string.title_main_review

    override fun getLayoutId(): Int = R.layout.fragment_review_main

    // Set in setupViewPager and read-only outside this class.
    var pagerAdapter: TabsPagerAdapter? = null
        private set

    private var initialTab = 0

    // onTabReselected is left empty. onTabUnselected clears and onTabSelected applies the adapter's
    // tab styling, and onTabSelected also hides the soft keyboard.
    private val tabListener = object : TabLayout.OnTabSelectedListener {
        override fun onTabReselected(tab: TabLayout.Tab) {

        }

        override fun onTabUnselected(tab: TabLayout.Tab) {
            tab.position.run {
                pagerAdapter?.clearTabBackground(tab_layout, this)
            }
        }

        override fun onTabSelected(tab: TabLayout.Tab) {
            tab.position.run {
                pagerAdapter?.styleSelectedTab(tab_layout, this)
            }
            // tab_layout is null-checked, so the keyboard is left alone when the view is gone.
            tab_layout?.run { this.hideSoftInput() }
        }

    }


    private fun addTabs() {
        // Inflated with a null parent, so the root's layout params are not applied. Calls to getTabAt(0)
        // and getTabAt(1) use ?. so a missing tab is skipped.
        val myReviewsTab: TextView = LayoutInflater.from(context).inflate(R.layout.item_tab_general, null) as TextView
        myReviewsTab.text = getLocalizedString(R.string.title_my_reviews)
        tab_layout.getTabAt(0)?.setCustomView(myReviewsTab)

        val businessReviewsTab: TextView = LayoutInflater.from(context).inflate(R.layout.item_tab_general, null) as TextView
        businessReviewsTab.text = getLocalizedString(R.string.title_my_business_review)
        tab_layout.getTabAt(1)?.setCustomView(businessReviewsTab)

    }

    // The order fixes the positions: 0 is MyReviewsFragment, matching the title_my_reviews label
    // that addTabs puts on tab 0.
    private fun createPages(): MutableList<BaseFragment> {
        val list = ArrayList<BaseFragment>()
        list.add(MyReviewsFragment.newInstance())
        list.add(BusinessReviewFragment())
        return list
    }

    private fun setupViewPager() {
        // addTabs runs only after the adapter is attached, so that getTabAt(0) and getTabAt(1) can
        // find tabs.
        tab_layout.setupWithViewPager(view_pager)
        val fragAdapter = TabsPagerAdapter(childFragmentManager, createPages())
        pagerAdapter = fragAdapter
        view_pager.apply {
            adapter = pagerAdapter
        }

        // Added before the initial selection, so a non-zero initial tab is styled through
        // onTabSelected.
        tab_layout.addOnTabSelectedListener(tabListener)
        addTabs()
        // Tab 0 is already selected before tabListener is added, so it is styled directly. Any
        // other tab is reached through setCurrentItem, which fires onTabSelected.
        if(initialTab == 0) pagerAdapter?.styleSelectedTab(tab_layout, initialTab) else view_pager.setCurrentItem(initialTab)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setView(null)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs after the base teardown and clears the pager's child views.
        view_pager.removeAllViews()
    }

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        // getInt yields 0 for a missing key, and ?: 0 covers missing arguments, so both open the
        // first tab.
        initialTab = arguments?.getInt("bundle_key_initial_tab") ?: 0
        setupViewPager()
    }


}
