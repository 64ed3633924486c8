/*
 * Immutable promotion option record: numeric id plus icon, price, name and description strings.
 */
package ir.welveto.app.models

data class JPromotionType(val id: Int, val icon: String, val price: String, val name: String, val description: String)
