/*
 * Holds the state for buying one post: which variant filter values are selected, the matching
 * stock and price, and the cart submission. initFilters is the entry point once post is set. It
 * groups the post's type-3 filters into availableFiltersList, preselects the cheapest variant,
 * then selectInventoryForFilters resolves stock and price. A post without variants falls back to
 * its own inventory and price. Each path ends by posting true to loaded, so observers should read
 * selectedInventory and selectedPrice only after that.
 */
package ir.welveto.app.app.buy

import android.app.Application

import androidx.lifecycle.MutableLiveData

import ir.welveto.app.app.base.BaseViewModel
import ir.welveto.app.models.JBuyFilter
import ir.welveto.app.models.JInventoryFilter
import ir.welveto.app.models.JPost
import ir.welveto.app.models.discount
import ir.welveto.app.app.cart.post
import ir.welveto.app.models.body.BBuy
import ir.welveto.app.models.body.BBuyFilter
import ir.welveto.app.models.local.cart.CartSharedPref
import ir.welveto.app.viewmodel.BusinessViewModel
import ir.welveto.app.viewmodel.BuyRepository
import org.koin.core.get

class BuyViewModel(application: Application) : BaseViewModel(application) {
    /**
     * Must be assigned before refreshPost runs, or reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var postId: String
    var post: JPost? = null
    private var inventory = 0
    var quantity = 0
    var selectedFilterName: String? = null
    private var availableFiltersList = LinkedHashMap<String, JBuyFilter>()
    /**
     * -1 means no variant has matched the selection yet.
     */
    private var price: Long = -1
    var originalPrice: Long = -1
    val loaded: MutableLiveData<Boolean> = MutableLiveData<Boolean>()
    val postRepository: BusinessViewModel = get()
    val buyRepository: BuyRepository = get()

    /**
     * Needs post set first; both branches set loaded to true.
     */
    fun initFilters() {
        availableFiltersList = buildAvailableFilters()
        if (availableFiltersList.size > 0) {
            applyFilterSelection()
            selectInventoryForFilters()
        } else {
            updateInventoryAndPrice()
        }
    }

    // Preselects the values of the cheapest variant, preferring one that is in stock.
    private fun applyFilterSelection() {
        if (post?.inventoryFilters.isNullOrEmpty() || post?.filters.isNullOrEmpty()) return
        val inventoryFilter = post!!.inventoryFilters!!.minByOrNull { it.price }.let {
            val inStock = post?.inventoryFilters?.filter { it.inventory > 0 }
            if (inStock.isNullOrEmpty()) it else inStock.minByOrNull { it.price }
        }
        // Only ids already grouped in availableFiltersList are changed; other ids fall through the
        // safe call unchanged.
        inventoryFilter?.filters?.forEach { filter ->
            availableFiltersList[filter.id]?.selectedFilterValue = filter.value
        }
    }

    private fun updateInventoryAndPrice() {
        // A null post yields 0 stock and price 0.
        inventory = post?.inventory ?: 0
        price = post?.price ?: 0
        loaded.setValue(true)
    }

    private fun buildAvailableFilters(): LinkedHashMap<String, JBuyFilter> {
        if (post?.inventoryFilters.isNullOrEmpty() || post?.filters.isNullOrEmpty()) return LinkedHashMap()
        // Keys join id and value, so a pair shared by several variants is stored once;
        // {color:red,size:M} and {color:red,size:L} give color:red, size:M and size:L.
        val hashMap = HashMap<String, JInventoryFilter.Filter>()
        post!!.inventoryFilters!!.forEach { inventoryFilter ->
            inventoryFilter.filters.forEach { filter ->
                hashMap[filter.id + ":" + filter.value] = filter
            }
        }
        val linkedHashMap = LinkedHashMap<String, JBuyFilter>()
        // The outer loop runs over post.filters, so groups and their values keep that order. Only
        // filterType 3 entries with a matching id and value are kept.
        post!!.filters.forEach { filter ->
            hashMap.entries.forEach { f ->
                if (filter.filterType == 3 && filter.id == f.value.id && filter.value == f.value.value) {
                    // This writes the name onto the filter object held by the post's inventory
                    // data.
                    f.value.name = filter.name
                    // The first value found for an id becomes that group's default selected value;
                    // later values are appended.
                    if (linkedHashMap.containsKey(filter.id))
                        linkedHashMap[filter.id]?.filters?.add(f.value)
                    else
                        linkedHashMap[filter.id] = JBuyFilter(
                            filter.id,
                            filter.filterName,
                            arrayListOf(f.value),
                            f.value.value
                        )
                }
            }
        }
        return linkedHashMap
    }

    private fun buildBuyRequest(): BBuy {
        val sellers = arrayListOf<BBuy.Seller>()
        // Each business is matched to its cart items by business id, scanning the whole cart once
        // per business.
        for (selOff in CartSharedPref.allBusiness) {
            var items = arrayListOf<BBuy.Seller.Item>()
            for (cartItem in CartSharedPref.all) {
                if (cartItem.business?.id == selOff.business?.id) {
                    // Every filter in an item's availableFiltersMap must have a non-null id, or
                    // the !! throws.
                    items.add(
                        BBuy.Seller.Item(
                            cartItem.post.id ?: "",
                            cartItem.offId,
                            cartItem.autoOff,
                            cartItem.selectedCount,
                            cartItem.availableFiltersMap.map { b ->
                                BBuyFilter(
                                    b.value.id!!,
                                    b.value.selectedFilterValue
                                )
                            }.toCollection(ArrayList())
                        )
                    )
                }
            }
            // A business with no matching items is still sent, with an empty item list.
            sellers.add(BBuy.Seller(selOff.business?.id ?: "", items))
        }
        return BBuy(sellers)
    }

    fun refreshPost() {
        postRepository.loadPost(postId)
    }

    // Takes the first inventory entry whose filters match every selected value.
    fun selectInventoryForFilters() {
        // Locals let all four fields be updated together once the search ends.
        var price: Long = -1
        var originalPrice: Long = -1
        var inventory = 0
        var selectedFilterName = ""
        // Requires post and inventoryFilters to be non-null. initFilters only calls this when
        // filters were found, which guarantees that.
        for (ii in post!!.inventoryFilters!!) {
            var count = 0
            availableFiltersList.values.forEach { available ->
                ii.filters.forEach { filter ->
                    if (available.id == filter.id && available.selectedFilterValue == filter.value)
                        count++
                }
            }
            // With color=red and size=M selected (size 2), {color:red,size:M} scores 2 and
            // matches; {color:red,size:L} scores 1 and is skipped.
            if (count == availableFiltersList.size) {
                inventory = ii.inventory
                // discount's second.third is the discounted price and its first is the name stored
                // below; originalPrice keeps the undiscounted price.
                price = post!!.discount(ii.price, ii.filters).second.third.toLong()
                originalPrice = ii.price
                selectedFilterName = post!!.discount(ii.price, ii.filters).first
                break
            }
        }
        // With no match, price and originalPrice stay -1, inventory 0 and the name null.
        this.inventory = inventory
        this.price = price
        this.originalPrice = originalPrice
        this.selectedFilterName = if (selectedFilterName == "") null else selectedFilterName

        // setValue must be called on the main thread.
        loaded.setValue(true)
    }

    fun submitBuy() {
        buyRepository.submitBasket(buildBuyRequest())
    }

    /**
     * Returns the live map, so selections made through it feed the next selectInventoryForFilters
     * call.
     */
    val availableFilters: LinkedHashMap<String, JBuyFilter> get() {
        return availableFiltersList
    }

    val selectedInventory: Int get() {
        return inventory
    }

    val selectedPrice: Long get() {
        return price
    }

}
