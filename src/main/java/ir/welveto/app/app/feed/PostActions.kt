/*
 * Declares the actions a feed post can trigger: opening posts, media, businesses, tags and links,
 * liking, bookmarking, commenting, adding to the cart, sharing and contacting a business.
 * PostActionsPresenter implements them on top of a fragment and a FeedViewModel.
 */
package ir.welveto.app.app.feed

import android.view.View
import ir.welveto.app.app.components.widgets.picker.PickerDialog
import ir.welveto.app.models.JBusiness
import ir.welveto.app.models.JPost
import ir.welveto.app.models.JSort

interface PostActions {
    fun openPost(postId: String, businessId: String?)

    fun openMedia(openGallery: Boolean, post: JPost)
    /**
     * In PostActionsPresenter the returned flag is whatever FeedViewModel.requestLike returns for
     * the same arguments.
     */
    fun likePost(isLike: Boolean, type: Int, itemId: String, isDoubleTap: Boolean): Boolean
    fun messageBusiness(businessId: String, post: JPost)

    fun showSortDialog(title: String, sortOptions: List<JSort.SortOption>, listener: PickerDialog.OnPickerItemSelectListener)
    fun openBusiness(businessId: String)
    fun isOwnBusiness(businessId: String): Boolean
    fun callBusiness(businessId: String, postId: String)
    fun getBusinessIds(): ArrayList<String?>?
    fun showTagSearch(tag: String, view: View)

    /**
     * post defaults to null, and the presenter then shows nothing; business may stay null.
     */
    fun showPostMenu(post: JPost? = null, position: Int, isEditable: Boolean, business: JBusiness? = null)
    fun updateBookmark(isBookmarked: Boolean, itemId: String)
    fun addComment(post: JPost, showEditText: Boolean)
    fun addToCart(post: JPost)
    fun sharePost(title: String?, url: String?)
    fun openUrl(url: String, feedCallFrom: Int, feedItemId: String?)
}
