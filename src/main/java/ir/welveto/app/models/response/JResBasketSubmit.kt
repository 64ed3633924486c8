/*
 * Wraps the submitted basket, whose id is read from the JSON key "_id".
 */
package ir.welveto.app.models.response

import com.google.gson.annotations.SerializedName

data class JResBasketSubmit(
    val basket: JBasket
) {
    data class JBasket(
        @SerializedName("_id")
        var id: String,
    )
}
