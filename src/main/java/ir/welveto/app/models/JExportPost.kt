/*
 * Pairs a post with an optional service and filter list.
 */
package ir.welveto.app.models

data class JExportPost (
    var post: JPost,
    var service: JService? = null,
    var filters: ArrayList<JFilter>? = null
)
