/*
 * Pairs a text with a position in it, both mutable.
 */
package ir.welveto.app.models

data class StringEllipsizeData (var text:CharSequence, var position:Int)
