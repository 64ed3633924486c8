/*
 * A paged review list for one business, fed by an activity-scoped view model that also keeps the
 * rate shown above the reviews. initViews reads the rate and business id from the arguments,
 * starts observing responses and scrolling, and requests page 1 when nothing is loaded yet. Each
 * response either appends to or replaces viewModel.reviews in place and then refreshes the
 * adapter. Scrolling to the bottom and swipe-to-refresh both request pages through the same view
 * model. When a popup closes, the rate from the submitted review is copied into the shown rate.
 */
package ir.welveto.app.app.review

import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.components.MyPopup
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.base.BaseActivity
import ir.welveto.app.app.businessdetail.BusinessDetailFragment
import ir.welveto.app.app.reviews.ReviewAdapter
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.MessageEvent
import ir.welveto.app.helpers.MessageType
import ir.welveto.app.models.JRate
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResReviewArray
import kotlinx.android.synthetic.main.fragment_business_review.*

class BusinessReviewFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {

    // Scoped to the activity under a fixed key, so every fragment in that activity asking for this
    // key and class gets the same instance. Its page, reviews and rate therefore outlive this
    // fragment's view.
    val viewModel: SubmitReviewViewModel by lazy {
        ViewModelProviders.of(activity!!).get("SubmitReviewViewModel", SubmitReviewViewModel::class.java)
    }
    private var adapter: ReviewAdapter? = null

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun getLayoutId(): Int = R.layout.fragment_business_review
    override fun getScreenNameRes(): Int = R.string.screen_business_reviews


    override fun initViews(v: View, savedInstanceState: Bundle?) {
        val args = arguments
        // Both the rate and the business id are required; without either one the fragment pops
        // itself.
        if (args != null && args.getParcelable<JRate>("bundle_key_rate") != null && (args.getString("bundle_key_business_id")) != null) {
            observeReviews()
            setupScrollListener()
            swipe_refresh.setOnRefreshListener(this)
            viewModel.rate = args.getParcelable("bundle_key_rate")
            viewModel.businessId = args.getString("bundle_key_business_id")!!
            // Runs after rate is set, because the adapter is built with viewModel.rate!!.
            setupAdapter()
            // page 0 means nothing has been loaded yet. A view model
            // already holding pages skips the first load.
            if (viewModel.page == 0) {
                viewModel.page = 1
                viewModel.loadBusinessReviews(viewModel.businessId, viewModel.page)
                swipe_refresh.isRefreshing = true
            }
        } else {
            pop()
        }
    }

    private fun observeReviews() {
        viewModel.responseLiveData?.observe(viewLifecycleOwner, Observer<JResponse<JResReviewArray>> { event ->
            if (event?.result?.data != null && event.result!!.data!!.size > 0) {
                // New data is taken when the list is empty or when the new page's last review id
                // differs from the list's last one: page 1 replaces the list, and later pages are
                // appended.
                if (viewModel.reviews.size <= 0 || viewModel.reviews.get(viewModel.reviews.size - 1).id != event.result!!.data!!.get(event.result!!.data!!.size - 1).id) {
                    if (viewModel.page == 1) viewModel.reviews.clear()
                    viewModel.reviews.addAll(event.result!!.data!!)
                } else {
                    // same last review as already shown: only a first-page reload replaces the list
                    if (viewModel.page == 1) {
                        viewModel.reviews.clear()
                        viewModel.reviews.addAll(event.result!!.data!!)
                    }
                }
                setupAdapter()
                swipe_refresh.isRefreshing = false
            } else {
                // An empty page sets isLastPage, which stops scroll paging until onRefresh clears
                // it.
                if (event?.result?.data?.size == 0) {
                    viewModel.isLastPage = true
                }
                // A page that was requested but yielded nothing steps the page back. For example,
                // at page 3 a scroll asks for 4, nothing comes, and page returns to 3.
                if (swipe_refresh.isRefreshing) {
                    swipe_refresh.isRefreshing = false
                    viewModel.page = viewModel.page - 1
                }
                swipe_refresh.isRefreshing = false
            }

        })
    }

    private fun setupScrollListener() {
        rv_business_review.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager?
                if (dy > 0) {
                    val visibleItemCount = layoutManager!!.childCount
                    val totalItemCount = layoutManager.itemCount
                    val pastVisibleItems = layoutManager.findFirstVisibleItemPosition()
                    // Loads the next page once the last visible row reaches the end: with 20
                    // items, 6 visible and the first visible at 14, 6 + 14 >= 20 fires.
                    // isRefreshing also serves as the in-flight flag, so a second request can't
                    // start until the response clears it.
                    if (!swipe_refresh.isRefreshing && visibleItemCount + pastVisibleItems >= totalItemCount && !viewModel.isLastPage) {
                        swipe_refresh.isRefreshing = true
                        viewModel.page++
                        viewModel.loadBusinessReviews(viewModel.businessId, viewModel.page)
                    }
                }
            }
        })
    }


    companion object {

        /**
         * The argument keys here match the ones initViews reads.
         */
        fun newInstance(rate: JRate, businessId: String): BusinessReviewFragment {
            val f = BusinessReviewFragment()
            val args = Bundle()
            args.putParcelable("bundle_key_rate", rate)
            args.putString("bundle_key_business_id", businessId)
            f.arguments = args
            return f
        }
    }

    /**
     * Copies the submitted rate onto the shown rate, refreshes the list and lets the parent detail screen show it.
     */
    private fun updateRate() {
        // Does nothing until both rates exist; the shown rate object is changed in place, so the
        // adapter gets the same instance back.
        val rate = viewModel.rate
        val submittedRate = viewModel.submittedRate
        if (rate != null && submittedRate != null) {
            rate.rvCount = submittedRate.rvCount
            rate.rvInfo = submittedRate.rvInfo
            rate.rate = submittedRate.rate
            adapter?.setRate(rate)
            adapter?.notifyDataSetChanged()
            val fragment = parentFragment
            if (fragment is BusinessDetailFragment) {
                fragment.showRate()
            }
        }
    }

    // The first call builds the adapter over viewModel.reviews itself, so later calls only need
    // notifyDataSetChanged to show the additions and clears made on that list.
    private fun setupAdapter() {
        if (adapter == null) {
            rv_business_review.layoutManager = LinearLayoutManager(view?.context)
            adapter = ReviewAdapter(this, context!!, viewModel.reviews, viewModel.rate!!)
            rv_business_review.adapter = adapter
        } else adapter?.notifyDataSetChanged()
    }

    fun openSubmitReview() {
        // Only a logged-in user gets the submit popup; guests get the guest alert instead.
        if (viewModel.userRepository?.isUserLoggedIn == true) {
            val baseActivity = (activity as BaseActivity)
            val fragment = SubmitReviewFragment()
            val args = Bundle()
            // The popup fragment receives only the business id, under the same key this fragment
            // reads.
            args.putString("bundle_key_business_id", viewModel.businessId)
            fragment.arguments = args

            val mainContent = baseActivity.findViewById<ConstraintLayout>(ResourceIds.main_content)
            MyPopup.show(baseActivity, fragment, baseActivity.supportFragmentManager, mainContent!!, 0.3f, 0.9f, 0.9f)
        } else {
            EventBusPoster.displayGuestAlertDialog(0)
        }
    }


    // Clearing isLastPage re-enables scroll paging, and the page 1 response then replaces the list
    // in the observer.
    override fun onRefresh() {
        viewModel.page = 1
        viewModel.isLastPage = false
        viewModel.loadBusinessReviews(viewModel.businessId, viewModel.page)
    }

    override fun onMessageEvent(event: MessageEvent) {
        super.onMessageEvent(event)
        when (event.type) {
            // A dismissed popup is taken as the point to pull in the submitted rate.
            MessageType.POPUP_DISMISSED -> {
                updateRate()
            }
            else -> {}
        }
    }
}
