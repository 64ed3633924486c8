/*
 * Wraps a mutable, nullable list of search suggestions, which is null until a value is assigned.
 */
package ir.welveto.app.models.response

import ir.welveto.app.models.JSearchSuggest

data class JResSearchKeyword(
    var data: ArrayList<JSearchSuggest>? = null,
)
