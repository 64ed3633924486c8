/*
 * Shows the top-level service categories in a swipe-to-refresh list and opens a subcategory screen
 * when a row is tapped. onCreate sets up the adapters and click handling, and initViews attaches
 * them to the recycler view. The view model is obtained and observed only when resetShowcase runs.
 * Each ApiResult from loadServices drives the loading indicators and then either replaces the rows
 * or shows a toast. Pulling to refresh clears the repository cache and the rows, then subscribes
 * again.
 */
package ir.welveto.app.app.category

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.adapters.ItemAdapter
import ir.welveto.app.R
import ir.welveto.app.app.EventTracker
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.services.category.ServiceCategoryItem
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.JService
import ir.welveto.app.util.getColor
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible
import kotlinx.android.synthetic.main.fragment_category.*

class CategoryFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {
    private lateinit var viewModel: CategoryViewModel
    private val fastAdapter: FastAdapter<ServiceCategoryItem> = FastAdapter()
    override fun getScreenNameRes(): Int {
        return R.string.screen_categories
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_category
    }

    private val itemAdapter = ItemAdapter<ServiceCategoryItem>()

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        swipeRefresh.setOnRefreshListener(this)
        setupListeners()
        setupRecyclerView()
    }

    private fun setupListeners() {}

    override fun getToolbarTitleView(): TextView? {
        return simple_nav_bar_title_text
    }

    override fun resetShowcase() {
        super.resetShowcase()
        initViewModel()

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The adapters are set up here, before initViews binds fastAdapter to the recycler view.
        initAdapter()

    }

    private fun observeViewModel() {
        // The fragment is the lifecycle owner. Every call, including each refresh, registers
        // another observer on whatever LiveData loadServices(null) returns.
        viewModel.loadServices(null).observe(this, Observer {
            when (it) {
                is ApiResult.Loading -> {
                    showLoading(true)
                }
                is ApiResult.Success -> {
                    val result = it.response.result
                    // The group's children become the rows. The cast expects an ArrayList of
                    // JService.
                    displayServices(result?.children as ArrayList<JService>?)

                    showLoading(false)
                }
                is ApiResult.Error -> {
                    displayError(it.message)
                    showLoading(false)
                }
            }
        })
    }

    private fun initAdapter() {
        fastAdapter.addAdapter(0, itemAdapter)
        // The tapped position is used twice: to read the row's name for the tracked event, and as
        // the argument to SubCategoryFragment.newInstance. So the sub screen gets the category as
        // a list index.
        fastAdapter.onClickListener = { _, _, _, position ->

            EventTracker(requireContext()).trackEvent(EventTracker.EventType.CATEGORY_PARENT, hashMapOf(Pair(getString(R.string.key_event_service_name), itemAdapter.getAdapterItem(position).data.name)))
            push(SubCategoryFragment.newInstance(position), false, com.ncapdevi.fragnav.FragNavTransactionOptions.newBuilder().build())
            true
        }


    }

    private fun setupRecyclerView() {
        rv_category.layoutManager = LinearLayoutManager(activity)
        rv_category.adapter = fastAdapter
    }

    private fun initViewModel() {
        // The view model is scoped to the activity, so any fragment asking the same activity's
        // provider gets this instance.
        viewModel = ViewModelProviders.of(activity!!).get(CategoryViewModel::class.java)
        observeViewModel()
    }

    private fun displayError(message: String?) {
        showToast(message!!)
    }

    private fun displayServices(list: ArrayList<JService>?) {
        itemAdapter.set(list!!.map { service -> ServiceCategoryItem(service, showIcon = true) })

    }

    private fun reloadData() {
        viewModel.refresh()
        // Emptying the rows makes showLoading see zero items on the next Loading result. It then
        // shows the full-screen progress layout instead of the swipe spinner.
        itemAdapter.clear()
    }


    private fun showLoading(show: Boolean) {

        if (show) {
            // With no rows yet, the full progress layout covers the screen. With rows present,
            // they stay visible under the swipe spinner.
            if (itemAdapter.adapterItemCount == 0) {
                progress_layout_container.makeVisible()

            } else {

                swipeRefresh.isRefreshing = true
            }
        } else {
            // Hiding resets both indicators, whichever one was shown.
            swipeRefresh.isRefreshing = false
            progress_layout_container.gone()
        }
    }


    override fun onRefresh() {
        reloadData()
        observeViewModel()
    }

    override fun getStatusBarColor(): Int {
        return getColor(R.color.nav_bar_dark)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


}
