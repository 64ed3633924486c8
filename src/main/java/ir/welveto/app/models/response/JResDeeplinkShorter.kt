/*
 * Carries one required redirect string that must be present when the object is built.
 */
package ir.welveto.app.models.response

data class JResDeeplinkShorter(
    val redirect: String,
)
