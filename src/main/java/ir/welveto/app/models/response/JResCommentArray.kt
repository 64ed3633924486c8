/*
 * Holds an optional JComment list with an optional Int count; both default to null.
 */
package ir.welveto.app.models.response

import ir.welveto.app.models.JComment

data class JResCommentArray(
    var data: ArrayList<JComment>? = null,
    var count: Int? = null
)
