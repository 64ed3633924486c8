/*
 * Session record whose _id and device_name JSON keys are mapped by Gson onto id and deviceName.
 */
package ir.welveto.app.models

import com.google.gson.annotations.SerializedName
import java.util.Date

data class JActiveSession(@SerializedName("_id")
                          val id:String,
                          val user:String,
                          private val platform:Int,
                          @SerializedName("device_name")
                          val deviceName: String,
                          val os_version:String,
                          val updatedAt:Date) {
    /**
     * The getter never returns the stored value; it maps platform codes 1 to 7 to names, so 2
     * gives "Android" and 9 gives "Unknown".
     */
    var platformName = ""
        get() = when(platform){
            1-> "iOS"
            2-> "Android"
            3-> "Web"
            4-> "Windows"
            5-> "Mac"
            6-> "Linux"
            7-> "MacCatalyst"
            else -> "Unknown"
        }
}
