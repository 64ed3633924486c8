/*
 * Describes a business shown on a post: avatar images, name and integer status.
 */
package ir.welveto.app.models.social

data class JSocialBusiness(
        val avatar: JSocialImageCollection,
        val name: String,
        val status: Int) {
}
