/*
 * Binds one JCart entry to a shopping-cart row. bindView fills the image, text and filter name. It
 * gets the row total from retrieveSelectedFilterData, which scans the post's inventory filters for
 * one whose values match every filter the buyer picked. The count and the inventory limit decide
 * how the plus and minus controls look.
 */
package ir.welveto.app.app.cart

import android.annotation.SuppressLint
import android.graphics.Color
import android.util.Pair
import android.widget.ImageView
import androidx.core.content.ContextCompat
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.components.widgets.MyIconTextView
import ir.welveto.app.app.components.widgets.MyMediumTextView
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.helpers.ImageLoader
import ir.welveto.app.helpers.recycler.ClickViewHolder
import ir.welveto.app.helpers.recycler.DataItem
import ir.welveto.app.models.discount
import ir.welveto.app.models.local.cart.CartSharedPref
import ir.welveto.app.util.addCurrency
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible
import ir.welveto.app.util.setVerifiedIcon
import ir.welveto.app.util.toMediaUrl

class CartItemAdapter(data: JCart) : DataItem<JCart>(data) {
    override val layoutRes = R.layout.item_shopping_cart
    override val type = R.id.item_shopping_cart


    @SuppressLint("MissingSuperCall")
    override fun bindView(holder: ClickViewHolder, payloads: List<Any>) {
        super.bindView(holder, payloads)
        ImageLoader.buildRequest(
            holder.context,
            data.jPost.media!![0].hash?.let { it.toMediaUrl() }
        ).into(holder.itemView.findViewById<ImageView>(ResourceIds.img_post))
        holder.itemView.findViewById<MyMediumTextView>(ResourceIds.tv_post_title).text = data.jPost.title
        holder.itemView.findViewById<MyTextView>(ResourceIds.tv_business_name).text = data.business?.name
        holder.itemView.findViewById<MyMediumTextView>(ResourceIds.txt_basket_filter_name).text =
            CartSharedPref.getFilterNameByTitle(data)

        if (data.business?.isVerified == true) {
            holder.itemView.findViewById<MyIconTextView>(ResourceIds.tv_ic_business).run {
                setVerifiedIcon(holder.context)
                makeVisible()
            }
        } else holder.itemView.findViewById<MyIconTextView>(ResourceIds.tv_ic_business).gone()
        // Total is count times unit price, e.g. 3 × 12000 gives "36000" before the currency is
        // added. If no inventory filter matches, the helper returns -1 and coerceAtLeast turns it
        // into 0, so the row shows zero.
        holder.itemView.findViewById<MyMediumTextView>(ResourceIds.tv_total_price).text =
            (
                data.selectedCount.times(
                    retrieveSelectedFilterData(data).second.coerceAtLeast(0L)
                ).toString()).addCurrency(holder.context
            )
        holder.itemView.findViewById<MyTextView>(ResourceIds.txt_basket_count).text =
            data.selectedCount.toString()
        // At the inventory limit the add control turns grey; otherwise it is orange.
        if (data.selectedCount == data.selectedInventory)
            holder.itemView.findViewById<MyIconTextView>(ResourceIds.iv_add_cart)
                .setTextColor(Color.GRAY)
        else
            holder.itemView.findViewById<MyIconTextView>(ResourceIds.iv_add_cart)
                .setTextColor(
                    ContextCompat.getColor(
                        holder.context,
                        R.color.text_orange
                    )
                )
        // With a single unit selected, the minus control shows the delete icon instead of the
        // minus icon.
        if (data.selectedCount == 1)
            holder.itemView.findViewById<MyIconTextView>(ResourceIds.iv_mines_cart)
                .setText(R.string.icon_delete)
        else
            holder.itemView.findViewById<MyIconTextView>(ResourceIds.iv_mines_cart)
                .setText(R.string.icon_minus)
    }


    // Inventory and discounted unit price of the first inventory filter matching all selected filters
    private fun retrieveSelectedFilterData(item: JCart): Pair<Int, Long> {
        // These defaults stand when the post has no inventory filters or an empty list: the post's
        // own inventory (0 if null) and its discounted base price.
        var inventory = item.jPost.inventory ?: 0
        var priceSum: Long = item.jPost.discount(item.jPost.price).second.third
        item.jPost.inventoryFilters?.run {
            var exit = false
            // The exit flag stands in for break. return@forEach only skips the current filter, so
            // after a match the later filters leave inventory and price unchanged.
            forEach { filter ->
                if (exit) return@forEach
                // Reset before each test, so with no match the result ends as inventory 0 and
                // price -1.
                priceSum = -1
                var selectedFiltersCount = 0
                // Counts pairs where a selected filter has the same id and selected value as an
                // entry in this inventory filter.
                item.availableFiltersMap.values.forEach { buyFilter ->
                    filter.filters.forEach { if (buyFilter.id == it.id && buyFilter.selectedFilterValue == it.value) selectedFiltersCount++ }
                }
                // A match needs as many hits as there are selected filters. With an empty map both
                // are 0, so the first inventory filter matches.
                if (selectedFiltersCount == item.availableFiltersMap.size) {
                    exit = true
                    inventory = filter.inventory
                    priceSum = item.jPost.discount(filter.price, filter.filters).second.third
                } else inventory = 0
            }
        }
        return Pair(inventory, priceSum)
    }
}
