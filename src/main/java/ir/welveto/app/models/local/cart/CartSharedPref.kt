/*
 * Keeps the shopping cart in memory as a list of CartItem lines and publishes the line count and
 * total price through LiveData. init must run first to load the list from the injected
 * CartStorage. Edits change only memory and recompute the LiveData pair; write or clear save the
 * list back. Prices come from retrieveSelectedFilterData, and both the LiveData total and
 * allBusiness count negative prices as zero.
 */
package ir.welveto.app.models.local.cart

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import ir.welveto.app.app.cart.CartItem
import ir.welveto.app.app.cart.post
import ir.welveto.app.models.JBusiness
import ir.welveto.app.models.JMedia
import ir.welveto.app.models.discount
import org.koin.core.KoinComponent
import org.koin.core.inject

object CartSharedPref : KoinComponent {
    private val shared: CartStorage by inject()
    /**
     * init replaces this list, and all hands out this same list, so edits made through it change
     * the cart directly.
     */
    private var carts = mutableListOf<CartItem>()
    private val mutableLiveData = MutableLiveData<Pair<Int, Long>>()

    data class BusinessCart(
        val jCart: MutableList<CartItem>,
        val count: Int,
        var business: JBusiness?,
        val totalPrice: Long,
        var deliveryPrice: Long,
        val pictures: ArrayList<JMedia>
    )

    val observerShoppingCart: LiveData<Pair<Int, Long>> get() = mutableLiveData

    val all: MutableList<CartItem>
        get() = carts

    val allBusiness: List<BusinessCart>
        get() {

            val list = arrayListOf<BusinessCart>()

            // Items with no business share one group under a null key. Each group becomes one
            // BusinessCart with deliveryPrice left at 0.
            carts.groupBy { it.business?.id }.forEach { group ->
                val pictures = arrayListOf<JMedia>()
                var count = 0
                var total = 0L
                group.value.forEach {
                    count += it.selectedCount
                    // Takes the first media of each item, so pictures gets one entry per line, not
                    // per unit.
                    pictures.add(it.post.media?.get(0)!!)
                    total += retrieveSelectedFilterData(it).coerceAtLeast(0L) * it.selectedCount
                }
                list += BusinessCart(
                    group.value as MutableList<CartItem>,
                    count,
                    group.value[0].business,
                    total,
                    0,
                    pictures
                )
            }

            return list
        }

    fun add(post: CartItem) {

        if (carts.isEmpty()) {
            carts.add(deepCopy(post))
            observerTotalPrice()
        } else {
            var isAdded = false
            var isAddedFilter = false
            carts.listIterator().apply {
                while (hasNext()) {
                    val next = next()
                    // A line is a duplicate when it has the same post id and every option of the
                    // new item matches one of its options by id and selected value. For example, a
                    // new red/M against an existing red/M gives 2 matches for 2 options. A
                    // duplicate is skipped and its count is left unchanged.
                    if (post.post.id == next.post.id) {
                        isAdded = true
                        var selectedFilterCount = 0
                        next.availableFiltersMap.forEach { nA ->
                            post.availableFiltersMap.forEach { pom ->
                                if (nA.value.selectedFilterValue == pom.value.selectedFilterValue && nA.value.id == pom.value.id) {
                                    selectedFilterCount++
                                }
                            }
                        }

                        if (selectedFilterCount == post.availableFiltersMap.size)
                            isAddedFilter = true

                    }
                }
            }

            if (!isAdded || !isAddedFilter) {
                carts.add(deepCopy(post))
                observerTotalPrice()
            }
        }
    }

    // Items without inventory filters that are in stock are kept as they are; others are copied through Gson
    private fun deepCopy(cart: CartItem): CartItem {
        return if (cart.post.inventoryFilters.isNullOrEmpty() && cart.post.inventory!! > 0) cart else
            Gson().fromJson(Gson().toJson(cart), CartItem::class.java)
    }

    fun delete(i: Int) {
        carts.removeAt(i)
        observerTotalPrice()


    }

    /**
     * Builds one line per selected option as the option name plus the chosen entry's name; with no
     * selections it returns an empty string.
     */
    fun getFilterNameByTitle(post: CartItem): String {
        val t = StringBuilder("")
        post.availableFiltersMap.forEach { pom ->
            pom.value.filters.forEach {
                if (it.value == pom.value.selectedFilterValue) {
                    t.append("${pom.value.name} ${it.name}")
                    t.append("\n")
                }
            }

        }
        return t.toString()
    }

    /**
     * Returns true in every case; an index outside carts makes the list throw.
     */
    fun addCount(i: Int): Boolean {

        carts[i].selectedCount++
        observerTotalPrice()
        return true

    }

    fun clear() {

        carts.clear()
        // Unlike the other edits, clearing is saved to storage at once.
        shared.cartList = carts
        observerTotalPrice()
    }

    fun minusCount(i: Int): Boolean {
        // Returns true when the line is removed because its count was 1, and false when the count
        // is only lowered.
        if (carts[i].selectedCount == 1) {
            carts.removeAt(i)
            observerTotalPrice()
            return true
        } else {


            carts[i].selectedCount--
            observerTotalPrice()
            return false
        }
    }

    fun init() {
        carts = shared.cartList?: arrayListOf()
        observerTotalPrice()
    }


    fun write() {
        shared.cartList = carts
    }

    private fun observerTotalPrice() {
        var total = 0L
        for (cart in carts)
            total += retrieveSelectedFilterData(cart).coerceAtLeast(0L) * cart.selectedCount

        // The first value counts lines, not units: lines priced 1000×2 and 500×1 post (2, 2500).
        mutableLiveData.postValue(carts.size to total)
    }

    // Price of the matching inventory filter, or -1 when filters exist and none matches the selection
    private fun retrieveSelectedFilterData(cart: CartItem): Long {
        var price = cart.post.discount(cart.post.price).second.third
        // With no inventory filters, or an empty list, the discounted post price stands. Otherwise
        // the first filter whose options all match returns its price, and -1 if none match.
        cart.post.inventoryFilters?.let { inventoryFilters ->
            inventoryFilters.forEach {
                var selectedFilterCount = 0
                cart.availableFiltersMap.values.forEach { nA ->
                    for (pom in it.filters) {
                        if (nA.id == pom.id && nA.selectedFilterValue == pom.value) {
                            selectedFilterCount++
                        }
                    }
                }
                if (selectedFilterCount == cart.availableFiltersMap.size) {
                    return cart.post.discount(it.price, it.filters).second.third
                }
                price = -1L
            }
        }
        return price
    }

    private fun updateCount(cart: CartItem) {
        carts.forEachIndexed { index, item ->
            if (cart.post.id == item.post.id)
                item.availableFiltersMap.entries.forEach { itemEntry ->
                    cart.availableFiltersMap.entries.forEach { entry ->
                        if (itemEntry == entry) {


                                // set returns the item it replaces, so the old item receives
                                // cart's selectedCount while the line itself becomes cart.
                                carts.set(index, cart).selectedCount = cart.selectedCount

                            observerTotalPrice()

                        }
                    }
                }
        }

    }




}
