/*
 * Holds a social user's profile as parsed by Gson, mapping snake_case JSON keys such as full_name
 * and is_business to camelCase properties.
 */
package ir.welveto.app.models.social

import com.google.gson.annotations.SerializedName

data class JSocialUser(
        val bio: String,
        @SerializedName("full_name")
        val fullName: String,
        val id: String,
        @SerializedName("is_business")
        val isBusiness: Boolean,
        @SerializedName("profile_picture")
        val profilePicture: String,
        val username: String,
        val website: String) {
}
