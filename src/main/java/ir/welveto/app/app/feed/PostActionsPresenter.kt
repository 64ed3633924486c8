/*
 * Turns post interactions on a feed screen into fragment navigation, view model requests and
 * analytics events. The fragment supplies navigation through push, the contexts, string lookup,
 * snackbars and the fragment manager for dialogs. The FeedViewModel supplies the auth session, the
 * business repository and the like, bookmark, chat and seen-feed requests. Most actions also
 * record an event tagged with FeedViewModel.getEventOrigin(fragment), and AnalyticsTracker and
 * DeepLinkHandler are fetched from Koin at each call. Dialogs are shown only while a fragment
 * manager exists.
 */
package ir.welveto.app.app.feed

import android.view.View
import ir.welveto.app.R
import ir.welveto.app.app.AnalyticsTracker
import ir.welveto.app.app.EventTracker
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.base.FullScreenPhotoFragment
import ir.welveto.app.app.buy.BuyInfoFragment
import ir.welveto.app.app.businessdetail.BusinessDetailFragment
import ir.welveto.app.app.cart.CartItem
import ir.welveto.app.app.comment.CommentListFragment
import ir.welveto.app.app.components.widgets.picker.PickerDialog
import ir.welveto.app.app.createpost.SinglePostFragment
import ir.welveto.app.app.events.post.MyPostsFragment
import ir.welveto.app.app.events.post.PostSelectionMenuFragment
import ir.welveto.app.app.scenarios.main.DeepLinkHandler
import ir.welveto.app.app.scenarios.main.MainActivity
import ir.welveto.app.models.JBusiness
import ir.welveto.app.models.JPicker
import ir.welveto.app.models.JPost
import ir.welveto.app.models.JSort
import ir.welveto.app.models.local.cart.CartSharedPref
import ir.welveto.app.util.ShareHelper
import ir.welveto.app.util.fillPlaceholders
import ir.welveto.app.util.getDynamicString
import org.koin.core.KoinComponent

class PostActionsPresenter(
    private val fragment: BaseFragment,
    private val viewModel: FeedViewModel
) : KoinComponent, PostActions {

    /**
     * Records the more-button event first, then opens a selection menu with the post id, type,
     * list position, edit flag and the optional business id and name.
     */
    override fun showPostMenu(post: JPost?, position: Int, isEditable: Boolean, business: JBusiness?) {
        if (post == null) return
        EventTracker(fragment.appContext).trackEvent(
            EventTracker.EventType.HOME_POST_MORE_BUTTON,
            mapOf(fragment.appContext!!.getString(R.string.key_event_origin_name) to FeedViewModel.getEventOrigin(fragment))
        )
        // post.id and post.type must be non-null. If fragmentManager is null the menu is skipped, but the
        // event above was already tracked.
        PostSelectionMenuFragment.newInstance(post.id!!, post.type!!, position, isEditable, business?.id, business?.name).show((fragment.fragmentManager ?: return).beginTransaction(), "")
    }

    /**
     * Returns null when there is no current user or the user's businesses are null; otherwise one
     * entry per business in the same order, keeping null for a business without an id, so two
     * businesses where the second lacks an id give [firstId, null].
     */
    override fun getBusinessIds(): ArrayList<String?>? {
        var ids: ArrayList<String?>? = null
        viewModel.authSession.currentUser?.businesses?.let {
            ids = arrayListOf<String?>().also { list ->
                list.addAll(it.map { b -> b?.id }.toList())
            }
        }
        return ids
    }

    /**
     * Tracks the like event, double tap or icon as isDoubleTap selects, before the request, so it
     * is recorded whatever requestLike returns.
     */
    override fun likePost(isLike: Boolean, type: Int, itemId: String, isDoubleTap: Boolean): Boolean {
        EventTracker(fragment.appContext).trackEvent(
            if (isDoubleTap) EventTracker.EventType.HOME_LIKE_BY_DOUBLE_CLICK else EventTracker.EventType.HOME_LIKE_BY_ICON,
            mapOf(fragment.getString(R.string.key_event_origin_name) to FeedViewModel.getEventOrigin(fragment))
        )
        return viewModel.requestLike(isLike, type, itemId)
    }


    /**
     * Pushes the business detail screen first and then records the navigation event with the
     * fragment's origin.
     */
    override fun openBusiness(businessId: String) {
        fragment.push(
            BusinessDetailFragment.newInstance(
                businessId
            ), false
        )
        EventTracker(fragment.appContext).trackEvent(
            EventTracker.EventType.BUSINESS_NAVIGATE,
            mapOf(fragment.getString(R.string.key_event_origin_name) to FeedViewModel.getEventOrigin(fragment))
        )
    }

    override fun openPost(postId: String, businessId: String?) {
        // A null businessId is passed on as an empty string.
        fragment.push(SinglePostFragment.newInstance(postId, businessId = businessId?:""))
    }


    override fun sharePost(name: String?, link: String?) {
        // context must be non-null here; the text comes from buildShareMessage.
        ShareHelper.shareText(fragment.context!!, buildShareMessage(name, link))
    }

    private fun buildShareMessage(name: String?, link: String?): String {
        // The template is looked up through appContext, which may be null, so postShareMsg is
        // nullable when fillPlaceholders receives it.
        val postShareMsg = fragment.appContext?.getDynamicString(R.string.tmpl_post_share)
        return postShareMsg.fillPlaceholders(name, link)
    }
    override fun updateBookmark(isBookmarked: Boolean, itemId: String) {
        // Only forwards to the view model; no analytics event is recorded for bookmarks.
        viewModel.requestBookmark(isBookmarked,itemId)
    }


    override fun addComment(post: JPost, showEditText: Boolean) {
        EventTracker(fragment.appContext).trackEvent(
            EventTracker.EventType.HOME_POST_ADD_COMMENT,
            mapOf(fragment.getString(R.string.key_event_origin_name) to FeedViewModel.getEventOrigin(fragment))
        )
        fragment.push(CommentListFragment.newInstance(post, showEditText), false)
    }


    override fun callBusiness(businessId: String, postId: String) {
        // Dialing goes through the business repository with the post id, and the direct-call event
        // is tracked after it.
        viewModel.businessRepository.dialBusiness(businessId, postId)
        getKoin().get<AnalyticsTracker>()
            .trackHomeDirectCall(FeedViewModel.getEventOrigin(fragment))
    }

    override fun showSortDialog(
        title: String, sortOptions: List<JSort.SortOption>, listener: PickerDialog.OnPickerItemSelectListener
    ) {

        // Each sort option becomes a picker entry made of its value as text and its name, in the
        // given order.
        val pickerMenus = ArrayList<JPicker>().apply {
            addAll(sortOptions.map { JPicker("${it.value}", it.name) })
        }

        // No dialog is shown when fragmentManager is null.
        fragment.fragmentManager?.let {
            PickerDialog.newInstance(title, pickerMenus).apply {
                // The caller's listener receives the selection from the dialog.
                this.listener = listener
            }.show(it.beginTransaction(), "")
        }
    }

    override fun isOwnBusiness(businessId: String): Boolean {
        // Answered by the auth session rather than by the list from getBusinessIds.
        return viewModel.authSession.hasBusiness(businessId)
    }

    override fun openMedia(openGallery: Boolean, post: JPost) {
        if (openGallery) {
            // Copies the post's processed media into a new list and opens the full-screen viewer
            // at the post's current slider index.
            val items = ArrayList(post.processedMedia)
            fragment.push(
                FullScreenPhotoFragment.newInstance(
                    items,
                    post.mediaSliderIndex
                ), false
            )
        } else {
            // Without the gallery flag the tap opens the single post screen instead, so post.id
            // must be non-null.
            openPost(post.id!!, post.business?.id)
        }
    }

    override fun addToCart(post: JPost) {
        val inventoryFilters = post.inventoryFilters
        // Posts with inventory filters or no stock go to the buy info screen; with no filters,
        // inventory must be non-null because it is dereferenced here. Example: no filters and
        // inventory 3 goes straight to the cart, while inventory 0 opens the buy info screen.
        if (!inventoryFilters.isNullOrEmpty() || post.inventory!! <= 0) {
            fragment.push(BuyInfoFragment.newInstance(post))
        } else {
            // Adds quantity 1 with the post's inventory and business and an empty map; the last
            // argument is true when the post has an offPrice and null otherwise.
            CartSharedPref.add(
                CartItem(
                    post,
                    1,
                    post.inventory ?: 1,
                    null,
                    post.business,
                    mutableMapOf(),
                    if (post.offPrice != null) true else null
                )
            )
            fragment.showSnackbar(fragment.getLocalizedString(R.string.shopping_cart_msg_success))
        }
    }


    override fun messageBusiness(businessId: String, post: JPost) {
        // The view model finds or creates the chat with the business for this post, and the
        // direct-message event is tracked afterwards.
        viewModel.findOrCreateDialogWithBusiness(businessId, post = post)
        getKoin().get<AnalyticsTracker>()
            .trackHomeDirectMessage(FeedViewModel.getEventOrigin(fragment))
    }

    override fun openUrl(url: String, feedCallFrom: Int, feedItemId: String?) {
        // A local copy so the tagged link can replace the argument.
        var url = url
        // Nothing opens unless the activity is a MainActivity.
        fragment.activity?.let {
            if (it is MainActivity) {
                // Tag the link with the feed section it was opened from
                url = if (feedCallFrom == 7){
                    // feedCallFrom 7 appends feedCallFrom=0 to the link, 3 appends feedCallFrom=1,
                    // and any other value leaves the link unchanged.
                    getKoin().get<DeepLinkHandler>().appendQueryParams(url, hashMapOf(Pair("feedCallFrom","0")))
                } else if (feedCallFrom == 3){
                    getKoin().get<DeepLinkHandler>().appendQueryParams(url, hashMapOf(Pair("feedCallFrom","1")))
                } else url

                getKoin().get<DeepLinkHandler>().openUrl(it, url)
                // The item is marked as viewed only after the link was opened and only when an id was
                // given.
                feedItemId?.let { viewModel.markFeedViewed(it, feedCallFrom) }
            }
        }

        // Sits outside the activity check, so the slider request is tracked for feedCallFrom 1
        // whether or not a link was opened.
        if(feedCallFrom == 1)
            getKoin().get<AnalyticsTracker>().trackHomeSliderRequest()
    }

    override fun showTagSearch(tag: String, view: View) {
        // Opens the posts list filtered by the tag as its hashtag.
        fragment.push(MyPostsFragment.newInstance(hashtag = tag))
    }
}
