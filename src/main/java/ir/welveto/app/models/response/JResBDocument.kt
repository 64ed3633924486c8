/*
 * Pairs a list of JBDocumentType entries with a list of JBDocument entries, both required and
 * non-null.
 */
package ir.welveto.app.models.response

import ir.welveto.app.models.JBDocument
import ir.welveto.app.models.JBDocumentType

data class JResBDocument(
    val documentTypes: List<JBDocumentType>,
    val documents: List<JBDocument>
)
