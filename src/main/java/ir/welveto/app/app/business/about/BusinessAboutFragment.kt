/*
 * Shows a JBusinessDetail taken from the fragment arguments through a BusinessDetailHeaderAdapter
 * in rv_business_about. newInstance stores the detail under the bundle key that initViews reads.
 * showAboutContent pushes a map screen built from the same detail.
 */
package ir.welveto.app.app.business.about

import android.os.Bundle
import android.view.View
import ir.welveto.app.R
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.businessdetail.sections.BusinessDetailHeaderAdapter
import ir.welveto.app.app.business.map.BusinessMapFragment
import ir.welveto.app.models.JBusinessDetail
import kotlinx.android.synthetic.main.fragment_business_about.*

class BusinessAboutFragment : BaseFragment() {
    private var businessDetail: JBusinessDetail? = null
    private lateinit var adapter: BusinessDetailHeaderAdapter

    // Opens the map screen for the business location.
    fun showAboutContent() {
        // A missing address or icon becomes an empty string, while point and color can stay null
        // and are passed on as null.
        val address: String = businessDetail?.address ?: ""
        val point = businessDetail?.point
        val ic: String = businessDetail?.properService?.ic ?: ""
        val color: String? = businessDetail?.properService?.color
        push(
            BusinessMapFragment.newInstance(address, point, ic, color)
        )
    }

    override fun getScreenNameRes(): Int =
        R.string.screen_business_about

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        if (arguments != null) {
            businessDetail = arguments!!.getParcelable("bundle_key_business_detail")
        }
        // Without a detail this returns before adapter is set, so the lateinit adapter stays
        // uninitialized and no list is shown.
        if (businessDetail == null) {
            return
        }
        adapter = BusinessDetailHeaderAdapter(businessDetail!!, this)

        val recyclerView = rv_business_about
        recyclerView.setAdapter(adapter)
    }

    override fun getLayoutId(): Int =
        R.layout.fragment_business_about

    companion object {
        fun newInstance(businessDetail: JBusinessDetail): BusinessAboutFragment {
            val f = BusinessAboutFragment()
            val args = Bundle()
            // This key must match the one initViews reads.
            args.putParcelable("bundle_key_business_detail", businessDetail)

            f.arguments = args
            return f
        }
    }
}
