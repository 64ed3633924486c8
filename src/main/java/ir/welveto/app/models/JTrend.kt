/*
 * Trend holding only a name, mapped from the JSON field "name".
 */
package ir.welveto.app.models

import com.google.gson.annotations.SerializedName

data class JTrend(
    @SerializedName("name")
    val name: String
)
