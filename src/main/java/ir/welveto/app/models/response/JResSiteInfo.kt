/*
 * Pairs a site string and its id, which Gson reads from "_id", with category services that default
 * to an empty list.
 */
package ir.welveto.app.models.response

import com.google.gson.annotations.SerializedName

import ir.welveto.app.models.JService

data class JResSiteInfo(@SerializedName("_id")var id:String,
                   var site:String,
                   var categoryServices:ArrayList<JService> = ArrayList()
) {
}
