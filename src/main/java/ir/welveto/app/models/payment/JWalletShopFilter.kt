/*
 * Holds a shop filter's name and id, which Gson reads from _id.
 */
package ir.welveto.app.models.payment

import com.google.gson.annotations.SerializedName

data class JWalletShopFilter(
    @SerializedName("_id")
    val id: String,
    val name: String,
)
