/*
 * Update info where isForce maps from JSON "is_force" and the Kotlin defaults are false or an
 * empty string.
 */
package ir.welveto.app.models

import com.google.gson.annotations.SerializedName

data class JUpdate(
    @SerializedName("is_force")
    var isForce: Boolean? = false,
    var link: String? = "",
    var changelog: String? = "",
    var description: String? = "",
    var title: String? = ""
)
