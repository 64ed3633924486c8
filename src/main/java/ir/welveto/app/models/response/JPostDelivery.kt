/*
 * Nests three Gson data classes: a wrapper holding one PostDeliver, which holds a postChain and a
 * list of Options records.
 */
package ir.welveto.app.models.response

import com.google.gson.annotations.SerializedName

data class JPostDelivery(
    val postDelivery: PostDeliver
) {
    data class PostDeliver(
        @SerializedName("_id")
        val id: String,
        val postChain: String,
        val options: List<Options>
    ) {
        data class Options(
            @SerializedName("_id")
            val id: String,
            val weight: Int,
            val businessRegion: Int,
            val type: Int,
            val fixedPrice: Int,
            val packable: Boolean
        )
    }
}
