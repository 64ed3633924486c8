/*
 * Pairs two integer counts, news and seen, and neither one has a default value.
 */
package ir.welveto.app.models.response

data class JResSeen(
    val news: Int,
    val seen: Int,
)
