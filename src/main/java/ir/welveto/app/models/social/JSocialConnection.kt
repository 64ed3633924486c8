/*
 * Describes one social connection: media code and name, user info and auto-import flag.
 */
package ir.welveto.app.models.social

data class JSocialConnection(
        val socialConnect: String,
        val socialMedia: Int,
        val autoImport: Boolean,
        val info: JSocialInfo,
        val socialMediaName: String
) {
}
