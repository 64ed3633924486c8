/*
 * Holds a saved bank card parsed by Gson; the JSON key _id fills id.
 */
package ir.welveto.app.models.payment

import com.google.gson.annotations.SerializedName
import ir.welveto.app.models.JMedia

data class JBankCard(
    @SerializedName("_id")
    val id: String,
    val bankLogo: JMedia? = null,
    val cardNumber: String,
    val createdAt: String,
)
