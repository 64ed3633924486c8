/*
 * Wraps one JPost as a recycler card: createView installs LineMovementMethod on the post
 * description, and bindView fills a PostView holder, handing it one callback per user gesture.
 * Each callback calls one of this item's own PostActions methods, and those forward unchanged to
 * the feedAction host. The item itself only picks the arguments. The expanded constructor flag
 * decides whether long text starts collapsed.
 */
package ir.welveto.app.app.feed.post

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.components.widgets.MyLightTextView
import ir.welveto.app.app.components.widgets.MyMaterialButton
import ir.welveto.app.app.components.widgets.picker.PickerDialog
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.feed.PostActions
import ir.welveto.app.app.feed.home.PostView
import ir.welveto.app.app.createpost.SinglePostFragment
import ir.welveto.app.helpers.LineMovementMethod
import ir.welveto.app.helpers.recycler.CardDataItem
import ir.welveto.app.models.JBusiness
import ir.welveto.app.models.JPost
import ir.welveto.app.models.JSort

/**
 * post is the same object handed to the base class, and the bind callbacks change its flags in
 * place; myFragment is used only to refresh a row when it is a SinglePostFragment.
 */
class PostItem(
    private var myFragment: BaseFragment,
    private var post: JPost,
    private val feedAction: PostActions,
    private var expanded: Boolean
) : CardDataItem<JPost>(post), PostActions {
    private val itemId = R.id.item_single_post
    private val layoutId = R.layout.item_list_home_post

    init {
        // Item identifier derived from the post id
        identifier = post.id.hashCode().toLong()
    }

    override fun createView(ctx: Context, parent: ViewGroup?): View {
        // The movement method is set once per created view, not on every bind.
        val view = super.createView(ctx, parent)

        val postViewDescription = view.findViewById<MyLightTextView>(ResourceIds.tv_post_description)
        postViewDescription.movementMethod = LineMovementMethod()

        return view
    }

    override val layoutRes = layoutId

    @SuppressLint("MissingSuperCall")
    override fun bindView(holder: PostView, payloads: List<Any>) {
        super.bindView(holder, payloads)

        post ?: return

        // The purchase button is wired here, outside holder.bind, and goes straight to addToCart
        // for this item's post.
        val btnsAction = holder.rootView.findViewById<View>(ResourceIds.btn_purchase) as MyMaterialButton
        btnsAction.setOnClickListener {
            addToCart(post)
        }

        // The adapter position passed here is read at bind time, while the menu callback below
        // reads it again when tapped.
        holder.bind(
            post,
            false,
            true,
            true,
            isOwnBusiness(post.business?.id ?: ""),
            holder.adapterPosition,
            {
                // Type 1 posts open their business page instead of the post and need a non-null
                // business id. Other posts open by post id with no business id.
                if (post.type == 1) {
                    openBusiness(post.business?.id!!)
                } else {
                    openPost(post.id!!, null)
                }
            },
            {
                sharePost(post.business?.name, post.shareLink)
            },
            {
                // Both toggles send the inverse of the current model flag, for example isBooked
                // true sends updateBookmark(false, id).
                updateBookmark(!post.isBooked, post.id!!)
            },
            {
                // Like requests use type 0 and pass the holder's callback argument through as the
                // double-tap flag.
                likePost(!post.isLiked, 0, post.id!!, it)
            },
            {
                callBusiness(post.business?.id ?: "", post.id!!)
            },
            {
                messageBusiness(post.business?.id ?: "", post)
            },
            { i, b ->
                post.isShowMoreExpanded = b

                (myFragment as? SinglePostFragment)?.notifyItemChanged(i)
            },
            {
                addComment(post, it)
            },
            {
                // Opens the menu as non-editable, using the position at tap time, so a row that
                // has moved since binding still reports its current index.
                showPostMenu(post, holder.adapterPosition, false, post.business)
            },
            {
                // Stores the slider page on the post model, so the value stays with the data
                // rather than with a reused holder.
                post.mediaSliderIndex = it
            },
            onHashtagClick = { tag, view->
                showTagSearch(tag, view)
            },
            onSliderClick = {
                openMedia(true, post)
            },
            collapseLongText = !expanded
        )

        // Runs after bind so it acts on views that bind has just filled.
        holder.hideLikeCountIfDisabled()
    }

    fun getFragment() = myFragment

    fun getPost() = post

    override val type: Int get() = itemId

    /**
     * Every PostActions override from here down forwards its arguments unchanged to feedAction and
     * returns its result.
     */
    override fun showPostMenu(post: JPost?, position: Int, isEditable: Boolean, business: JBusiness?) {
        feedAction.showPostMenu(post, position, isEditable, business)
    }

    override fun getBusinessIds(): ArrayList<String?>? {
        return feedAction.getBusinessIds()
    }

    override fun likePost(isLike: Boolean, type: Int, itemId: String, isDoubleTap: Boolean): Boolean {
        return feedAction.likePost(isLike, type, itemId, isDoubleTap)
    }

    override fun openBusiness(businessId: String) {
        feedAction.openBusiness(businessId)
    }

    override fun openPost(postId: String, businessId: String?) {
        feedAction.openPost(postId, businessId)
    }

    override fun sharePost(title: String?, link: String?) {
        feedAction.sharePost(title, link)
    }

    override fun updateBookmark(isBookmarked: Boolean, itemId: String) {
        feedAction.updateBookmark(isBookmarked, itemId)
    }

    override fun addComment(post: JPost, showEditText: Boolean) {
        feedAction.addComment(post, showEditText)
    }

    override fun callBusiness(businessId: String, postId: String) {
        feedAction.callBusiness(businessId, postId)
    }

    override fun showSortDialog(
        title: String,
        sortOptions: List<JSort.SortOption>,
        listener: PickerDialog.OnPickerItemSelectListener
    ) {
        feedAction.showSortDialog(title, sortOptions, listener)
    }

    override fun isOwnBusiness(businessId: String): Boolean {
        return feedAction.isOwnBusiness(businessId)
    }

    override fun openMedia(openGallery: Boolean, post: JPost) {
        feedAction.openMedia(openGallery, post)
    }

    override fun addToCart(post: JPost) {
        feedAction.addToCart(post)
    }

    override fun messageBusiness(businessId: String, post: JPost) {
        feedAction.messageBusiness(businessId, post)
    }

    override fun openUrl(url: String, feedCallFrom: Int, feedItemId: String?) {
        feedAction.openUrl(url, feedCallFrom, feedItemId)
    }

    override fun showTagSearch(tag: String, view: View) {
        feedAction.showTagSearch(tag, view)
    }
}
