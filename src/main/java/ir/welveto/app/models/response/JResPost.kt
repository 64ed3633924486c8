/*
 * Wraps a single post in a mutable property for a post response.
 */
package ir.welveto.app.models.response

import ir.welveto.app.models.JPost

data class JResPost(
    var post: JPost
)
