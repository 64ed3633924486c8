/*
 * Pairs a non-null post id with its selected state.
 */
package ir.welveto.app.models.view

data class EToggle(var postId: String,
                   var isSelected: Boolean)
