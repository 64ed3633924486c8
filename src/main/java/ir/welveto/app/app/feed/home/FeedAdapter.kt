/*
 * Binds a mixed list of feed rows (sliders, banners, broadcast buttons, sort rows, nested post
 * lists, full and collapsed posts, no-item notices) to a RecyclerView. getItemViewType turns each
 * JFeedItem into a view type, onCreateViewHolder inflates the matching layout and holder, and
 * onBindViewHolder fills that holder and wires its taps to PostActions methods. Every one of those
 * methods is forwarded to feedAction. The attached RecyclerView is kept from
 * onAttachedToRecyclerView until onDetachedFromRecyclerView so that pause and
 * restartVisibleSliders can reach the rows on screen. postStyleShow switches plain posts between
 * the full and collapsed layouts, and an empty list shows one placeholder row only when
 * showEmptyPlaceholder is true.
 */
package ir.welveto.app.app.feed.home

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.github.florent37.shapeofview.shapes.RoundRectView
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.bookmark.BookmarkFragment
import ir.welveto.app.app.broadcast.completion.BroadcastRequestFragment
import ir.welveto.app.app.components.EmptyViewHolder
import ir.welveto.app.app.components.widgets.MyIconTextView
import ir.welveto.app.app.components.widgets.MyLightTextView
import ir.welveto.app.app.components.widgets.MyMaterialButton
import ir.welveto.app.app.components.widgets.mySlider.MySlider
import ir.welveto.app.app.components.widgets.picker.PickerDialog.OnPickerItemSelectListener
import ir.welveto.app.app.createpost.SinglePostFragment
import ir.welveto.app.app.feed.ItemStateListener
import ir.welveto.app.app.feed.ItemStateListener.ExpandState
import ir.welveto.app.app.feed.PostActions
import ir.welveto.app.app.home.HomeFragment
import ir.welveto.app.helpers.LineMovementMethod
import ir.welveto.app.models.JBusiness
import ir.welveto.app.models.JFeedItem
import ir.welveto.app.models.JPost
import ir.welveto.app.models.JSort
import ir.welveto.app.util.gone
import org.koin.core.KoinComponent

/**
 * items is the one backing list: view types, binding and most click lambdas index into it by
 * position, and several lambdas read items[position] only when tapped. A caller that changes the
 * list needs to notify the adapter so that rows are rebound with current positions.
 */
class FeedAdapter constructor(
    private val fragment: BaseFragment,
    private val feedAction: PostActions,
    context: Context,
    val items: ArrayList<JFeedItem> = ArrayList(),
    var postStyleShow: ItemStateListener.ExpandState = ExpandState.EXPANDED,
    private val emptyTextRes: Int = R.string.err_no_item,
    private val emptyIconRes: Int = R.string.icon_smiley_sad,
    var showEmptyPlaceholder: Boolean = false,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), PostActions, KoinComponent {

    init {
        checkFragmentType()
    }

    /**
     * Non-null only between attach and detach; pause returns early while it is null.
     */
    private var recyclerView: RecyclerView? = null

    private fun checkFragmentType() {
        val isBookmark = fragment is BookmarkFragment
    }


    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    /**
     * Dispatches on the holder's concrete class, not on the view type. Each branch reads the field
     * of items[position] that matches its row (slider, button, banner, sort, post or noItem), and
     * the !! throws if the item lacks that field.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is SliderViewHolder) {
            // The second argument is true only for the first row. The tapped title, or an empty
            // string when it is null, is what goes to openUrl, together with the slider's id read
            // again from items at tap time.
            holder.bindSlider(items[position].slider, position == 0) { pos: Int?, title: String? ->
                openUrl(title ?: "", 1, items[position].slider!!.id)
            }
        } else if (holder is BroadcastViewHolder) {
            // The tap handler ignores both callback values and pushes a new
            // BroadcastRequestFragment on each tap.
            val button = items[position].button!!
            holder.bind(button) { _, _ ->
                fragment
                    .push(BroadcastRequestFragment.newInstance())
            }
        } else  if (holder is BannerViewHolder){
            val banner = items[position].banner!!
            holder.bindBanner(banner) { url: String? ->
                openUrl(url ?: "", 7,  items[position].banner!!.id)
            }
        } else if (holder is SortPickerViewHolder) {
                    val sort = items[position].sort!!


                    // The holder itself is passed as the picker listener for showSortDialog. A
                    // collapse flag of true maps to COLLAPSED and false to EXPANDED. Both state
                    // callbacks reach the fragment only if it implements ItemStateListener;
                    // otherwise they do nothing.
                    holder.bind(sort, items[position].viewOptions, postStyleShow, { title, options ->
                        showSortDialog(title, options, holder)
                    }, {
                        (fragment as? ItemStateListener)?.onStateChanged(if (it) ExpandState.COLLAPSED else ExpandState.EXPANDED)
                    }, { key, selectedValue ->
                        (fragment as? ItemStateListener)?.onPairChanged(key to selectedValue)
                    })
                    // Only HomeFragment gets the sort container as its anchor view, and it is set
                    // again on every bind of this row.
                    if (fragment is HomeFragment) {
                        fragment.setAnchorView(holder.itemView.findViewById<RoundRectView>(ResourceIds.cvg_sp_sort))
                    }

        }  else if (holder is SortViewHolder) {
            val sort = items[position].sort!!
            // Same state and pair callbacks as the picker row above, but with no sort dialog and
            // no view options.
            holder.bindSort(sort, {
                (fragment as? ItemStateListener)?.onStateChanged(if (it) ExpandState.COLLAPSED else ExpandState.EXPANDED)
            }, { key, selectedValue ->
                (fragment as? ItemStateListener)?.onPairChanged(key to selectedValue)
            })
            if (fragment is HomeFragment) {
                fragment.setAnchorView(holder.itemView.findViewById<RoundRectView>(ResourceIds.cvg_sp_sort))
            }
        } else if (holder is FeedViewHolder) {
            val item = items[position]
            // getBusinessIds is read on each bind, so the nested list sees the ids current at that
            // moment.
            holder.bindFeed(
                item,
                list = getBusinessIds(),
                onDisplayAllClicked = {
                    val url = item.action?.url
                    if (!url.isNullOrBlank()) {
                        // Runs only for a non-blank action URL; a missing or blank URL makes the
                        // tap do nothing.
                        openUrl(url, 3, null)
                    }
                },
                onItemClicked = { postId, businessId ->
                    openPost(postId, businessId)
                }
            )

            // Reapplies the nested list's layout state that onViewRecycled stored on this holder.
            // It is null on a holder that was never recycled, and then nothing is restored.
            holder.savedState?.let {
                holder.view
                    .findViewById<RecyclerView>(ResourceIds.rv_purchase)
                    .layoutManager
                    ?.onRestoreInstanceState(it)
            }

        } else if (holder is PostView) {
            // A post-type row without a post hides its card and skips all other binding.
            if (items[position].post==null){
                holder.itemView.findViewById<CardView>(ResourceIds.cvg_home_post).gone()
                return
            }


            // Example: in any fragment other than bookmark or single post, row 0 gets the dark
            // background and row 5 does not. In either of those two fragments, startShown is false
            // and endShown is true for every row.
            val startShown = fragment !is BookmarkFragment &&
                    fragment !is SinglePostFragment &&
                    position == 0

            val endShown = fragment is BookmarkFragment || fragment is SinglePostFragment

            val post = items[position].post!!
            // A missing business becomes an empty id; isOwnBusiness decides from it whether the
            // direct button is hidden.
            val _businessId = post.business?.id ?: ""
            // Like and bookmark taps send the opposite of isLiked or isBooked as read at tap time.
            // onToggleDisplayMode stores the expand flag on the post at the given index and calls
            // notifyItemChanged with a Unit payload. This adapter does not override the payload
            // overload of onBindViewHolder, so RecyclerView falls back to the full bind above.
            // onSliderPageChanged writes each slider page into the post's mediaSliderIndex.
            holder
                .bind(
                    post,
                    isDarkBackgroundVisible = startShown,
                    showComments = endShown,
                    collapseLongText = true,
                    hideDirectButton = isOwnBusiness(_businessId),
                    mediaIndex = position,
                    onHeaderTap = {
                        if (post.type != 1) openPost(post.id!!, null)
                        else openBusiness(post.business?.id!!)
                    },
                    onShareTap = { sharePost(post.business?.name, post.shareLink) },
                    onBookmarkTap = { updateBookmark(!post.isBooked, post.id!!) },
                    onLikeTap = { like -> likePost(!post.isLiked, items[position].type, post.id!!, like) },
                    onCallTap = { callBusiness(post.business?.id ?: "", post.id!!) },
                    onDirectTap = {
                        messageBusiness(post.business?.id ?: "", post)
                    },
                    onToggleDisplayMode = { index, expand ->
                        items[index].post!!.isShowMoreExpanded = expand
                        notifyItemChanged(index, Unit)
                    },
                    onDisplayCommentsTap = { focusInput -> addComment(post, focusInput) },
                    onSliderPageChanged = SliderIndexListener(post),
                    onArrowTap = { _ ->
                        showPostMenu(
                            post,
                            position,
                            business = post.business,
                            isEditable = false
                        )
                    },
                    onHashtagClick = {
                      tag, view -> showTagSearch(tag, view)

                    },
                    onSliderClick = {
                        openMedia(endShown, post)
                    }
                )


        } else if (holder is PostViewHolder) {
            // Collapsed layout: a tap opens the post, and the business id is passed along only
            // when post.type is 1.
            val post = items[position].post!!
            val _businessId = post.business?.id ?: ""
            holder.bindPost(
                post,
                isOwnBusiness(_businessId)
            ) { postId: String, businessId: String? ->
                if (post.type != 1) openPost(postId, null)
                else openPost(postId, businessId)
            }
        }else  if (holder is NoItemViewHolder){
            val noItem = items[position].noItem!!
            holder.bindNoItem(noItem)
        } else if (holder is EmptyViewHolder) {
            // Reached only for view type 1001, which means items is empty and getItemCount
            // returned 1 because showEmptyPlaceholder is set.
            holder.bind(emptyTextRes, emptyIconRes)
        }
    }

    /**
     * Each view type is paired with one layout and holder class. Any type without its own branch,
     * including ones the server may add, falls back to the full post layout without the purchase
     * listener or the line movement method that type 0 gets.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            1 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_slider_home, parent, false)
                return SliderViewHolder(view)
            }
            85 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_list_home_post_minimise, parent, false)
                return PostViewHolder(view)
            }
            1001 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.include_empty_view, parent, false)
                return EmptyViewHolder(view)
            }
            6 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_sort2_home, parent, false)
                return SortViewHolder(view)
            }
            5 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_button_home, parent, false)
                return BroadcastViewHolder(view)
            }

            7 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_banner_home, parent, false)
                return BannerViewHolder(view)
            }

            3 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_list_post_slider, parent, false)
                return FeedViewHolder(view)
            }
            8 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_no_item_home, parent, false)
                return NoItemViewHolder(view)
            }
            0 -> {

                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_list_home_post, parent, false)
                return PostView(view).apply {
                    view.findViewById<MyLightTextView>(ResourceIds.tv_post_description).movementMethod =
                        LineMovementMethod()
                    hideLikeCountIfDisabled()
                    // The listener is set once per holder and looks the item up by adapterPosition
                    // at click time, so it follows the holder through recycling. A holder with no
                    // position (-1) is ignored, and a row without a post throws on the !!.
                    view.findViewById<MyMaterialButton>(ResourceIds.btn_purchase).setOnClickListener {
                        val adapterPosition = adapterPosition
                        if (adapterPosition >= 0) {
                            val post = items[adapterPosition].post
                            addToCart(post!!)
                        }

                    }
                }

            }
            else -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_list_home_post, parent, false)
                return PostView(view)
            }
        }
    }

    // Stops slider auto-scroll and broadcast typers of the rows on screen while the page is paused
    fun pause() {
        val list = recyclerView ?: return
        for (i in 0 until list.childCount) {
            // Only child views that are currently laid out are visited, not every entry in items.
            when (val holder = list.getChildViewHolder(list.getChildAt(i))) {
                is SliderViewHolder -> holder.view.findViewById<MySlider>(ResourceIds.slider).stopAutoScroll()
                is BroadcastViewHolder -> holder.stopTyper()
            }
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // After this, pause returns early because it has no list to walk.
        this.recyclerView = null
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        if (holder is SliderViewHolder) {
            holder.view.findViewById<MySlider>(ResourceIds.slider).startAutoScroll()
        }

        if (holder is BroadcastViewHolder){
            holder.startTyper()
        }
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        if (holder is SliderViewHolder) {
            holder.view.findViewById<MySlider>(ResourceIds.slider).stopAutoScroll()
        }
        if (holder is BroadcastViewHolder){
            holder.stopTyper()
        }
    }



    /**
     * For full posts, clears the click listeners so that a pooled holder lets go of the lambdas,
     * and the post and position they captured, from its last bind. For nested lists, saves the
     * layout manager's state on the holder so the next bind can restore it.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        if (holder is PostView){
            holder.rootView.findViewById<LinearLayout>(ResourceIds.collapse_button_view).setOnClickListener(null)
            holder.rootView.findViewById<MyIconTextView>(ResourceIds.like_icon).setOnClickListener(null)
            holder.rootView.findViewById<MyIconTextView>(ResourceIds.bookmark_icon).setOnClickListener(null)
            holder.rootView.findViewById<MyIconTextView>(ResourceIds.share_icon).setOnClickListener(null)
            holder.rootView.findViewById<RoundRectView>(ResourceIds.cvg_call).setOnClickListener(null)
            holder.rootView.findViewById<RoundRectView>(ResourceIds.cvg_direct).setOnClickListener(null)
            holder.rootView.findViewById<RelativeLayout>(ResourceIds.comment_container).setOnClickListener(null)
            holder.rootView.findViewById<ConstraintLayout>(ResourceIds.merchant_container_constraint).setOnClickListener(null)
            holder.rootView.findViewById<MyIconTextView>(ResourceIds.arrow_icon).setOnClickListener(null)
        } else if (holder is FeedViewHolder) {
            holder.savedState =
                holder.view.findViewById<RecyclerView>(ResourceIds.rv_purchase).layoutManager?.onSaveInstanceState()
        }
    }

    fun restartVisibleSliders() {
        // Returns before reading the layout manager when there are no items.
        if (items.isEmpty()) return

        val lm = recyclerView?.layoutManager as LinearLayoutManager
        for (i in lm.findFirstVisibleItemPosition()..lm.findLastVisibleItemPosition()) {
            // Gives null for a visible position that has no bound holder; null matches neither
            // branch below.
            val holder = recyclerView?.findViewHolderForAdapterPosition(i)
            if (holder is SliderViewHolder) {
                holder.view.findViewById<MySlider>(ResourceIds.slider).stopAutoScroll()
            }
            if (holder is BroadcastViewHolder){
                holder.stopTyper()
            }
        }
    }

    /**
     * Example: 3 items give 3; no items with showEmptyPlaceholder give 1 (the placeholder row); no
     * items without it give 0.
     */
    override fun getItemCount(): Int {
        return if (items.isNotEmpty())
            items.size
        else if (showEmptyPlaceholder)
            1
        else
            0
    }

    // 85 is the collapsed post layout, 1001 the empty placeholder
    override fun getItemViewType(position: Int): Int {
        return if (items.isNotEmpty())
            // Example: type 0 while postStyleShow is COLLAPSED gives 85. Type 0 while EXPANDED, or
            // any other type, is returned unchanged.
            if (items[position].type == 0 && postStyleShow == ExpandState.COLLAPSED)
                85
            else items[position].type
        else
            1001
    }

    /**
     * From here down, every PostActions method is forwarded unchanged to feedAction, so the
     * holders' callbacks end up in whatever object the fragment passed in.
     */
    override fun showPostMenu(post: JPost?, position: Int, isEditable: Boolean, business: JBusiness?) =
        feedAction.showPostMenu(post, position, isEditable, business)

    override fun getBusinessIds() = feedAction.getBusinessIds()

    override fun likePost(isLike:Boolean, type: Int, itemId: String,isDoubleTap: Boolean) = feedAction.likePost(isLike, type, itemId,isDoubleTap)

    override fun openBusiness(businessId: String) = feedAction.openBusiness(businessId)

    override fun openPost(postId: String, businessId: String?) = feedAction.openPost(postId, businessId)

    override fun sharePost(shareText: String?, shareUrl: String?) = feedAction.sharePost(shareText, shareUrl)

    override fun updateBookmark(isBookmarked: Boolean, itemId: String) = feedAction.updateBookmark(isBookmarked, itemId)

    override fun addComment(post: JPost, showEditText: Boolean) = feedAction.addComment(post, showEditText)

    override fun callBusiness(businessId: String, postId: String) = feedAction.callBusiness(businessId, postId)

    override fun showSortDialog(title: String, sortOptions: List<JSort.SortOption>, listener: OnPickerItemSelectListener) = feedAction.showSortDialog(title, sortOptions, listener)

    override fun isOwnBusiness(businessId: String) = feedAction.isOwnBusiness(businessId)

    override fun openMedia(openGallery: Boolean,  post: JPost) = feedAction.openMedia(openGallery, post)

    override fun addToCart(post: JPost) = feedAction.addToCart(post)

    override fun messageBusiness(businessId: String, post: JPost) = feedAction.messageBusiness(businessId, post)

    /**
     * The feedCallFrom values this adapter sends are 1 from slider pages, 7 from banners and 3
     * from a feed row's display-all tap.
     */
    override fun openUrl(url: String, feedCallFrom: Int, feedItemId: String?) = feedAction.openUrl(url, feedCallFrom, feedItemId)

    override fun showTagSearch(tag: String, view: View) = feedAction.showTagSearch(tag, view)


}
