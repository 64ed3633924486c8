/*
 * Wraps one optional media item, which is null when none is given.
 */
package ir.welveto.app.models.response

import ir.welveto.app.models.JMedia

data class JResMedia(
    var media: JMedia? = null
)
