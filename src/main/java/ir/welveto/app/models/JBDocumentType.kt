/*
 * Plain record pairing a document type id with its icon and name.
 */
package ir.welveto.app.models

data class JBDocumentType(
    val id: String,
    val icon: String,
    val name: String
)
