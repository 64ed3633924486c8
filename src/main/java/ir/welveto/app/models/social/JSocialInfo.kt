/*
 * Wraps the JSocialUser that a JSocialConnection carries as its info.
 */
package ir.welveto.app.models.social

data class JSocialInfo(
        val user: JSocialUser) {
}
