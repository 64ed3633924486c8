/*
 * Saves the cart list as Gson JSON under one key of the given key-value storage, and parses it
 * back with a TypeToken so the elements come out as CartItem.
 */
package ir.welveto.app.models.local.cart

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import ir.welveto.app.app.cart.CartItem
import ir.welveto.app.models.local.TRKeyValueStorage

class CartStorageImpl(private val keyValueStorage: TRKeyValueStorage) : CartStorage {

    companion object {
        private var CART_LIST:String = "CART_LIST"
    }

    override var cartList: MutableList<CartItem>?
        get() {
            val listType =
                object : TypeToken<List<CartItem>>() {}.type
            // When nothing is stored, Gson yields null and an empty list is returned instead.
            return (GsonBuilder().create().fromJson<MutableList<CartItem>>(
                keyValueStorage.getString(CART_LIST),
                listType
                    ))?: arrayListOf()
        }
        set(value) {
            // Setting null stores the JSON text null, which later reads back as an empty list.
            keyValueStorage.putString(
                CART_LIST, GsonBuilder().create().toJson(value))
        }

}
