/*
 * Holds one cart entry: the post, the chosen count (the only mutable field), the inventory limit
 * and the buyer's selected filters keyed by string.
 */
package ir.welveto.app.app.cart

import ir.welveto.app.models.JBusiness
import ir.welveto.app.models.JBuyFilter
import ir.welveto.app.models.JPost

data class JCart(val jPost: JPost,
                 var selectedCount: Int,
                 val selectedInventory: Int,
                 val offId: String?,
                 val business: JBusiness?,
                 val availableFiltersMap: MutableMap<String, JBuyFilter>,
                 val autoOff: Boolean? = null)
