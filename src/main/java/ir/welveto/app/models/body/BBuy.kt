/*
 * Nests a purchase: sellers, each naming a business with its list of items.
 */
package ir.welveto.app.models.body

import java.util.ArrayList

data class BBuy(
    var sellers: ArrayList<Seller>
) {
    data class Seller(
        var business: String,
        var items: ArrayList<Item>
    ) {
        /**
         * off and autoOff have no defaults, so callers must pass them, even as null.
         */
        data class Item(
            var post: String,
            var off: String?,
            var autoOff: Boolean?,
            var count: Int,
            var filters: ArrayList<BBuyFilter>
        )
    }
}
