/*
 * Holds filter choices as insertion-ordered maps of single values and value lists.
 */
package ir.welveto.app.models.view

import java.util.ArrayList
import java.util.LinkedHashMap

data class ProcessedFilter(
    val items: LinkedHashMap<String, String> = LinkedHashMap(),
    val multiSelectItems: LinkedHashMap<String, ArrayList<String>> = LinkedHashMap(),
)
