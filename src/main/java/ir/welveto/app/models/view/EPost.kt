/*
 * Holds an optional post id, item position and post type, each defaulting to null.
 */
package ir.welveto.app.models.view

data class EPost(var postId: String? = null,
                 var itemPosition: Int? = null,
                 var postType: Int? = null)
