/*
 * Shows a three-tab seller settings screen for an existing post: special sale, inventory and
 * delivery settings. initViews starts watching filter results, then reads the post from the
 * arguments, seeds the CreatePostViewModel with it, loads its inventory data and wires the tab
 * headers. The pager and its child fragments are built only when filterLive delivers a Success,
 * from the post, buyable filters and sent post id held by that view model. Each tab header
 * switches to a fixed page index from 0 to 2, matching the order the fragments are added.
 */
package ir.welveto.app.app.events.post

import android.os.Bundle
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import ir.welveto.app.R
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.base.TabsPagerAdapter
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.app.components.widgets.MyViewPager
import ir.welveto.app.app.createpost.CreatePostViewModel
import ir.welveto.app.app.createpost.InventoryFilterViewModel
import ir.welveto.app.app.createpost.InventoryInfoFragment
import ir.welveto.app.app.postdelivery.PostDeliveryFragment
import ir.welveto.app.app.postdelivery.SpecialSaleFragment
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.JPost
import ir.welveto.app.util.hideSoftInput
import ir.welveto.app.util.makeVisible

class PostSellerSettingFragment : BaseFragment() {

    // Per-instance key for the activity-scoped inventory view model
    private var tag = "AddInventoryViewModel" + System.currentTimeMillis()
    /**
     * Stored in the activity's view model store under tag. The same tag is passed to
     * InventoryInfoFragment, and a fresh tag per fragment instance keeps two open screens from
     * getting the same instance.
     */
    private val inventoryViewModel by lazy {
        ViewModelProviders.of(requireActivity()).get(
            tag,
            InventoryFilterViewModel::class.java
        )
    }

    /**
     * Scoped to this fragment, so it survives view recreation but not removal of the fragment.
     */
    private val settingViewModel by lazy {
        ViewModelProviders.of(this).get(
            CreatePostViewModel::class.java
        )
    }


    private val fragments = ArrayList<BaseFragment>()

    /**
     * Highlights the tapped header, clears the background of the other headers, and only then runs
     * action, with the soft keyboard hidden first.
     */
    private fun setupTabClick(view: MyTextView, views: Array<MyTextView>, action: () -> Unit) {
        view.setOnClickListener {
            it.hideSoftInput()
            view.setBackgroundResource(R.drawable.sh_rounded_gradient_primary)
            views.forEach { viewUn ->
                viewUn.setBackgroundResource(android.R.color.transparent)
            }
            action()
        }

    }

    private fun setupTabs() {
        val specialSaleTab = requireView().findViewById<MyTextView>(R.id.txt_special)
        val invTab = requireView().findViewById<MyTextView>(R.id.txt_inventory)
        val deliverySettingsTab = requireView().findViewById<MyTextView>(R.id.txt_send_setting)


        // These indices must match the order used when filling fragments: 0 special sale, 1
        // inventory, 2 delivery.
        setupTabClick(specialSaleTab, arrayOf(invTab, deliverySettingsTab)) {
            val pager = requireView().findViewById<MyViewPager>(R.id.view_pager_seller_setting)
            pager.currentItem = 0
        }
        setupTabClick(invTab, arrayOf(specialSaleTab, deliverySettingsTab)) {
            val pager = requireView().findViewById<MyViewPager>(R.id.view_pager_seller_setting)
            pager.currentItem = 1
        }
        setupTabClick(deliverySettingsTab, arrayOf(invTab, specialSaleTab)) {
            val pager = requireView().findViewById<MyViewPager>(R.id.view_pager_seller_setting)
            pager.currentItem = 2
        }
    }

    /**
     * The observer is tied to the view lifecycle and calls requireView(), so results only arrive
     * while the view exists. If filterLive is null, no observer is attached and the pager is never
     * built.
     */
    private fun observeFilters() =
        settingViewModel.filterLive?.observe(viewLifecycleOwner, Observer { res ->
            when (res) {
                is ApiResult.Loading -> {
                    requireView().findViewById<ConstraintLayout>(R.id.transparent_progress_layout_container).makeVisible()
                }
                is ApiResult.Success -> {
                    requireView().findViewById<ConstraintLayout>(R.id.transparent_progress_layout_container).visibility =
                        View.GONE
                    // The response is stored and applyFilters runs before buyableFilters is read
                    // for the inventory page below.
                    settingViewModel.filterResponse = res.response.result
                    settingViewModel.applyFilters()
                    // Clearing first means a repeated Success rebuilds a three-item list instead
                    // of growing it to six.
                    fragments.clear()
                    fragments.add(
                        0,
                        SpecialSaleFragment.newInstance(settingViewModel.post)
                    )
                    fragments.add(
                        1,
                        InventoryInfoFragment.newInstance(
                            tag,
                            settingViewModel.buyableFilters,
                            settingViewModel.post?.title.orEmpty(),
                            viewPager = true,
                            post = settingViewModel.post
                        )
                    )

                    fragments.add(
                        2,
                        PostDeliveryFragment.newInstance(
                            settingViewModel.sentPostId.orEmpty(),
                            true
                        )
                    )

                    // The child fragment manager is used because the pages are nested inside this
                    // fragment.
                    val adapter = TabsPagerAdapter(childFragmentManager, fragments)
                    requireView().findViewById<MyViewPager>(R.id.view_pager_seller_setting)
                        .apply {
                            this.adapter = adapter
                            disablePaging()
                            smoothScroll = false
                            // A limit of 3 keeps all three pages alive, so switching tabs does not
                            // destroy a page's state.
                            offscreenPageLimit = 3
                        }
                }
                is ApiResult.Error -> {
                    requireView().findViewById<ConstraintLayout>(R.id.transparent_progress_layout_container).visibility =
                        View.GONE
                }
            }
        })

    private fun loadPost(post: JPost) {
        // Returns early when the post has no inventory filters and its inventory is null or at
        // most 0. For example, filters null with inventory 0 skips all loading, but initViews
        // still wires the tabs afterwards.
        if ((post.inventoryFilters?.size ?: 0) <= 0 && (post.inventory ?: 0) <= 0)
            return

        inventoryViewModel.applyPostFilterNames(post)
        inventoryViewModel.loadFromPost(post)

        settingViewModel.refreshLocation()
        settingViewModel.postFilters = post.filters
        // Service filters load only when the post has a service.
        post.service?.let { settingViewModel.loadServiceFilters(it.id, lastUpdate = 0) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Resets the shared companion field offs each time this view is destroyed.
        SpecialSaleFragment.offs = null
    }

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        // Observation is attached before loadPost starts any loading.
        observeFilters()
        // Without a post argument, nothing is seeded and the tab headers get no click handlers.
        arguments?.getParcelable<JPost>("bundle_key_post_id")?.let { post ->
            settingViewModel.post = post
            settingViewModel.postIdToEdit = post.id
            // sentPostId is the value later handed to PostDeliveryFragment.
            settingViewModel.sentPostId = post.id
            loadPost(post)
            setupTabs()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun getScreenNameRes(): Int = R.string.screen_post_seller_setting

    override fun getTitleRes(): Int = R.string.title_post_seller_setting

    override fun getLayoutId(): Int = R.layout.fragment_post_seller_setting

    companion object {
        /**
         * The post is stored under the same key that initViews reads back.
         */
        fun newInstance(post: JPost): PostSellerSettingFragment {
            return PostSellerSettingFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("bundle_key_post_id", post)
                }
            }
        }
    }
}
