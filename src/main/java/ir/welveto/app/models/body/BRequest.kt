/*
 * Groups si, dc, two Doubles lt and ln, and a nullable BFilter list.
 */
package ir.welveto.app.models.body

data class BRequest(
    val si: String,
    val dc: String,
    val lt: Double,
    val ln: Double,
    val filters: List<BFilter>?
)
