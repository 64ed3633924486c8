/*
 * Screen where stock is entered for a post, either one count per filter combination or one general
 * count. resetShowcase reads the arguments, sets up the views, regenerates combinations in the
 * activity-scoped InventoryFilterViewModel and fills the list with rows. On submit, typed values
 * are written into that view model and snapshotted, and an inventory update event is posted. In
 * view-pager mode the post is then edited through CreatePostViewModel with its offers and
 * inventory data; otherwise the screen is popped. The edit result is observed to show a toast and
 * hide the progress overlay.
 */
package ir.welveto.app.app.createpost

import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.adapters.ItemAdapter
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.postdelivery.SpecialSaleFragment
import ir.welveto.app.app.components.widgets.MyEditTextWithError
import ir.welveto.app.app.components.widgets.MyMaterialButton
import ir.welveto.app.app.components.widgets.MyMediumTextView
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.models.JFilter
import ir.welveto.app.models.JInventoryFilter
import ir.welveto.app.models.JPost
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResPost
import ir.welveto.app.util.gone
import ir.welveto.app.util.hideSoftInput
import ir.welveto.app.util.makeVisible

class InventoryInfoFragment : BaseFragment() {

    /**
     * Shared across the activity under viewModelKey. The key must be read from the arguments
     * before this lazy value is first used, and readArguments assigns it before touching
     * viewModel.
     */
    private val viewModel: InventoryFilterViewModel by lazy {
        ViewModelProviders.of(activity!!).get(viewModelKey!!, InventoryFilterViewModel::class.java)
    }
    /**
     * Scoped to this fragment alone, so its edit state and observer belong to this screen.
     */
    private val postViewModel: CreatePostViewModel by lazy {
        ViewModelProviders.of(this).get(CreatePostViewModel::class.java)
    }
    private val itemAdapter = ItemAdapter<IItem<*>>()
    private val fastAdapter = FastAdapter.with(itemAdapter)
    private var title: String = ""
    private var viewModelKey: String? = null

    companion object Factory {
        /**
         * The whole post is stored under the "postId" key; viewPager selects the editing path in
         * submitPost and the setup done in initViews.
         */
        fun newInstance(viewModelKey: String, filters: ArrayList<JFilter>, title: String? = null, viewPager: Boolean = false, post: JPost? = null): InventoryInfoFragment {
            val fragment = InventoryInfoFragment()
            val args = Bundle()
            args.putString("bundle_key_inventory_view_model_key", viewModelKey)
            args.putSerializable("bundle_key_filter_list", filters)
            args.putString("bundle_key_title", title)
            args.putBoolean("bundle_key_view_pager", viewPager)
            args.putParcelable("postId", post)
            fragment.arguments = args
            return fragment
        }
    }


    override fun getScreenNameRes(): Int {
        return R.string.screen_inventory_info
    }

    override fun getTitleRes(): Int {
        return R.string.title_inventory_info
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_add_inventory
    }

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        // In view-pager mode the navigation bar is hidden and the passed post is loaded into the
        // view models.
        if (arguments?.getBoolean("bundle_key_view_pager") == true) {
            view.findViewById<ConstraintLayout>(ResourceIds.simple_nav_bar_layout_container)
                .gone()
            arguments?.getParcelable<JPost>("postId")
                ?.apply {
                    loadPostIntoViewModel(this)
                }
        }
    }

    override fun resetShowcase() {
        super.resetShowcase()
        // Order matters: filters must come from the arguments before generateInventoryFilters, and
        // the map must be rebuilt before populateFilterItems reads it.
        readArguments()
        setupViews()
        viewModel.generateInventoryFilters()
        populateFilterItems()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered once per fragment instance, with the fragment as lifecycle owner.
        observeSubmitResult()
    }


    private fun populateFilterItems() {
        // An empty map means no filter had a selected choice, so one general row is shown,
        // prefilled with the current count, which may be null.
        itemAdapter.clear()
        if (viewModel.inventoryFilterMap.isNotEmpty()) {
            for (filter in viewModel.inventoryFilterMap.values) {
                itemAdapter.add(InventoryFilterItem(filter))
            }
        } else {
            itemAdapter.add(GeneralInventoryInputItem(viewModel.inventory))
        }
    }

    private fun readArguments() {
        viewModelKey = arguments?.getString("bundle_key_inventory_view_model_key")
        viewModel.filters = arguments?.getSerializable("bundle_key_filter_list") as? ArrayList<JFilter>
        title = arguments?.getString("bundle_key_title") ?: ""
    }

    /**
     * Three outcomes: a count with no combinations gives (count, empty list); any combinations
     * give (null, stripped copies) even if a count is set; neither gives (null, null). Example:
     * inventory 4 and an empty map yield (4, []).
     */
    private fun collectInventoryInfo(): Pair<Int?, ArrayList<JInventoryFilter>?> {
        val inventoryFilters: ArrayList<JInventoryFilter>?
        val inventory: Int?
        if (viewModel.inventory != null && viewModel.inventoryFilterMap.isEmpty()) {
            inventory = viewModel.inventory
            inventoryFilters = ArrayList()
        } else {
            if (viewModel.inventoryFilterMap.size > 0) {
                // Copies without ids and names; the map entries keep theirs.
                inventoryFilters = viewModel.buildInventoryFilterList()
                inventory = null
            } else {
                inventory = null
                inventoryFilters = null
            }
        }
        return Pair(inventory, inventoryFilters)
    }

    /**
     * Blank fields become 0. Non-numeric text makes toInt or toLong throw. The type of the last
     * item decides generalInventory.
     */
    private fun readItemInputs() {
        for (item in itemAdapter.adapterItems) {
            if (item is GeneralInventoryInputItem) {
                val rowView = item.itemView
                // When the row has no bound view the text is null, so the count becomes 0.
                val txtInventory = rowView?.findViewById<MyEditTextWithError>(ResourceIds.et_general_inventory)
                val inventory = txtInventory?.text
                viewModel.inventory = if (inventory.isNullOrBlank()) 0 else inventory.toInt()
                viewModel.generalInventory = true
            } else if (item is InventoryFilterItem) {
                val price = item.price
                val inventory = item.inventory
                // Values go onto the map entry with the row's id. A row with no id, or one missing
                // from the map, is skipped but still switches the mode to per-combination.
                item.data.id?.let {
                    viewModel.inventoryFilterMap[it]?.price = if (price.isNullOrBlank()) 0L else price.toLong()
                    viewModel.inventoryFilterMap[it]?.inventory = if (inventory.isNullOrBlank()) 0 else inventory.toInt()
                }
                viewModel.generalInventory = false
            }
        }
    }

    private fun setupRecyclerView() {
        requireView().findViewById<RecyclerView>(ResourceIds.recyclerView)
                .apply {
                    layoutManager = LinearLayoutManager(activity)
                    adapter = fastAdapter
                }
    }

    private fun setupViews() {
        requireView().findViewById<MyMediumTextView>(ResourceIds.tv_post_title)
                .apply {
                    // A blank title falls back to the default message.
                    text = if (title.isBlank()) getLocalizedString(R.string.inventory_info_msg_default_post_title) else title
                }
        setupRecyclerView()
        requireView().findViewById<MyMaterialButton>(ResourceIds.btn_submit)
                .apply {
                    setOnClickListener {
                        submitPost()
                    }
                }
    }

    private fun observeSubmitResult() {
        postViewModel.editPostLive
                ?.observe(this, Observer<JResponse<JResPost>?> {
                    // The toast and the shared offers update only when the response carries a
                    // post. The overlay is hidden in every case, including a null response.
                    val post = it?.result?.post
                    if (post != null) {
                        showToast(getLocalizedString(R.string.create_post_msg_post_edited_successfully_no_approval))
                        // Kept for the next submitPost, which prefers this shared list over the
                        // post's own offers.
                        SpecialSaleFragment.offs = post.off
                    }
                    requireView().findViewById<ConstraintLayout>(ResourceIds.transparent_progress_layout_container)
                            .gone()
                })

    }


    private fun loadPostIntoViewModel(post: JPost) {
        // Nothing is loaded when the post has no saved combinations and a count that is zero,
        // negative or null.
        if (post.inventoryFilters?.size ?: 0 <= 0 && post.inventory ?: 0 <= 0)
            return
        // Names are filled first so the objects loadFromPost puts into the map carry them for the
        // summary text.
        viewModel.applyPostFilterNames(post)
        viewModel.loadFromPost(post)
        postViewModel.refreshLocation()
        postViewModel.postFilters = post.filters
        post.service?.let {
            postViewModel.loadServiceFilters(it.id, 0)
        }
    }

    private fun submitPost() {
        view?.let { it.hideSoftInput() }
        // Inputs must reach the map before the snapshot is taken, or resetSelectedFilters would
        // capture stale values. Because the snapshot holds the same objects, the typed values
        // survive a later regeneration of the map.
        readItemInputs()
        viewModel.resetSelectedFilters()
        EventBusPoster.updateInventoryInfo()
        val viewPager = arguments?.getBoolean("bundle_key_view_pager")
        if (viewPager == true) {
            val post = arguments?.getParcelable<JPost>("postId")
            // Offers from the shared field take priority over the post's own. Only createdBy == 1
            // entries are kept, as copies.
            val offers = if (SpecialSaleFragment.offs.isNullOrEmpty()) {
                post?.off?.filter { it.createdBy == 1 } ?: emptyList()
            } else {
                SpecialSaleFragment.offs?.filter { it.createdBy == 1 } ?: emptyList()
            }.map { it.copy() }
            // Cleared on the copies, so the original offers keep them for the next submit.
            offers.forEach {
                it.createdBy = null
                it.id = null
                it.active = null
            }
            // Example: shared offers A with createdBy 1 and B with createdBy 2 pass on only a copy
            // of A, with its createdBy, id and active set to null.
            postViewModel.offers = offers.toMutableList()
            val inventoryInfo = collectInventoryInfo()
            // Without a post, the id to edit becomes an empty string.
            postViewModel.postIdToEdit = (arguments?.getParcelable<JPost>("postId")?.id
                    ?: "")
            requireView().findViewById<ConstraintLayout>(ResourceIds.transparent_progress_layout_container)
                    .makeVisible()
            // The progress overlay stays visible until the observer registered in onCreate
            // receives the response.
            postViewModel.editPost(postViewModel.buildEditPost(null, null, inventoryInfo.first, inventoryInfo.second))
        } else
            pop()
    }
}
