/*
 * Shows one business's reviews as a paged list under a rate header. The fragment-scoped
 * SubmitReviewViewModel holds the state: the review list, the current page, the last-page flag,
 * the business id and the rate. initViews registers the response observer before it sends any
 * request, then wires scrolling and pull-to-refresh. Every response updates the rate and either
 * replaces or extends viewModel.reviews, which is the same list the adapter reads. Scrolling to
 * the end requests page + 1, and a refresh requests page 1 again.
 */
package ir.welveto.app.app.businessreview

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
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.review.SubmitReviewViewModel
import ir.welveto.app.models.JRate
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResReviewArray
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible

class BusinessReviewFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Created lazily on first access and scoped to this fragment, so page, reviews and isLastPage
     * outlive a recreated view. initViews relies on this to skip the first load.
     */
    val viewModel: SubmitReviewViewModel by lazy {
        ViewModelProviders.of(this)[SubmitReviewViewModel::class.java]
    }


    /**
     * Null until setupAdapter first runs. That null check decides between building the adapter and
     * only notifying it.
     */
    private var reviewAdapter: ReviewListAdapter? = null


    private fun loadReviews() {
        // responseLiveData is nullable, and when it is null here no observer is attached. Using
        // viewLifecycleOwner detaches the observer along with the view.
        viewModel.responseLiveData?.observe(viewLifecycleOwner, object : Observer<JResponse<JResReviewArray>> {
            override fun onChanged(response: JResponse<JResReviewArray>?) {

                // Applied on every response that carries business info, even an empty page. A
                // missing count or rate becomes 0.
                response?.result?.business?.let {
                    val rate = JRate(it.rvCount ?: 0, it.rvInfo, it.rate ?: 0f)
                    viewModel.rate = rate
                    reviewAdapter?.setRate(viewModel.rate)
                    setupAdapter()
                }

                if (response?.result != null && response.result!!.data != null && response.result!!.data!!.isNotEmpty()) {
                    // the same last review means this page is already in the list
                    if (viewModel.reviews.size > 0 && viewModel.reviews[viewModel.reviews.size - 1].id == response.result!!.data!![response.result!!.data!!.size - 1].id) {
                        // A repeated last id replaces the list only for page 1, such as a refresh
                        // that returns the same reviews. For a later page the duplicate is
                        // dropped. For example, if the list already ends with the id that page 3
                        // ends with, nothing is added.
                        if (viewModel.page == 1) {
                            viewModel.reviews.clear()
                            viewModel.reviews.addAll(response.result!!.data!!)
                        }
                    } else {
                        // A new page 1 replaces the list, so a refresh never appends onto old
                        // reviews. Later pages are appended.
                        if (viewModel.page == 1) {
                            viewModel.reviews.clear()
                        }
                        viewModel.reviews.addAll(response.result!!.data!!)
                    }
                    setupAdapter()
                } else if (response?.result != null && response.result!!.data != null && response.result!!.data!!.size == 0) {
                    // An empty page sets isLastPage, so the scroll listener asks for no more pages
                    // until onRefresh clears it.
                    viewModel.isLastPage = true
                    if (requireView().findViewById<SwipeRefreshLayout>(ResourceIds.swipe_refresh).isRefreshing) {
                        requireView().findViewById<SwipeRefreshLayout>(ResourceIds.swipe_refresh)
                            .setRefreshing(false)
                        // Steps page back, undoing the += 1 the scroll listener made before
                        // requesting this page.
                        viewModel.page -= 1
                    }
                } else if (requireView().findViewById<SwipeRefreshLayout>(ResourceIds.swipe_refresh).isRefreshing) {
                    // Covers a response with no result or null data while loading. Rolling back
                    // after a page-1 refresh leaves page at 0.
                    requireView().findViewById<SwipeRefreshLayout>(ResourceIds.swipe_refresh)
                        .setRefreshing(false)
                    viewModel.page -= 1
                }

                // Runs after every branch, so the spinner and the first-load overlay are always
                // hidden once any response arrives.
                requireView().findViewById<SwipeRefreshLayout>(ResourceIds.swipe_refresh).setRefreshing(false)
                requireView().findViewById<ConstraintLayout>(ResourceIds.progress_layout_container)
                    .gone()
            }

        })
    }


    private fun attachScrollListener() {
        requireView().findViewById<RecyclerView>(ResourceIds.rv_business_review)
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

                    // The !! below throws if the list has no LinearLayoutManager. setupAdapter
                    // sets one.
                    val linearLayout = recyclerView.layoutManager as LinearLayoutManager?

                    if (dy > 0) { //check for scroll down
                        val visibleItemCount: Int = linearLayout!!.childCount
                        val totalItemCount: Int = linearLayout!!.itemCount
                        val pastVisibleItems: Int = linearLayout!!.findFirstVisibleItemPosition()

                        // The spinner doubles as the in-flight guard: it is set before each
                        // request and cleared by the observer. The end is reached when visible +
                        // first visible >= total. For example, 4 visible + first at 6 >= 10 items
                        // triggers a load.
                        if (requireView().findViewById<SwipeRefreshLayout>(ResourceIds.swipe_refresh) != null && (!requireView().findViewById<SwipeRefreshLayout>(
                                ResourceIds.swipe_refresh
                            )
                                .isRefreshing &&
                                    visibleItemCount + pastVisibleItems >= totalItemCount)
                        ) {
                            if (!viewModel.isLastPage) {
                                requireView().findViewById<SwipeRefreshLayout>(ResourceIds.swipe_refresh)
                                    .setRefreshing(true)
                                viewModel.page += 1
                                viewModel.loadBusinessReviews(
                                    viewModel.businessId,
                                    viewModel.page
                                )
                            }

                        }
                    }
                }
            })
    }

    private fun setupAdapter() {
        if (reviewAdapter == null) {
            requireView().findViewById<RecyclerView>(ResourceIds.rv_business_review).layoutManager =
                LinearLayoutManager(view?.context)
            // Passes viewModel.reviews itself, so later changes to that list show up after
            // notifyDataSetChanged. context!! throws if the fragment is detached.
            reviewAdapter = ReviewListAdapter(context!!, viewModel.reviews, viewModel.rate)
            requireView().findViewById<RecyclerView>(ResourceIds.rv_business_review).adapter = reviewAdapter
        } else {
            // notifyDataSetChanged also rebinds the header, which picks up a rate stored through
            // setRate.
            reviewAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Leaves the list in place. The page-1 response clears it in the observer.
     */
    override fun onRefresh() {
        viewModel.page = 1
        viewModel.isLastPage = false
        viewModel.loadBusinessReviews(viewModel.businessId, viewModel.page)
    }

    /**
     * The observer must be attached before loadBusinessReviews so the first response is not
     * missed.
     */
    override fun initViews(view: View, savedInstanceState: Bundle?) {
        loadReviews()
        attachScrollListener()
        requireView().findViewById<SwipeRefreshLayout>(ResourceIds.swipe_refresh).setOnRefreshListener(this)
        val businessId = viewModel.userRepository?.selectedBusiness?.id ?: ""
        viewModel.businessId = businessId
        // Builds the adapter before any data arrives. With a null rate the header card stays
        // hidden and only the empty list shows.
        setupAdapter()
        // page 0 means nothing has been requested yet. When the fragment-scoped view model
        // already holds a page, the first request and the progress overlay are skipped.
        if (viewModel.page == 0) {
            viewModel.page = 1
            viewModel.loadBusinessReviews(viewModel.businessId, viewModel.page)
            requireView().findViewById<ConstraintLayout>(ResourceIds.progress_layout_container)
                .makeVisible()
        }

    }

    override fun getScreenNameRes(): Int {
        return R.string.screen_my_business_reviews
    }


    override fun getTitleRes(): Int {
        return R.string.title_my_business_review
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_business_review
    }

}
