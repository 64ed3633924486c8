/*
 * Carries post fields where only pi is required; every other field is nullable and defaults to
 * null, and the companion names status codes 0, 1 and 2.
 */
package ir.welveto.app.models.view

import ir.welveto.app.models.JInventoryFilter
import ir.welveto.app.models.body.BFilter
import ir.welveto.app.models.body.BOff

/**
 * The first eight properties are var and the last four val, so only the first eight can be
 * reassigned after construction.
 */
data class EditPost(var pi: String,
                    var st: Int? = null,
                    var tl: String? = null,
                    var tx: String? = null,
                    var si: String? = null,
                    var lt: Double? = null,
                    var ln: Double? = null,
                    var price: String? = null,
                    val filters: List<BFilter>? = null,
                    val inventory: Int? = null,
                    val inventoryFilters: List<JInventoryFilter>? = null,
                    val off: List<BOff>? = null) {

    companion object {
        const val POST_STATUS_DISABLED = 0
        const val POST_STATUS_ENABLED = 1
        const val POST_STATUS_DELETED = 2
    }
}
