/*
 * Pairs an optional list of JReview items with an optional JBusiness; both default to null.
 */
package ir.welveto.app.models.response

import ir.welveto.app.models.JBusiness
import ir.welveto.app.models.JReview

data class JResReviewArray (
        var data: ArrayList<JReview>? = null,
        var business: JBusiness? = null
)
