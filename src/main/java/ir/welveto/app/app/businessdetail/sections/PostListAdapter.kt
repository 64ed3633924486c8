/*
 * Shows a business's posts in a RecyclerView using three row kinds: a full post row, a compact
 * tile, or a single empty-state row when the list holds no posts. getItemCount and getItemViewType
 * together make the empty row appear as exactly one item, and useSmallLayout switches every
 * non-empty row between the full and compact layouts. Taps in full rows go through the adapter's
 * own PostActions methods, which forward to feedAction. Compact-row taps and slider page changes
 * go to the fragment instead.
 */
package ir.welveto.app.app.businessdetail.sections

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import io.github.florent37.shapeofview.shapes.RoundRectView
import ir.welveto.app.R
import ir.welveto.app.app.components.EmptyViewHolder
import ir.welveto.app.app.components.widgets.MyLightTextView
import ir.welveto.app.app.components.widgets.MyMaterialButton
import ir.welveto.app.app.components.widgets.picker.PickerDialog
import ir.welveto.app.app.feed.PostActions
import ir.welveto.app.app.business.about.BusinessPostFragment
import ir.welveto.app.app.feed.home.PostView
import ir.welveto.app.helpers.LineMovementMethod
import ir.welveto.app.models.JBusiness
import ir.welveto.app.models.JPost
import ir.welveto.app.models.JSort
import ir.welveto.app.util.dpToPx

/**
 * postList is read by adapter position in both binding and click handlers, so its order must match
 * the positions the RecyclerView was last notified of. useSmallLayout is read on each
 * getItemViewType call, so changing it affects only rows created after the change.
 */
class PostListAdapter(
    private var postList: ArrayList<JPost> = ArrayList(),
    private val fragment: BusinessPostFragment,
    private val feedAction: PostActions,
    var useSmallLayout: Boolean = false
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), PostActions {
    /**
     * Runs once per empty holder, at creation. The gravity change pins the icon and message to the
     * top of the area, centred horizontally.
     */
    private fun setupEmptyView(view: View) {
        // resize empty view
        val param: ViewGroup.LayoutParams =
            view.findViewById<ConstraintLayout>(R.id.cvg_main_empty_view).layoutParams
        val cvg_main = view.findViewById<ConstraintLayout>(R.id.cvg_main_empty_view)
        cvg_main.setPadding(0, dpToPx(50), 0, dpToPx(50))
        // With WRAP_CONTENT the empty view takes its content height plus
        // 50dp above and below, rather than its inflated height.
        param.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // The params object is assigned back so the view requests a new layout with the new
        // height.
        view.findViewById<ConstraintLayout>(R.id.cvg_main_empty_view).layoutParams =
            param
        view.findViewById<LinearLayout>(R.id.cvg_empty_view).gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
    }

    /**
     * The PostView branch builds fresh callbacks on every bind, each capturing the post at this
     * position. The compact and empty branches only fill in data.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        when (viewHolder) {
            is PostView -> {
                val post = postList[position]

                val businessId: String = post.business?.id ?: ""
                // An owned business hides the direct-message button. A post with no business is
                // checked with an empty id.
                var businessFollowed = isOwnBusiness(businessId)

                // A header tap on a post of type 1 opens its business, which requires a non-null
                // business id. Any other type, including null, opens the post. Likes always send
                // type 0. The display-mode toggle uses the position reported back by the holder
                // and notifies with a Unit payload, so only that row rebinds.
                viewHolder.bind(
                    post, isDarkBackgroundVisible = false, showComments = true,
                    collapseLongText = false, hideDirectButton = businessFollowed,
                    mediaIndex = position,
                    onHeaderTap = {
                        if (post.type == null || post.type != 1)
                            openPost(post.id!!, null)
                        else
                            openBusiness(post.business?.id!!)
                    },
                    onShareTap = {
                        sharePost(post.business?.name, post.shareLink)
                    },
                    onBookmarkTap = {
                        updateBookmark(!post.isBooked, post.id!!)
                    },
                    onLikeTap = {
                        likePost(!post.isLiked, 0, post.id!!, it)
                    },
                    onCallTap = {
                        callBusiness(
                            post.business?.id ?: "",
                            post.id!!
                        )
                    },
                    onDirectTap = { messageBusiness(post.business?.id ?: "", post) },
                    onToggleDisplayMode = { adapterPosition, expanded ->
                        postList[adapterPosition].isShowMoreExpanded = expanded
                        notifyItemChanged(adapterPosition, Unit)
                    },
                    onDisplayCommentsTap = {
                        addComment(post, it)
                    },
                    onSliderIndexChanged = { mediaPosition ->
                        post.mediaSliderIndex = mediaPosition
                    },
                    onSliderPageChanged = {
                        fragment.notifyItemSelected(it)
                    },
                    onHashtagClick = { hashTagStr, view ->
                        showTagSearch(hashTagStr, view)
                    },
                    onSliderClick = { openMedia(true, post) },
                    hideMerchant = true
                )
            }
            is SmallPostViewHolder -> {
                // Compact tiles get their tap listener once in onCreateViewHolder, so binding only
                // sets data.
                val post = postList[position]
                viewHolder.bindPost(post)
            }
            is EmptyViewHolder -> {
                viewHolder.bind(R.string.err_no_post, R.string.icon_page_view)
            }
        }

    }

    /**
     * Listeners are attached here, once per holder. They look up the post at tap time so recycled
     * holders act on the row they currently show.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_POST -> {
                val itemView =
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.item_list_home_post,
                        parent,
                        false
                    )
                val viewHolder = PostView(itemView)

                // This is set at creation, so every reused holder keeps this movement method for
                // the description text.
                itemView.findViewById<MyLightTextView>(R.id.tv_post_description).movementMethod = LineMovementMethod()

                viewHolder.hideLikeCountIfDisabled()

                itemView.findViewById<MyMaterialButton>(R.id.btn_purchase).setOnClickListener {
                    // The position is read at tap time rather than captured. It is negative
                    // (NO_POSITION) while the row is being removed, which the guard skips.
                    val pos = viewHolder.adapterPosition
                    if (pos >= 0) {
                        val post = postList[pos]!!
                        addToCart(post)
                    }
                }
                viewHolder
            }
            TYPE_SMALL_LAYOUT -> {
                val itemView =
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.item_list_small_post,
                        parent,
                        false
                    )

                val viewHolder = SmallPostViewHolder(itemView)
                itemView.findViewById<RoundRectView>(R.id.small_post_container_roundView).setOnClickListener {
                    val pos = viewHolder.adapterPosition
                    if (pos >= 0) {
                        val post = postList[pos]
                        // A post without an id opens its detail with an empty string.
                        fragment.openPostDetail(post.id ?: "")
                    }
                }
                viewHolder

            }
            TYPE_EMPTY -> {
                val v: View = LayoutInflater.from(parent.context).inflate(
                    R.layout.include_empty_view,
                    parent,
                    false
                )
                setupEmptyView(v)
                // Returns from the function directly instead of yielding the when value; the
                // result is the same.
                return EmptyViewHolder(v)
            }
            else -> {
                // Only the three constants from getItemViewType are expected here.
                throw IllegalArgumentException("Unknown ViewType:$viewType")
            }
        }
    }


    /**
     * An empty list still reports one item so the empty row can show; for example, 0 posts gives 1
     * item and 5 posts give 5.
     */
    override fun getItemCount(): Int = if (postList.isNotEmpty()) postList.size else 1

    override fun getItemViewType(position: Int): Int {
        return when {
            // The empty check comes first, so useSmallLayout has no effect on an empty list.
            postList.isEmpty() -> TYPE_EMPTY
            useSmallLayout -> TYPE_SMALL_LAYOUT
            else -> TYPE_POST
        }
    }

    /**
     * The row type ids are only compared with each other within this adapter.
     */
    companion object {
        private const val TYPE_POST: Int = 1

        private const val TYPE_SMALL_LAYOUT = 2

        private const val TYPE_EMPTY = 3
    }

    /**
     * The PostActions implementation starts here; each override below passes its arguments
     * unchanged to feedAction.
     */
    override fun showPostMenu(
        post: JPost?,
        position: Int,
        isEditable: Boolean,
        business: JBusiness?
    ) {
        feedAction.showPostMenu(post, position, isEditable, business)
    }

    override fun getBusinessIds(): ArrayList<String?>? {
        return feedAction.getBusinessIds()
    }

    override fun likePost(
        isLike: Boolean,
        type: Int,
        itemId: String,
        isDoubleTap: Boolean
    ): Boolean = feedAction.likePost(isLike,type,itemId,isDoubleTap)

    override fun openBusiness(businessId: String) = feedAction.openBusiness(businessId)

    override fun openPost(postId: String, businessId: String?) = feedAction.openPost(postId, businessId)

    override fun sharePost(businessName: String?, shareUrl: String?) {
        feedAction.sharePost(businessName, shareUrl)
    }

    override fun updateBookmark(isBookmarked: Boolean, itemId: String) = feedAction.updateBookmark(isBookmarked, itemId)

    override fun addComment(post: JPost, showEditText: Boolean) = feedAction.addComment(post, showEditText)

    override fun callBusiness(businessId: String, postId: String) = feedAction.callBusiness(businessId, postId)

    override fun showSortDialog(
        title: String,
        sortOptions: List<JSort.SortOption>,
        listener: PickerDialog.OnPickerItemSelectListener
    ) {
        feedAction.showSortDialog(title, sortOptions, listener)
    }

    override fun isOwnBusiness(businessId: String): Boolean = feedAction.isOwnBusiness(businessId)

    override fun openMedia(openGallery: Boolean, post: JPost) = feedAction.openMedia(openGallery, post)

    override fun addToCart(post: JPost) = feedAction.addToCart(post)

    override fun messageBusiness(businessId: String, post: JPost) = feedAction.messageBusiness(businessId, post)

    override fun openUrl(url: String, feedCallFrom: Int, feedItemId: String?) = feedAction.openUrl(url, feedCallFrom, feedItemId)

    override fun showTagSearch(tag: String, view: View) {
        feedAction.showTagSearch(tag, view)
    }
}
