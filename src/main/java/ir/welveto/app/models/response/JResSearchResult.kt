/*
 * Holds business detail results, an empty list by default, alongside non-null integer limit and
 * count values.
 */
package ir.welveto.app.models.response

import ir.welveto.app.models.JSearchBusinessDetail

data class JResSearchResult(
    val data: ArrayList<JSearchBusinessDetail> = arrayListOf(),
    val limit: Int,
    val count: Int
)
