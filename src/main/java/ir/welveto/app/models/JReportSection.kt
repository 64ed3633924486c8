/*
 * Holds a report section whose JSON "_id" fills id, with optional parent and name and a list of
 * child items, which defaults to empty.
 */
package ir.welveto.app.models

import com.google.gson.annotations.SerializedName
import kotlin.collections.emptyList

data class JReportSection(
        @SerializedName("_id") val id:String,
        var parent:String? = null,
        var name:String? = null,
        var items:List<Items> = emptyList())
{
    /**
     * Each item carries hasChild, which marks whether it has children of its own.
     */
    data class Items(@SerializedName("_id") val id:String,
                     var hasChild:Boolean,
                     var name:String)
}
