/*
 * Holds the persisted cart list as one nullable read-write property.
 */
package ir.welveto.app.models.local.cart

import ir.welveto.app.app.cart.CartItem

interface CartStorage {
    var cartList: MutableList<CartItem>?
}
