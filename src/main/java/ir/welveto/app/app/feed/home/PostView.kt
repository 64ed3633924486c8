/*
 * Binds one JPost into a post view: header, counts, prices and discount, status badge,
 * description, filters, media slider and action buttons. bind first stores the post and every
 * callback in fields, then runs bindHeader, which itself calls bindDescriptionToggle, bindStatus
 * and bindMediaSlider. After that, bindActions runs, followed by the visibility rules for
 * comments, call and chat, and owner-only panels. Each bind resets visibility and listeners
 * because bind may run again on the same views. Deferred work reads the fields when it runs. The
 * post doubles as shared state: shortText, isShowMoreExpanded and checkLongText are written here
 * so later binds of that post skip measuring.
 */
package ir.welveto.app.app.feed.home

import android.animation.Animator
import android.content.res.ColorStateList
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieAnimationView
import io.github.florent37.shapeofview.shapes.RoundRectView
import com.google.android.flexbox.FlexboxLayout
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.components.widgets.IconChip
import ir.welveto.app.app.components.widgets.MyBoldTextView
import ir.welveto.app.app.components.widgets.MyIconTextView
import ir.welveto.app.app.components.widgets.MyLightTextView
import ir.welveto.app.app.components.widgets.MyMaterialButton
import ir.welveto.app.app.components.widgets.MyMediumTextView
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.app.components.widgets.mySlider.MySlider
import ir.welveto.app.app.feed.base.PostDetailHolder
import ir.welveto.app.app.feed.base.PostDetailHolder.Origin
import ir.welveto.app.helpers.ImageLoader
import ir.welveto.app.helpers.NoUnderlineSpan
import ir.welveto.app.helpers.formatTimeDifference
import ir.welveto.app.models.JMedia
import ir.welveto.app.models.JPost
import ir.welveto.app.models.discount
import ir.welveto.app.models.isBuyEnabled
import ir.welveto.app.util.addCurrency
import ir.welveto.app.util.dpToPx
import ir.welveto.app.util.formatInt
import ir.welveto.app.util.getColor
import ir.welveto.app.util.getDynamicString
import ir.welveto.app.util.gone
import ir.welveto.app.util.makeVisible
import ir.welveto.app.util.toClickableHashtag
import ir.welveto.app.util.toDynamicString
import ir.welveto.app.util.toMediaUrl
import ir.welveto.app.util.toPersianNum

/**
 * Holder for a single post; origin is handed to PostDetailHolder and read back through getOrigin
 * to tell MY_POSTS from other screens.
 */
class PostView(
    val rootView: View,
    origin: Origin = Origin.OTHER_PAGES,
) : PostDetailHolder(rootView, origin) {

    /**
     * Set at the start of every bind; every other method reads it, so none of them may run before
     * the first bind.
     */
    private lateinit var post: JPost
    /**
     * Looked up once at construction and reconfigured on each bind by bindMediaSlider.
     */
    private val mediaSlider = rootView.findViewById<MySlider>(ResourceIds.post_image_slider)

    /**
     * Called with the mediaIndex read from the clicked view's tag; true comes from the read-more
     * span, false from the collapse button.
     */
    private var toggleDisplayModeListener: ((position: Int, isShowMoreBtn: Boolean) -> Unit)? =
        null
    private var sliderPageListener: ((index: Int) -> Unit)? = null
    private var sliderIndexListener: ((index: Int) -> Unit)? = null
    private var analyticListener: ((id: String) -> Unit)? = null
    private var upgradeListener: ((post: JPost) -> Unit)? = null
    private var sellerSettingListener: ((post: JPost) -> Unit)? = null
    /**
     * Its result decides the double-tap heart: when it returns true, or the post is already liked,
     * the Lottie heart is shown and played.
     */
    private var likeListener: ((isImageClick: Boolean) -> Boolean)? = null
    /**
     * Stored as the tag of the description and collapse views so their click handlers can report
     * which position they belong to.
     */
    private var mediaIndex: Int? = null
    private var hideDirectButton = false
    /**
     * When false, long descriptions are never shortened after layout.
     */
    private var collapseLongText = true

    /**
     * Default to no-op objects so these non-null fields hold a callable before the first bind.
     */
    private var hashtagClickListener: (tag: String, view: View) -> Unit = HashtagNoOpListener
    private var sliderClickListener: () -> Unit = SliderNoOpListener

    fun bind(
        post: JPost,
        isDarkBackgroundVisible: Boolean,
        showComments: Boolean = false,
        showCallAndChat: Boolean = false,
        hideDirectButton: Boolean,
        mediaIndex: Int,
        onHeaderTap: (post: JPost) -> Unit,
        onShareTap: () -> Unit,
        onBookmarkTap: () -> Unit,
        onLikeTap: (isImageClick: Boolean) -> Boolean,
        onCallTap: (() -> Unit)? = null,
        onDirectTap: (() -> Unit)? = null,
        onToggleDisplayMode: (position: Int, isShowMoreButton: Boolean) -> Unit,
        onDisplayCommentsTap: (isComments: Boolean) -> Unit,
        onArrowTap: ((isManagedByuser: Boolean) -> Unit)? = null,
        onSliderPageChanged: ((index: Int) -> Unit)? = null,
        onAnalyticTap: ((id: String) -> Unit)? = null,
        onUpgradeTap: ((post: JPost) -> Unit)? = null,
        onSellerSettingTap: ((post: JPost) -> Unit)? = null,
        onSliderIndexChanged: ((index: Int) -> Unit)? = null,
        onHashtagClick: (tag: String, view: View) -> Unit,
        onSliderClick: () -> Unit,
        hideMerchant: Boolean = false,
        collapseLongText: Boolean = true,
    ) {
        // Assigned before anything else, since bindHeader, bindActions and the helpers they call
        // all read this field.
        this.post = post
        this.mediaIndex = mediaIndex
        // Listeners are kept in fields rather than captured, so closures such as the slider and
        // span clicks call whatever the latest bind passed.
        this.analyticListener = onAnalyticTap
        this.sellerSettingListener = onSellerSettingTap
        this.upgradeListener = onUpgradeTap
        this.toggleDisplayModeListener = onToggleDisplayMode
        sliderPageListener = onSliderPageChanged
        // bindActions reads this field, so it must be set before that call below.
        this.hideDirectButton = hideDirectButton
        hashtagClickListener = onHashtagClick
        sliderClickListener = onSliderClick
        sliderIndexListener = onSliderIndexChanged
        likeListener = onLikeTap
        this.collapseLongText = collapseLongText

        // Hidden on every bind so a heart left from an earlier double-tap does not show; the
        // slider's double-tap makes it visible again.
        rootView.findViewById<LottieAnimationView>(ResourceIds.lottie_like).visibility = View.INVISIBLE
        rootView.findViewById<View>(ResourceIds.dark_background_view).visibility =
            if (isDarkBackgroundVisible) View.VISIBLE else View.GONE
        // bindHeader also binds description, status, prices and the media slider; its choice for
        // comment_container can be overridden by the showComments block below.
        bindHeader()
        setVisible(
            rootView.findViewById<MyIconTextView>(ResourceIds.tv_ic_business_verified),
            post.business?.isVerified
        )
        // Only registers the end listener that hides the heart; the animation itself is started by
        // the slider's double-tap.
        playLikeAnimation()
        bindActions(
            onHeaderTap,
            onShareTap,
            onBookmarkTap,
            onLikeTap,
            onCallTap,
            onDirectTap,
            onDisplayCommentsTap,
            onArrowTap
        )
        // This only hides; when hideMerchant is false the container keeps whatever visibility it
        // already had.
        if (hideMerchant) {
            rootView.findViewById<ConstraintLayout>(ResourceIds.merchant_container_constraint).visibility =
                View.GONE
        }
        // Runs after bindHeader and bindStatus, so showComments decides the final visibility of
        // the comment section, rejected or pending posts included.
        if (!showComments) {
            rootView.findViewById<RelativeLayout>(ResourceIds.comment_container).gone()
        } else {
            rootView.findViewById<RelativeLayout>(ResourceIds.comment_container).makeVisible()
        }
        // Filters are built only when comments are shown.
        if (showComments) {
            bindFilters()
        }
        if (showCallAndChat) {
            rootView.findViewById<LinearLayout>(ResourceIds.call_and_chat_container).makeVisible()
        } else {
            rootView.findViewById<LinearLayout>(ResourceIds.call_and_chat_container).gone()
        }
        // Owner-only panels: analytics is shown and upgrade depends on promoteAvailable.
        // seller_setting_container keeps the visibility bindActions gave it in this branch but is
        // always hidden in the other.
        if (checkManagedByUser()) {
            rootView.findViewById<RelativeLayout>(ResourceIds.analytic_container).makeVisible()
            if (post.promoteAvailable)
                rootView.findViewById<RelativeLayout>(ResourceIds.upgrade_container).makeVisible()
            else
                rootView.findViewById<RelativeLayout>(ResourceIds.upgrade_container).gone()
        } else {
            rootView.findViewById<RelativeLayout>(ResourceIds.analytic_container).gone()
            rootView.findViewById<RelativeLayout>(ResourceIds.upgrade_container).gone()
            rootView.findViewById<RelativeLayout>(ResourceIds.seller_setting_container).gone()
        }

    }

    /**
     * True only when isBusinessSelected(post) holds and the origin is MY_POSTS; it is evaluated
     * anew on each call, including at arrow tap time.
     */
    private fun checkManagedByUser(): Boolean {
        return isBusinessSelected(post = post) && getOrigin() == Origin.MY_POSTS
    }

    /**
     * Shows the slider for a non-empty media list and hides it when the list is null or empty, or
     * when configure throws.
     */
    private fun bindMediaSlider(images: ArrayList<JMedia>?) {
        if (!images.isNullOrEmpty()) {
            try {
                // The first item alone sets the aspect ratio for the whole slider.
                val width = images[0].info?.w
                val height = images[0].info?.h
                // Dividing by height as a Float keeps the fraction, so 1080 by 720 gives 1.5;
                // without both sizes the fixed fallback ratio is used.
                val ratio = if (width != null && height != null) (width / height.toFloat()) else 2.247191f
                // Slider items come from post.processedMedia, not from the images list, which only
                // decides visibility and the ratio.
                mediaSlider.configure(
                    items = post.processedMedia,
                    aspectRatio = ratio,
                    onTap = { _, _ ->
                        sliderClickListener()
                    },
                    sliderType = 1,
                    onPageSelectedListener = { sliderPageListener?.invoke(it); sliderIndexListener?.invoke(it) },
                    startPosition = post.mediaSliderIndex,
                    onDoubleClick = {
                        if (post.isLiked || (likeListener?.invoke(true) == true)) {
                            rootView.findViewById<LottieAnimationView>(ResourceIds.lottie_like)?.visibility = View.VISIBLE
                            // The heart becomes visible at once and starts 500 ms later on the
                            // main thread; the listener from playLikeAnimation hides it when the
                            // animation ends.
                            Handler(Looper.getMainLooper()).postDelayed({
                                rootView.findViewById<LottieAnimationView>(ResourceIds.lottie_like)?.playAnimation()
                            }, 500)
                        }
                    }
                )
                mediaSlider.visibility = View.VISIBLE
            } catch (e: Exception) {
                mediaSlider.visibility = View.GONE
            }
        } else {
            mediaSlider.visibility = View.GONE
        }

    }

    /**
     * Rebuilds the plain filter rows and the multi-select groups from post.processedFilter.
     */
    private fun bindFilters() {
        // Both containers are emptied first so a repeated bind does not add the rows a second
        // time.
        rootView.findViewById<LinearLayout>(ResourceIds.cvg_filter_item).removeAllViews()
        rootView.findViewById<LinearLayout>(ResourceIds.cvg_home_post_multi_select).removeAllViews()
        val filter = post.processedFilter
        if (filter == null) {
            rootView.findViewById<LinearLayout>(ResourceIds.cvg_filter).gone()
            return
        }
        rootView.findViewById<LinearLayout>(ResourceIds.cvg_filter).makeVisible()
        // Each key and value entry becomes one inflated row; passing the container as parent with
        // attachToRoot false gives the row its LayoutParams before addView.
        filter.items.entries.forEach { item ->
            val layout = LayoutInflater.from(context).inflate(
                R.layout.item_list_post_filter, rootView.findViewById<LinearLayout>(
                    ResourceIds.cvg_filter_item
                )
                , false
            )
            layout.findViewById<MyTextView>(ResourceIds.tv_filter_title).text =
                item.key
            layout.findViewById<MyTextView>(ResourceIds.tv_filter_value).text =
                item.value
            rootView.findViewById<LinearLayout>(ResourceIds.cvg_filter_item).addView(layout)
        }
        // The divider shows only when there is at least one plain filter row.
        if (!filter.items.isNullOrEmpty()) {
            rootView.findViewById<View>(ResourceIds.line_filter_item).makeVisible()
        } else {
            rootView.findViewById<View>(ResourceIds.line_filter_item).gone()
        }
        filter.multiSelectItems.entries.forEach { item ->
            if (!item.value.isNullOrEmpty()) {
                val layout = LayoutInflater.from(context).inflate(
                    R.layout.item_list_home_post_multi_select,
                    rootView.findViewById<LinearLayout>(ResourceIds.cvg_home_post_multi_select),
                    false
                )
                layout.findViewById<MyTextView>(ResourceIds.tv_multi_select_header_title).text =
                    item.key
                // Header taps toggle the chip area and swap the arrow icon: down when collapsed,
                // up when expanded.
                layout.findViewById<RelativeLayout>(ResourceIds.view_multi_select_header).setOnClickListener {
                    if (layout.findViewById<FlexboxLayout>(ResourceIds.flex_box_multi_select).visibility == View.VISIBLE) {
                        layout.findViewById<FlexboxLayout>(ResourceIds.flex_box_multi_select).gone()
                        layout.findViewById<MyIconTextView>(ResourceIds.tv_multi_select_header_icon).text =
                            context.getDynamicString(R.string.icon_arrow_down)
                    } else {
                        layout.findViewById<FlexboxLayout>(ResourceIds.flex_box_multi_select).makeVisible()
                        layout.findViewById<MyIconTextView>(ResourceIds.tv_multi_select_header_icon).text =
                            context.getDynamicString(R.string.icon_arrow_up)
                    }
                }
                // One chip per value, each with 3 dp side margins and 10 dp start and end padding.
                item.value.forEach { flex ->
                    val tag = IconChip(context)
                    tag.setChipBackgroundColor(
                        ColorStateList.valueOf(
                            getColor(
                                context,
                                R.color.background_grayDark_grayLight
                            )
                        )
                    )
                    tag.setTextColor(getColor(context, R.color.text_white_black))
                    val margin = 3.dpToPx()
                    val layoutParams = FlexboxLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    layoutParams.rightMargin = margin
                    layoutParams.leftMargin = margin
                    tag.layoutParams = layoutParams
                    val padding = 10.dpToPx().toFloat()
                    tag.setChipStartPadding(padding)
                    tag.setChipEndPadding(padding)
                    tag.textAlignment = View.TEXT_ALIGNMENT_CENTER
                    tag.text = flex
                    layout.findViewById<FlexboxLayout>(ResourceIds.flex_box_multi_select).addView(tag)
                }
                rootView.findViewById<LinearLayout>(ResourceIds.cvg_home_post_multi_select).addView(layout)
            }
        }

    }

    /**
     * This reads tvDescription.layout, so it must run after the view has been laid out.
     * bindDescriptionToggle calls it from view.post() after checking lineCount > 2, which
     * guarantees that line index 1 exists.
     */
    private fun buildDescription(): SpannableString {
        val postText = post.text as CharSequence
        val tvDescription = rootView.findViewById<MyLightTextView>(ResourceIds.tv_post_description)
        val endIndexOfShownText = let {
            val lineIndex = 1
            // This is the character offset where the second line ends. Up to 15 characters are
            // dropped to make room for the read-more label. Example: an end offset of 120 becomes
            // 105, then is cut back to the last whitespace before it, say 98. If there is no
            // whitespace, 105 is kept.
            val line = tvDescription.layout.getLineEnd(lineIndex)
            return@let if (line > 15) line - 15 else line
        }.let {

            return@let findLastWhitespace(postText.subSequence(0, it).toString())
                ?: it
        }

        // The spans below start at endIndexOfShownText, the length of shortText, and run to the
        // end of the joined text.
        val shortText = postText.subSequence(0, endIndexOfShownText)

        // Hashtags in the shortened text get the hash_tag colour and report clicks to the current
        // hashtagClickListener.
        val hashTaggedText = shortText.toClickableHashtag(
            color = ContextCompat.getColor(
                rootView.context,
                R.color.hash_tag
            ), hashtagClickListener
        )
        // The leading space separates the read-more label from the cut text.
        val actionStringSpan =
            " " + context.getDynamicString(R.string.post_act_read_more)
        val expandActionSpan = object : NoUnderlineSpan() {
            override fun onClick(widget: View) {
                // widget.tag is the mediaIndex that bindDescriptionToggle stores on the
                // description view; true marks this as the show-more action.
                toggleDisplayModeListener?.invoke(
                    widget.tag as Int, true
                )
            }
        }
        val concat = TextUtils.concat(hashTaggedText, actionStringSpan)
        // The grey colour and the click span cover the same range, so the appended label is both
        // styled and clickable.
        return SpannableString(concat).apply {
            setSpan(
                ForegroundColorSpan(
                    ContextCompat.getColor(
                        context,
                        R.color.text_grayLight
                    )
                ),
                endIndexOfShownText,
                concat.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            setSpan(
                expandActionSpan, endIndexOfShownText, concat.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

    }

    /**
     * Chooses between full and shortened description using three values on the post:
     * checkLongText, isShowMoreExpanded and shortText.
     */
    private fun bindDescriptionToggle() {
        // Both views carry mediaIndex so the click handlers can cast the tag back to Int.
        rootView.findViewById<TextView>(ResourceIds.tv_post_description).tag = mediaIndex
        rootView.findViewById<LinearLayout>(ResourceIds.collapse_button_view).tag = mediaIndex
        // For a post already measured, the full text is shown when it is expanded or has no short
        // version; otherwise the stored short version is shown.
        if (post.checkLongText.not()) {
            if (post.isShowMoreExpanded || post.shortText.isEmpty()) {
                rootView.findViewById<TextView>(ResourceIds.tv_post_description).text =
                    post.getProcessedTextOrText()
                // The collapse button shows only if a short version exists to return to; a post
                // that never needed shortening keeps it hidden.
                rootView.findViewById<LinearLayout>(ResourceIds.collapse_button_view).visibility =
                    if (post.shortText.isNotEmpty()) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
            } else {
                rootView.findViewById<TextView>(ResourceIds.tv_post_description).text = post.shortText
                rootView.findViewById<LinearLayout>(ResourceIds.collapse_button_view).visibility = View.GONE
            }
        } else {
            // First pass for this post: show the full text, measure it after layout, and shorten
            // it if needed.
            rootView.findViewById<MyLightTextView>(ResourceIds.tv_post_description).text =
                post.getProcessedTextOrText()
            rootView.findViewById<LinearLayout>(ResourceIds.collapse_button_view).visibility = View.GONE
            val boundPost = post
            // Runs after layout so lineCount and the layout that buildDescription reads are ready.
            rootView.findViewById<MyLightTextView>(ResourceIds.tv_post_description).post {
                // The view may be bound to another post before this runs; the identity check drops
                // the stale work.
                if (post !== boundPost) return@post
                // With more than two lines, e.g. 5, and collapsing allowed, the text is cut to
                // about two lines and cached on the post as shortText with isShowMoreExpanded
                // false, so later binds take the first branch.
                if (rootView.findViewById<MyLightTextView>(ResourceIds.tv_post_description).lineCount > 2 && collapseLongText) {
                    val buildDescription = buildDescription()
                    rootView.findViewById<MyLightTextView>(ResourceIds.tv_post_description).text = buildDescription
                    post.shortText = buildDescription
                    post.isShowMoreExpanded = false
                }
            }
            // Cleared right away, before the posted block runs, so measuring is tried only once
            // per post; if the text fits in two lines, shortText stays empty and later binds show
            // the full text.
            post.checkLongText = false
        }
        // The collapse button reports false to the toggle listener, whereas the read-more span
        // reports true.
        rootView.findViewById<LinearLayout>(ResourceIds.collapse_button_view).setOnClickListener {
            toggleDisplayModeListener?.invoke((it.tag as Int), false)
        }
    }

    /**
     * Returns the index of the last whitespace character, or null if there is none: "ab cd ef"
     * gives 5.
     */
    private fun findLastWhitespace(currentText: String): Int? {
        var endIndex: Int? = null
        currentText.forEachIndexed { i, char ->
            if (char.isWhitespace()) {
                endIndex = i
            }
        }
        return endIndex
    }

    /**
     * Prepares the heart rather than starting it: old listeners are removed first so rebinding
     * does not stack them, and the new one hides the heart when an animation ends.
     */
    private fun playLikeAnimation() {
        rootView.findViewById<LottieAnimationView>(ResourceIds.lottie_like).removeAllAnimatorListeners()
        rootView.findViewById<LottieAnimationView>(ResourceIds.lottie_like).addAnimatorListener(object :
            Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                rootView.findViewById<LottieAnimationView>(ResourceIds.lottie_like).visibility = View.INVISIBLE
            }

            override fun onAnimationStart(p0: Animator) {
            }

            override fun onAnimationCancel(p0: Animator) {
            }
        })
    }

    private fun bindHeader() {
        // Resets the views that the branches below may change, so a reused view does not keep the
        // previous post's state.
        rootView.findViewById<RelativeLayout>(ResourceIds.comment_container).makeVisible()
        rootView.findViewById<LinearLayout>(ResourceIds.review_desc_container).gone()
        rootView.findViewById<MyBoldTextView>(ResourceIds.tv_post_title).gone()
        rootView.findViewById<MyMaterialButton>(ResourceIds.btn_purchase).gone()
        when {
            // Any type other than 1 hides the avatar and puts post.title in the name field; type 1
            // shows the business avatar and name, plus the title when it is not blank.
            post.type != 1 -> {
                rootView.findViewById<RoundRectView>(ResourceIds.merchant_image_container).gone()
                rootView.findViewById<MyBoldTextView>(ResourceIds.merchant_name_text).text = post.title
            }
            else -> {
                rootView.findViewById<RoundRectView>(ResourceIds.merchant_image_container).makeVisible()
                val imageUrl = post.business?.avatar?.hash?.toMediaUrl()
                ImageLoader.buildRequest(context, imageUrl, placeholder = R.drawable.img_business_avatar_ph)
                    .into(rootView.findViewById<ImageView>(ResourceIds.merchant_imageView))

                rootView.findViewById<MyBoldTextView>(ResourceIds.merchant_name_text).text =
                    post.business?.name
                rootView.findViewById<MyBoldTextView>(ResourceIds.merchant_name_text).text = post.business?.name
                if (!post.title.isNullOrBlank()) {
                    rootView.findViewById<MyBoldTextView>(ResourceIds.tv_post_title)
                        .makeVisible()
                    rootView.findViewById<MyBoldTextView>(ResourceIds.tv_post_title).text = post.title
                }
            }
        }
        rootView.findViewById<MyLightTextView>(ResourceIds.merchant_cat_text).text = post.service?.name
        rootView.findViewById<MyMediumTextView>(ResourceIds.merchant_region_text).text = post.regionName
        rootView.findViewById<MyLightTextView>(ResourceIds.post_time_text).text =
            post.postAt?.formatTimeDifference(context)
        // Zero comments shows the no-comment badge; otherwise the count is formatted into the
        // home_msg_comment_count template and passed through toPersianNum.
        if (post.cmCount == 0) {
            rootView.findViewById<RoundRectView>(ResourceIds.tx_no_comment).makeVisible()
        } else {
            rootView.findViewById<RoundRectView>(ResourceIds.tx_no_comment).gone()
            val commentCount = String.format(
                context.getDynamicString(R.string.home_msg_comment_count)
                    .toDynamicString(context)
                , post.cmCount
            )
            rootView.findViewById<MyTextView>(ResourceIds.tx_cm_count).text = commentCount.toPersianNum()
        }
        bindDescriptionToggle()
        rootView.findViewById<MyLightTextView>(ResourceIds.like_count_text).text = post.lkCount.formatInt()
        // A liked post gets the full icon in red, otherwise the empty icon in the default colour;
        // the bookmark below follows the same pattern in orange.
        rootView.findViewById<MyIconTextView>(ResourceIds.like_icon).text =
            context.getDynamicString(if (post.isLiked) R.string.icon_like_full else R.string.icon_like_empty)
        rootView.findViewById<MyIconTextView>(ResourceIds.like_icon).setTextColor(
            getColor(
                context,
                if (post.isLiked) R.color.text_red else R.color.text_black_white
            )
        )

        rootView.findViewById<MyIconTextView>(ResourceIds.bookmark_icon).text =
            context.getDynamicString(if (post.isBooked) R.string.icon_bookmark_list_full else R.string.icon_bookmark_list)

        rootView.findViewById<MyIconTextView>(ResourceIds.bookmark_icon).setTextColor(
            if (post.isBooked) ContextCompat.getColor(
                context,
                R.color.text_orange
            ) else ContextCompat.getColor(
                context,
                R.color.text_black_white
            )
        )
        if (isBuyEnabled(post)) {
            rootView.findViewById<MyMaterialButton>(ResourceIds.btn_purchase).makeVisible()
        }
        val discount = post.discount(marketingType = post.price)
        // With a discount, the percent label and base price appear only when buying is enabled,
        // and tv_price is struck through in either case.
        if (discount.second.first) {
            if (isBuyEnabled(post)) {
                rootView.findViewById<MyTextView>(ResourceIds.txt_discount).makeVisible()
                rootView.findViewById<MyTextView>(ResourceIds.tv_base_price).makeVisible()
            } else {
                rootView.findViewById<MyTextView>(ResourceIds.txt_discount).gone()
                rootView.findViewById<MyTextView>(ResourceIds.tv_base_price).gone()
            }
            rootView.findViewById<MyTextView>(ResourceIds.tv_price).paintFlags =
                rootView.findViewById<MyTextView>(ResourceIds.tv_price).paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            // 1- has discount, 2- discount percent, 3- base price
            rootView.findViewById<MyTextView>(ResourceIds.txt_discount).text = "%${discount.second.second.toInt()}"
            // The base price is truncated to a whole number before addCurrency formats it.
            rootView.findViewById<MyTextView>(ResourceIds.tv_base_price).text = addCurrency(
                discount.second.third.toLong().toString(),
                context
            )
        } else {
            // Without a discount, all price views are hidden and strike-through is cleared, since
            // an earlier bind of this view may have set it.
            rootView.findViewById<MyTextView>(ResourceIds.txt_discount).gone()
            rootView.findViewById<MyTextView>(ResourceIds.tv_base_price).gone()
            rootView.findViewById<MyTextView>(ResourceIds.tv_price).gone()
            rootView.findViewById<MyTextView>(ResourceIds.txt_price_title).gone()
            // And-ing with the inverted flag clears only strike-through and keeps the other paint
            // flags.
            rootView.findViewById<MyTextView>(ResourceIds.tv_price).paintFlags =
                rootView.findViewById<MyTextView>(ResourceIds.tv_price).paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
        }

        // The price text is set whenever price is non-null, but tv_price and its title are made
        // visible only for a price above zero, so a zero price with no discount stays hidden.
        post.price?.let { price ->
            rootView.findViewById<MyTextView>(ResourceIds.tv_price).text =
                addCurrency(price.toLong().toString(), context)

            if (price.toLong() > 0L) {
                rootView.findViewById<MyTextView>(ResourceIds.tv_price).makeVisible()
                rootView.findViewById<MyTextView>(ResourceIds.txt_price_title).makeVisible()
            }
        }
        bindStatus()
        // A null media list stays null, which bindMediaSlider treats like an empty one and hides
        // the slider.
        val images = post.media?.let { ArrayList(it) }
        bindMediaSlider(images)
        showInfoTag(post.tags)
    }

    /**
     * Shows the status badge only when post.status is non-null; ids other than published and
     * rejected are labelled pending.
     */
    private fun bindStatus() {
        post.status?.let { status ->
            val postStatus = when (status) {
                JPost.STATUS_PUBLISHED.id -> JPost.STATUS_PUBLISHED
                JPost.STATUS_REJECTED.id -> JPost.STATUS_REJECTED
                else -> JPost.STATUS_PENDING
            }
            rootView.findViewById<MyTextView>(ResourceIds.status_text).text = context.getString(postStatus.title)
            rootView.findViewById<MyTextView>(ResourceIds.status_text).setBackgroundColor(
                ContextCompat.getColor(
                    context, postStatus.color
                )
            )
            // Rejected and pending hide the comment section; an unknown id, though labelled
            // pending, fails this check and leaves the section as it is.
            if (status == JPost.STATUS_REJECTED.id || status == JPost.STATUS_PENDING.id) {
                rootView.findViewById<RelativeLayout>(ResourceIds.comment_container).gone()

                // Rejected posts also show the review description when it is not blank; bindHeader
                // hid review_desc_container beforehand.
                if (status == JPost.STATUS_REJECTED.id) {
                    if (!post.reviewDescription.isNullOrBlank()) {
                        rootView.findViewById<LinearLayout>(ResourceIds.review_desc_container)
                            .makeVisible()
                        rootView.findViewById<MyTextView>(ResourceIds.review_desc_text).text =
                            post.reviewDescription
                    }
                }
            }
        }
    }

    /**
     * Sets click listeners and the visibility of the call, direct and seller-setting buttons;
     * listeners are replaced on each bind and read post when tapped.
     */
    private fun bindActions(
        onHeaderTap: (post: JPost) -> Unit,
        onShareTap: () -> Unit,
        onBookmarkTap: () -> Unit,
        onLikeTap: (isImageClick: Boolean) -> Boolean,
        onCallTap: (() -> Unit)?,
        onDirectTap: (() -> Unit)?,
        onCommentTap: (isAttachment: Boolean) -> Unit,
        onArrowTap: ((isManagedByUser: Boolean) -> Unit)?,
    ) {
        rootView.findViewById<MyIconTextView>(ResourceIds.like_icon).setOnClickListener {
            // false tells the callback that the tap came from the icon, not from a double-tap on
            // the image.
            onLikeTap(false)
        }
        rootView.findViewById<MyIconTextView>(ResourceIds.bookmark_icon).setOnClickListener {
            onBookmarkTap()
        }
        rootView.findViewById<MyIconTextView>(ResourceIds.share_icon).setOnClickListener {
            onShareTap()
        }
        // Call is hidden whenever isBusinessSelected(post) is true; otherwise it shows only if the
        // business has a number.
        if (isBusinessSelected(post = post)) {
            rootView.findViewById<RoundRectView>(ResourceIds.cvg_call).gone()
        } else {
            if (post.business?.hasNumber == true)
                rootView.findViewById<RoundRectView>(ResourceIds.cvg_call).makeVisible()
            else
                rootView.findViewById<RoundRectView>(ResourceIds.cvg_call).gone()
        }
        rootView.findViewById<RoundRectView>(ResourceIds.cvg_call).setOnClickListener {
            onCallTap?.invoke()
        }
        if (!hideDirectButton) {
            rootView.findViewById<RoundRectView>(ResourceIds.cvg_direct).makeVisible()
        } else {
            rootView.findViewById<RoundRectView>(ResourceIds.cvg_direct).gone()
        }
        rootView.findViewById<RoundRectView>(ResourceIds.cvg_direct).setOnClickListener {
            onDirectTap?.invoke()
        }
        rootView.findViewById<RelativeLayout>(ResourceIds.comment_container).setOnClickListener {
            onCommentTap(false)
        }
        rootView.findViewById<RelativeLayout>(ResourceIds.analytic_container).setOnClickListener {
            // post.id must be non-null when this is tapped, since !! throws otherwise.
            analyticListener?.invoke(post.id!!)
        }
        rootView.findViewById<RelativeLayout>(ResourceIds.upgrade_container).setOnClickListener {
            upgradeListener?.invoke(post)
        }
        // Visible when buying is enabled, but bind hides it again unless checkManagedByUser is
        // true.
        if (isBuyEnabled(post))
            rootView.findViewById<RelativeLayout>(ResourceIds.seller_setting_container)
                .makeVisible()
        else
            rootView.findViewById<RelativeLayout>(ResourceIds.seller_setting_container)
                .gone()

        rootView.findViewById<RelativeLayout>(ResourceIds.seller_setting_container)
            .setOnClickListener {
                sellerSettingListener?.invoke(post)
            }
        rootView.findViewById<ConstraintLayout>(ResourceIds.merchant_container_constraint)
            .setOnClickListener {
                onHeaderTap(post)
            }
        // Arrow taps report checkManagedByUser as evaluated at tap time.
        onArrowTap?.let { callback ->
            rootView.findViewById<MyIconTextView>(ResourceIds.arrow_icon).setOnClickListener {
                callback.invoke(
                    checkManagedByUser()
                )
            }
        }
    }
}
