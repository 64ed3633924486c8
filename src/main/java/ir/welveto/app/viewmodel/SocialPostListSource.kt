/*
 * Declares how callers ask for one page of posts from a social connection, without depending on a
 * concrete view model.
 */
package ir.welveto.app.viewmodel

interface SocialPostListSource {
    /**
     * postId and cursor default to null, so a caller may pass only the connection id.
     */
    fun retrieveSocialPostList(
        socialConnectionId: String,
        postId: String? = null,
        cursor: String? = null
    )
}
