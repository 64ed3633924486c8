/*
 * Pairs an optional JBusinessDetail with a JReview list that defaults to empty rather than null.
 */
package ir.welveto.app.models.response

import ir.welveto.app.models.JBusinessDetail
import ir.welveto.app.models.JReview

data class JResBusinessDetail(
    var business: JBusinessDetail? = null,
    val reviews: ArrayList<JReview> = ArrayList()
)
