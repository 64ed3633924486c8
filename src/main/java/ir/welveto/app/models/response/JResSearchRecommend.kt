/*
 * Holds a list of trends, and Gson maps the JSON key "trends" onto it.
 */
package ir.welveto.app.models.response

import com.google.gson.annotations.SerializedName

import ir.welveto.app.models.JTrend

data class JResSearchRecommend(
    @SerializedName("trends")
    val trends: List<JTrend>,
)
