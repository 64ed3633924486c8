/*
 * Feeds a RecyclerView of posts for a MyPostsFragment, showing either full post cards or compact
 * small cards depending on expandable, plus a single empty-state row when the list is empty.
 * getItemViewType picks the layout, and onCreateViewHolder inflates it and wires listeners that
 * look up the item by the holder's position at click time. onBindViewHolder connects each full
 * card's taps to the PostActions methods. The adapter implements those methods by forwarding them
 * to feedAction. The items list is owned by the caller, who must notify the adapter after changing
 * it.
 */
package ir.welveto.app.app.events.post

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import io.github.florent37.shapeofview.shapes.RoundRectView
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.components.EmptyViewHolder
import ir.welveto.app.app.components.ManagedGroup
import ir.welveto.app.app.components.widgets.MyIconTextView
import ir.welveto.app.app.components.widgets.MyLightTextView
import ir.welveto.app.app.components.widgets.MyMaterialButton
import ir.welveto.app.app.components.widgets.picker.PickerDialog
import ir.welveto.app.app.businessdetail.sections.SmallPostViewHolder
import ir.welveto.app.app.feed.PostActions
import ir.welveto.app.app.feed.home.PostView
import ir.welveto.app.app.feed.base.PostDetailHolder
import ir.welveto.app.helpers.LineMovementMethod
import ir.welveto.app.models.JBusiness
import ir.welveto.app.models.JPost
import ir.welveto.app.models.JSort
import ir.welveto.app.util.makeVisible
import org.koin.core.KoinComponent

/**
 * isOwnPosts switches the card origin, the empty-state text and action, and the label on small
 * cards. showLoadingItem only matters while items is empty, where it produces the single
 * empty-state row.
 */
class FeedAdapter(private val fragment: MyPostsFragment,
                  private val feedAction: PostActions,
                  val items: ArrayList<JPost> = ArrayList(),
                  var expandable: Boolean,
                  private val isOwnPosts: Boolean = false,
                  var showLoadingItem: Boolean = false)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>(), PostActions, KoinComponent {


    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {

        if (viewHolder is PostView) {

            val post = items[position]


            // Whether the post's business is the user's own is passed in bind's follow slot; a
            // post without a business is checked with an empty id.
            val isFollowed = isOwnBusiness(post.business?.id
                    ?: "")

            // The callbacks capture post and position from this bind call, so they act on this
            // item until the holder is rebound. The header opens the business for posts of type 1
            // and the post itself otherwise. A display-mode toggle saves the expanded state on the
            // item and rebinds that row with a Unit payload. The slider index is stored on the
            // post so a rebound card can restore it.
            viewHolder.bind(post, false, true,
                    false,
                    isFollowed,
                    position, onHeaderTap = {
                if (post.type == 1) openBusiness(post.business?.id!!)
                else openPost(post.id!!, null)
            }, onShareTap = { sharePost(post.business?.name, post.shareLink) }, onBookmarkTap = {
                updateBookmark(!post.isBooked, post.id!!)
            }, onLikeTap = { isSend ->
                likePost(!post.isLiked, 0, post.id!!, isSend)
            }, onCallTap = { callBusiness(post.business?.id ?: "", post.id!!) },
                    onDirectTap = { messageBusiness(post.business?.id ?: "", post) },
                    onToggleDisplayMode = { pos: Int, isExpanded: Boolean ->
                        items[pos].isShowMoreExpanded = isExpanded
                        notifyItemChanged(pos, Unit)
                    }, onDisplayCommentsTap = { isPlainText ->
                addComment(post, isPlainText)
            }, onArrowTap = { isOwn ->
                if (isOwn) {
                    // Own posts open the menu as editable and without a business; other posts pass
                    // their business and are not editable.
                    showPostMenu(post, position, true)
                } else showPostMenu(post, position, false, post.business)
            }, onSliderPageChanged = { index ->
                post.mediaSliderIndex = index
            }, onAnalyticTap = { fragment.openPostAnalytics(it) }, onUpgradeTap = {
                fragment.openUpgradePost(it)
            }, onSellerSettingTap = {
                fragment.push(PostSellerSettingFragment.newInstance(it))
            }, onHashtagClick = { tag, view ->
                showTagSearch(tag, view)
            }, onSliderClick = {
                openMedia(true, post)
            })


        } else if (viewHolder is SmallPostViewHolder) {
            // Small cards receive only the post; their taps come from the listener set in
            // onCreateViewHolder.
            val post = items[position]
            viewHolder.bindPost(post)
        } else if (viewHolder is EmptyViewHolder) {

            // Own posts show the view model's status message and action when present, otherwise
            // the defaults, and the action opens the editor with no post. Other lists show a plain
            // no-item message with no action.
            if (isOwnPosts) {
                viewHolder.bind(
                        fragment.viewModel.status?.emptyViewMessage
                                ?: R.string.my_posts_err_no_item, R.string.icon_page_view,
                        fragment.viewModel.status?.emptyViewAction
                                ?: R.string.my_posts_act_no_item, onAction = {
                    fragment.openPostEditor(null)
                })
            } else viewHolder.bind(R.string.err_no_item, R.string.icon_smiley_sad)

        }


    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        when (viewType) {

            // return normal post type
            1 -> {
                // Listeners set here are attached once per holder, not once per bind, so they must
                // find their item by position at click time.
                val v = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_list_home_post, parent, false)


                val postType = if (isOwnPosts) PostDetailHolder.Origin.MY_POSTS
                else PostDetailHolder.Origin.OTHER_PAGES
                val postView = PostView(v,postType)

                // movement method for the post description
                v.findViewById<MyLightTextView>(ResourceIds.tv_post_description)
                        .setMovementMethod(LineMovementMethod())

                // set icon
                v.findViewById<MyIconTextView>(ResourceIds.arrow_icon)
                        .setText(fragment.getLocalizedString(R.string.icon_more))

                // set visible
                v.findViewById<RoundRectView>(ResourceIds.status_container).makeVisible()

                v.findViewById<MyMaterialButton>(ResourceIds.btn_purchase).setOnClickListener {
                    // adapterPosition is -1 when the holder is not bound to a position, for
                    // example during a removal, hence the check before indexing items.
                    val p = postView.adapterPosition
                    if (p >= 0) {
                        val post = items[p]
                        addToCart(post)
                    }
                }

                postView.hideLikeCountIfDisabled()

                return postView
            }

            // return small view type
            2 -> {

                val v = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_list_small_post, parent, false)

                val postView = SmallPostViewHolder(v)

                // scroll to the clicked post
                v.findViewById<RoundRectView>(ResourceIds.small_post_container_roundView).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        val p = postView.adapterPosition
                        fragment.scrollToPosition(p)
                    }
                })

                // add label view if it's own posts
                if (isOwnPosts)
                    // Registers the label container with the managed group at index 0; this
                    // happens only for own posts.
                    v.findViewById<ManagedGroup>(ResourceIds.social_post_view_group)
                            .addManagedView(v.findViewById<RoundRectView>(ResourceIds.small_post_label_view_container), 0)

                return postView
            }

            // return empty view holder
            1001 -> {
                val v = LayoutInflater.from(parent.context)
                        .inflate(R.layout.include_empty_view, parent, false)

                return EmptyViewHolder(v)
            }

            // return small view type
            else -> {

                // Unknown view types fall back to a small card with no click or label wiring.
                val v = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_list_small_post, parent, false)

                return SmallPostViewHolder(v)
            }
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)

        if (holder is PostView) {
            // Clears the click listeners so a recycled card does not keep lambdas that refer to
            // its previous post and position until it is rebound.
            holder.rootView.findViewById<LinearLayout>(ResourceIds.collapse_button_view).setOnClickListener(null)

            holder.rootView.findViewById<MyIconTextView>(ResourceIds.like_icon).setOnClickListener(null)

            holder.rootView.findViewById<MyIconTextView>(ResourceIds.bookmark_icon).setOnClickListener(null)

            holder.rootView.findViewById<MyIconTextView>(ResourceIds.share_icon).setOnClickListener(null)

            holder.rootView.findViewById<RoundRectView>(ResourceIds.cvg_call).setOnClickListener(null)
            holder.rootView.findViewById<RoundRectView>(ResourceIds.cvg_direct).setOnClickListener(null)
            holder.rootView.findViewById<RelativeLayout>(ResourceIds.comment_container).setOnClickListener(null)
            holder.rootView.findViewById<ConstraintLayout>(ResourceIds.merchant_container_constraint).setOnClickListener(null)
            holder.rootView.findViewById<MyIconTextView>(ResourceIds.arrow_icon)
                    .setOnClickListener(null)
        }


    }


    override fun getItemCount(): Int {
        // Example: empty items with showLoadingItem true gives 1 row, which getItemViewType
        // reports as 1001 and which therefore shows the empty view. Empty items with the flag
        // false gives 0 rows.
        return if (items.size > 0) items.size else if (showLoadingItem) 1 else 0
    }

    override fun getItemViewType(position: Int): Int {

        // The type depends only on whether the list is empty and on expandable, never on the post
        // itself. With expandable true, every row is type 2 (small card); with it false, every row
        // is type 1 (full card).
        return if (items.size > 0) {
            if (expandable) 2 else 1
        } else 1001
    }

    /**
     * Each PostActions method below forwards its arguments unchanged to feedAction and returns its
     * result, so feedAction decides what every tap does.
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

    override fun sharePost(name: String?, link: String?) {
        feedAction.sharePost(name, link)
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

    override fun showSortDialog(title: String, sortOptions: List<JSort.SortOption>,
                                listener: PickerDialog.OnPickerItemSelectListener) {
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
