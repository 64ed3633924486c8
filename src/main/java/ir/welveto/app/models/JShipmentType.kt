/*
 * Holds one shipment option and its list of named, numbered time choices.
 */
package ir.welveto.app.models

class JShipmentType(
    val name: String,
    val value: Int,
    val placeholder: String,
    val times: List<ShipmentTypeTimes>,
    val description: String
) {
    class ShipmentTypeTimes(val name: String, val value: Int)
}
