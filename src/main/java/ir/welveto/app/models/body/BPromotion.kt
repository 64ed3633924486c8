/*
 * Gson serializes the promotion type IDs as "ids" and the post ID as "pi".
 */
package ir.welveto.app.models.body

import com.google.gson.annotations.SerializedName

data class BPromotion(
    @SerializedName("ids")
    val primotionTypeList: List<Int>,
    @SerializedName("pi")
    val postId: String
)
