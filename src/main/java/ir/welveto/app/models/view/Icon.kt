/*
 * Pairs a character string with an integer color.
 */
package ir.welveto.app.models.view

data class Icon(
    var char: String,
    var color: Int
)
