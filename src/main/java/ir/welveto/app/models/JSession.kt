/*
 * Holds a session parsed from JSON, with "_id" mapped to id; theme is mutable, while the nested
 * settings carry their own theme.
 */
package ir.welveto.app.models

import com.google.gson.annotations.SerializedName

data class JSession(
        @SerializedName("_id") val id: String,
        var theme: Int,
        val settings: JSettings,
        val token: String,
        val user: JUser? = null,
        val business: JBusiness? = null
) {
    data class JSettings(
            val theme: Int
    )
}
