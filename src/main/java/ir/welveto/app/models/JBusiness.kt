/*
 * Holds business data filled by Gson. Only id is mapped from a different JSON key, "_id". Every
 * other property uses its own name as the key.
 */
package ir.welveto.app.models

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor. When Gson
 * uses it, missing keys keep their defaults, such as postMediaCount staying at 10.
 */
data class JBusiness(

        @SerializedName("_id")
        var id: String? = null,
        var name: String? = null,
        var region: JRegion? = null,
        val city: JRegion? = null,
        var regionName: String? = null,
        var avatar: JMedia? = null,
        var safePaymentUsed: Boolean = false,
        var rate: Float? = null,
        var rvCount: Int? = null,
        var rvInfo: HashMap<String, Int>? = null,
        var services: ArrayList<JService>? = null,
        var isProv: Boolean? = null,
        var newsD: Int = 0,
        var news: Int = 0,
        var postMediaCount: Int = 10,
        val phoneNumber: String? = null,
        val referCode: String? = null,
        val hasNumber: Boolean? = null,
        var isVerified: Boolean? = null,
        val ipgAvailable:Boolean? = null,
        val address: String? = null
)
