/*
 * Pairs a JMediaInfo value, held in i, with an image URL string.
 */
package ir.welveto.app.models.social

import ir.welveto.app.models.JMediaInfo

data class JSocialImage(
        val i: JMediaInfo,
        val url: String) {
}
