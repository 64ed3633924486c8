/*
 * Post fields; tx, si, lt and ln must be given, tp defaults to 1, the rest to null.
 */
package ir.welveto.app.models.body

import ir.welveto.app.models.JInventoryFilter

data class BCreatePost(
    var tl: String? = null,
    var tx: String,
    var si:String,
    var lt:Double,
    var ln:Double,
    var tp: Int = 1,
    var price: String? = null,
    val filters: List<BFilter>? = null,
    val inventory: Int? = null,
    val inventoryFilters: List<JInventoryFilter>? = null
)
