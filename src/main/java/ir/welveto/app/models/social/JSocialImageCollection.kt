/*
 * Groups a thumbnail and a standard-size JSocialImage for the same picture.
 */
package ir.welveto.app.models.social

data class JSocialImageCollection(
        val thumbnail: JSocialImage,
        val standard: JSocialImage) {
}
