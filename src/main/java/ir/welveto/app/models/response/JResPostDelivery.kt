/*
 * Wraps one required integer code, so it has no no-argument constructor.
 */
package ir.welveto.app.models.response

data class JResPostDelivery(
        var code: Int
)
