/*
 * Holds an optional url string, which is null when none is given.
 */
package ir.welveto.app.models.response

data class JResIpgActivation(
    var url: String? = null,
)
