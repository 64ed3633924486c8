/*
 * Supplies the pages of the business detail pager: posts, reviews and, when the business has any
 * about data, an about page. The page count decides whether the about page exists. createFragment
 * builds a new fragment for each position from the held business.
 */
package ir.welveto.app.app.businessdetail.sections

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import ir.welveto.app.app.business.about.BusinessAboutFragment
import ir.welveto.app.app.business.about.BusinessPostFragment
import ir.welveto.app.app.businessdetail.BusinessDetailFragment
import ir.welveto.app.app.review.BusinessReviewFragment
import ir.welveto.app.models.JBusinessDetail
import ir.welveto.app.models.JRate

class BusinessDetailPagerAdapter(private val fragment: BusinessDetailFragment, lifecycle: Lifecycle,
                                 private var business: JBusinessDetail, private val businessIdc: String,private var showReviews :Boolean) :
    FragmentStateAdapter(
        fragment.childFragmentManager, lifecycle
    ) {
    override fun getItemCount(): Int {
        // Gives two pages when the map link, city id and description are all null or blank. Any
        // one of them present gives three, so a business with only a description yields 3.
        return if (business.mapLink.isNullOrBlank() && business.city?.id.isNullOrBlank()
                    && business.description.isNullOrBlank()) 2 else 3
    }

    override fun createFragment(position: Int): Fragment {
        var updatedPosition: Int
        updatedPosition = if (itemCount == 2 && position == 2) {
            position - 1
        } else {
            position
        }
        return when (updatedPosition) {
            0 -> BusinessPostFragment
                .newInstance(business.id!!, businessIdc,showReviews)
                .also { it.attachListener(fragment) }
            1 -> BusinessReviewFragment.newInstance(
                JRate(business.rvCount,business.rvInfo, business.rate ?: 0f)
                ,
                business.id

            )
            2 -> BusinessAboutFragment.newInstance(business)

            else -> throw IllegalArgumentException("Unknown ViewType:$position")
        }
    }


}
