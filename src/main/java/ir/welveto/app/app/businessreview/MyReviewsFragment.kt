/*
 * Shows a pageable, pull-to-refresh list of reviews loaded through SubmitReviewViewModel.
 * initViews registers the observer, the scroll listener and the refresh listener, then requests
 * page 1 if nothing has been requested yet. Scrolling to the end increments the page and loads it,
 * and pull-to-refresh resets paging to page 1. Each response is merged into viewModel.reviews,
 * replacing the list on page 1 and appending on later pages, before the adapter is created or
 * refreshed. The list, the page counter and isLastPage live in the view model and are shared by
 * all these paths. The refresh spinner doubles as the loading flag.
 */
package ir.welveto.app.app.businessreview

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import ir.welveto.app.R
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.businessdetail.BusinessDetailFragment
import ir.welveto.app.app.review.SubmitReviewViewModel
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResReviewArray
import ir.welveto.app.util.makeVisible
import kotlinx.android.synthetic.main.fragment_business_review.*

class MyReviewsFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener{
    companion object {
        /**
         * isStandAlone is read back in initViews, where it decides whether the simple nav bar is
         * shown.
         */
        fun newInstance(isStandAlone:Boolean = false): MyReviewsFragment {
            val fragment = MyReviewsFragment()
            with(Bundle()){
                putBoolean("bundle_key_is_standalone", isStandAlone)
                fragment.arguments = this
            }
            return fragment
        }
    }

    override fun getScreenNameRes(): Int = R.string.screen_my_reviews

    override fun getTitleRes(): Int = R.string.title_my_reviews

    override fun getLayoutId(): Int = R.layout.fragment_business_review
    // Scoped to this fragment, so the reviews, page and isLastPage outlive a destroyed and
    // recreated view of the same fragment.
    val viewModel by lazy { ViewModelProviders.of(this).get(SubmitReviewViewModel::class.java) }
    // Created on the first response and reused afterward. It wraps viewModel.reviews itself.
    private var adapter:MyReviewAdapter? = null

    private fun observeReviews(){
        // Bound to viewLifecycleOwner, so the observer goes away with the view and the next
        // initViews adds it again. A null responseLiveData means nothing is observed.
        viewModel.responseLiveData?.observe(viewLifecycleOwner, Observer<JResponse<JResReviewArray>> {
            // Example: the list ends with review id 7 and the new page also ends with 7. On page 1
            // the list is replaced, and on a later page the response is dropped as a repeat.
            if (null != it?.result?.data && it?.result?.data?.isNotEmpty()!!) {
                // A page ending with the review already last in the list is only taken on a first-page reload
                if (viewModel.reviews.size > 0 && viewModel.reviews[viewModel.reviews.size - 1].id ==
                    it?.result?.data!![it?.result?.data?.size!! - 1].id) {
                    // page 1 means a first-page load (initial or pull-to-refresh), so the old
                    // list is replaced rather than appended to.
                    if (viewModel.page == 1){
                        viewModel.reviews.clear()
                        viewModel.reviews.addAll(it?.result?.data!!)
                    }
                } else {
                    if (viewModel.page == 1) {
                        viewModel.reviews.clear()
                    }
                    viewModel.reviews.addAll(it?.result?.data!!)

                }
            } else {
                // Only an explicit empty list marks the last page. A null result or null data
                // leaves isLastPage as it was.
                if (it?.result?.data?.size == 0) {
                    viewModel.isLastPage = true
                    if (viewModel.page == 1) viewModel.reviews.clear()
                }
                swipe_refresh.run {
                    if (isRefreshing) {
                        swipe_refresh
                            .run { setRefreshing(false) }
                        // Takes back the increment made before this request, so the next scroll
                        // asks for the same page again. For example, an empty page 3 returns
                        // page to 2.
                        if (viewModel.page > 1) viewModel.page--
                    }
                }

            }
            // Runs for every response, so the spinner stops even when the branch above did not
            // stop it.
            setupRecyclerView()
            swipe_refresh.run { setRefreshing(false) }

        })
    }

    private fun addPagingListener() {
        // Loads the next page when the list is scrolled down to its end
        rv_business_review
            .addOnScrollListener(object : RecyclerView.OnScrollListener(){
                override fun onScrolled(recyclerView: RecyclerView, mdx: Int, dy: Int) {
                    val linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager?
                    if (dy > 0) {
                        val visibleItemCount = linearLayoutManager!!.childCount
                        val totalItemCount = linearLayoutManager.itemCount
                        val firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition()
                        val featureLoading = swipe_refresh
                        // While the spinner shows, no further page is requested, which keeps
                        // scrolling to one request at a time.
                        if (featureLoading != null && !featureLoading.isRefreshing){
                            // Example: 10 items, first visible position 6 and 4 visible gives 6 +
                            // 4 >= 10, which triggers a load. An empty list still counts its one
                            // empty-state row.
                            if (firstVisibleItem + visibleItemCount >= totalItemCount){
                                if (!viewModel.isLastPage) {
                                    swipe_refresh
                                        .run { setRefreshing(true) }
                                    // The page is incremented before the request. The observer
                                    // takes it back if the page comes back empty while the spinner
                                    // is showing.
                                    viewModel.page++
                                    viewModel.loadMyReviews(viewModel.page)
                                }
                            }
                        }
                    }

                }
            })

    }

    // Uses rv_business_review, so it needs the fragment's view. The first call sets the layout
    // manager and adapter, and later calls only notify.
    private fun setupRecyclerView(){
        adapter?.run {
            notifyDataSetChanged()
        }?:run {
            rv_business_review.layoutManager = LinearLayoutManager(view?.context)
            // appHelper.selectedBusiness is read once here, and rows check only whether it is
            // null.
            adapter = MyReviewAdapter(this@MyReviewsFragment, viewModel.reviews,
                appHelper.selectedBusiness)
            rv_business_review.adapter = adapter

        }

    }

    // A null id does nothing.
    fun openBusiness(businessId:String?){
        businessId?.run {
            push(BusinessDetailFragment.newInstance(this), false)
        }
    }
    // Resetting isLastPage lets scrolling load pages again after the list had reached its end.
    override fun onRefresh() {
        viewModel.page = 1
        viewModel.isLastPage = false
        viewModel.loadMyReviews(viewModel.page)
    }

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        observeReviews()
        addPagingListener()
        swipe_refresh.setOnRefreshListener(this)
        // page 0 means nothing has been requested yet. A non-zero page skips this first
        // request and keeps the view model's current list.
        if(viewModel.page == 0){
            viewModel.page = 1
            viewModel.loadMyReviews(viewModel.page)
            swipe_refresh.setRefreshing(true)
        }
        // The default of false covers a missing key, so the nav bar container is made visible only
        // for standalone instances.
        if (arguments?.getBoolean("bundle_key_is_standalone", false) == true){
            makeVisible(include_simple_nav_bar_layout_container)
        }


    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
