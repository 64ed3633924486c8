/*
 * Binds one social post into a recycler row. bind stores the post, the checked state, the row
 * position and the callbacks in fields, then bindPost fills the time, label and checkbox and runs
 * the slider, description and imported-label steps. The description is laid out in two passes:
 * while the post's checkLongText is not false, the full text is shown and its lines are counted
 * after layout. If it wraps past two lines, it is cut to an excerpt with a read-more link, and the
 * excerpt and collapsed state are written back onto the post for later binds. Read-more clicks
 * report the row position with true and collapse clicks report it with false, both through
 * onToggleDisplayMode.
 */
package ir.welveto.app.app.events.social

import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import io.github.florent37.shapeofview.shapes.RoundRectView
import ir.welveto.app.R
import ir.welveto.app.app.components.widgets.MyCheckBox
import ir.welveto.app.app.components.widgets.MyLightTextView
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.app.components.widgets.mySlider.MySlider
import ir.welveto.app.app.components.widgets.mySlider.SliderItem
import ir.welveto.app.helpers.NoUnderlineSpan
import ir.welveto.app.helpers.formatTimeDifference
import ir.welveto.app.models.social.JSocialImageCollection
import ir.welveto.app.models.social.JSocialPost
import ir.welveto.app.util.getDynamicString
import ir.welveto.app.util.invisible
import ir.welveto.app.util.makeVisible
import ir.welveto.app.util.toClickableHashtag

class PostViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    private val context = view.context
    private val mediaSlider = itemView.findViewById<MySlider>(R.id.post_image_slider)

    /**
     * Every private method reads this, so bind must run before any of them.
     */
    private lateinit var post: JSocialPost
    private var checked = false
    private var socialMediaName = ""
    /**
     * Stored as the tag of the description and collapse views, so click handlers read the row
     * position at click time instead of capturing it.
     */
    private var position: Int? = null
    private var onToggleDisplayMode: ((Int, Boolean) -> Unit)? = null
    private var onSliderIndexChange: ((Int) -> Unit)? = null
    private var onHashtagClick: (String, View) -> Unit = { _, _ -> }
    private var onCheckboxClick: (String) -> Unit = {}

    private fun updateImportedLabel() {
        val importedLabel = itemView.findViewById<RoundRectView>(R.id.imported_label_container)
        if (post.isImported) {
            importedLabel.makeVisible()
        } else {
            importedLabel.invisible()
        }
    }

    private fun bindMediaSlider(imageCollections: ArrayList<JSocialImageCollection>?) {
        // With no media the slider is GONE rather than invisible, so it takes no space in the row.
        if (imageCollections.isNullOrEmpty()) {
            mediaSlider.visibility = View.GONE
            return
        }

        // Any exception while building the items or configuring the slider hides it instead of
        // failing the whole bind.
        try {
            val sliderItems = imageCollections.map { collection ->
                SliderItem(
                    imageLink = collection.standard.url,
                    redirectLink = null
                )
            }

            // The ratio is the first image's width over its height, e.g. 1080 by 1350 gives 0.8;
            // if either dimension is missing, a fixed default is used for every page.
            val aspectRatio = if (imageCollections[0].standard.i.w != null && imageCollections[0].standard.i.h != null) {
                imageCollections[0].standard.i.w!!.toFloat() / imageCollections[0].standard.i.h!!.toFloat()
            } else {
                2.247191f
            }

            // startPosition restores the page saved on the post, and page changes are reported
            // through onSliderIndexChange.
            mediaSlider.configure(
                sliderItems,
                aspectRatio,
                null,
                1,
                onPageSelectedListener = onSliderIndexChange,
                startPosition = post.mediaSliderIndex,
                autoScroll = true
            )

            mediaSlider.visibility = View.VISIBLE
        } catch (e: Exception) {
            mediaSlider.visibility = View.GONE
        }
    }

    private fun bindCollapseButton() {
        val tvPostDescription = itemView.findViewById<MyLightTextView>(R.id.tv_post_description)
        tvPostDescription.tag = position
        val collapseButtonView = itemView.findViewById<LinearLayout>(R.id.collapse_button_view)
        collapseButtonView.tag = position
        val postDescriptionColor = ContextCompat.getColor(itemView.context, R.color.hash_tag)

        if (post.checkLongText == false) {
            // Full text is shown when the post is expanded or no excerpt was built; the collapse
            // button shows only when an excerpt exists to collapse back to.
            if ((post.isShowMoreExpanded == true) || post.shortText.isNullOrEmpty()) {
                tvPostDescription.text = post.text?.toClickableHashtag(postDescriptionColor, onHashtagClick)
                collapseButtonView.visibility =
                    if (post.shortText.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
            } else {
                // The stored excerpt already carries its read-more span from buildDescription.
                tvPostDescription.text = post.shortText
                collapseButtonView.visibility = View.INVISIBLE
            }
        } else {
            // checkLongText is true or null here, so the full text is shown first so that the
            // layout can count its lines.
            tvPostDescription.text = post.text?.toClickableHashtag(
                postDescriptionColor,
                onHashtagClick
            )
            collapseButtonView.visibility = View.INVISIBLE

            // Captured so the deferred block can tell whether the holder was rebound to another
            // post before it ran.
            val boundPost = post
            // Posting defers the measurement until after layout, when lineCount and layout are
            // valid.
            tvPostDescription.post {
                if (post !== boundPost) {
                    // The row was rebound before measuring, so the post is measured on its next bind.
                    boundPost.checkLongText = true
                    return@post
                }
                val maxLines = 2
                val tv = itemView.findViewById<MyLightTextView>(R.id.tv_post_description)
                // Text of two lines or fewer keeps shortText empty, so later binds show the full
                // text with the collapse button hidden.
                if (tv.lineCount > maxLines) {
                    val shortText = buildDescription()
                    itemView.findViewById<MyLightTextView>(R.id.tv_post_description).text = shortText
                    post.shortText = shortText
                    post.isShowMoreExpanded = false
                }
            }
            // Cleared right away so later binds skip measuring; the deferred block sets it back to
            // true if the row was rebound first.
            post.checkLongText = false
        }

        itemView.findViewById<LinearLayout>(R.id.collapse_button_view).setOnClickListener {
            onToggleDisplayMode?.invoke(it.tag as Int, false)
        }
    }

    /**
     * Needs a finished layout with more than two lines. For example, if the second line ends at
     * 120, the cut point becomes 105; if the last whitespace before it is at 98, the excerpt is
     * characters 0 to 97. The read-more text is then appended and coloured and made clickable from
     * 98 to the end.
     */
    private fun buildDescription(): SpannableString {
        val postDescription = post.text as CharSequence
        val tvPostDescription = itemView.findViewById<MyLightTextView>(R.id.tv_post_description)

        val maxLines = 2
        val maxLinesSubtract = 15
        // getLineEnd(1) is the end of the second line, which exists because lineCount > 2. Fifteen
        // characters are removed to make room for the read-more suffix, e.g. 120 becomes 105. Ends
        // of 15 or less are kept.
        var endIndex = tvPostDescription.layout.getLineEnd(maxLines - 1)
        endIndex = if (endIndex > maxLinesSubtract) endIndex - maxLinesSubtract else endIndex

        // Cutting at the last whitespace avoids splitting a word; with no whitespace, the hard
        // index is used.
        val lastWhitespaceIndex = postDescription.subSequence(0, endIndex).toString().findLastWhitespace()
        val finalEndIndex = lastWhitespaceIndex ?: endIndex

        val clickablePost = postDescription.subSequence(0, finalEndIndex).toClickableHashtag(
            ContextCompat.getColor(itemView.context, R.color.hash_tag),
            onHashtagClick
        )

        // TextUtils.concat keeps the hashtag spans of the excerpt.
        val concatenatedText = TextUtils.concat(clickablePost, " " + getDynamicString(context, R.string.post_act_read_more))
        val spannableStringBuilder = SpannableString(concatenatedText)

        spannableStringBuilder.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(context, R.color.text_grayLight)),
            finalEndIndex,
            concatenatedText.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        spannableStringBuilder.setSpan(object : NoUnderlineSpan() {
            override fun onClick(widget: View) {
                // widget is the description view, whose tag holds the position set in
                // bindCollapseButton.
                onToggleDisplayMode?.invoke(widget.tag as Int, true)
            }
        }, finalEndIndex, concatenatedText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        return spannableStringBuilder
    }

    /**
     * Scans the whole string and returns the index of its last whitespace character, or null if
     * there is none.
     */
    private fun String.findLastWhitespace(): Int? {
        var lastWhitespaceIndex: Int? = null
        for (i in this.indices) {
            if (Character.isWhitespace(this[i])) {
                lastWhitespaceIndex = i
            }
        }
        return lastWhitespaceIndex
    }

    private fun bindPost() {
        itemView.findViewById<MyLightTextView>(R.id.post_time_text).text =
            post.postAt?.formatTimeDifference(context)

        itemView.findViewById<MyTextView>(R.id.oval_label_text).text = socialMediaName

        // Set click listeners
        itemView.findViewById<MyCheckBox>(R.id.check_box).setOnCheckedChangeListener(null)
        // isChecked is set while no listener is attached, so restoring the state does not call
        // onCheckboxClick; the new listener reports the post id on every later change.
        itemView.findViewById<MyCheckBox>(R.id.check_box).apply {
            isChecked = checked
            setOnCheckedChangeListener { _, _ -> onCheckboxClick(post.id) }
        }

        // A null media list stays null, which hides the slider.
        val imageCollections = post.media?.let { ArrayList(it) }
        bindMediaSlider(imageCollections)
        bindCollapseButton()
        updateImportedLabel()
    }

    fun bind(
        post: JSocialPost,
        checked: Boolean,
        socialMediaName: String,
        position: Int,
        onToggleDisplayMode: (Int, Boolean) -> Unit,
        onSliderIndexChange: ((Int) -> Unit)?,
        onHashtagClick: (String, View) -> Unit,
        onCheckboxClick: (String) -> Unit
    ) {
        // All fields are assigned before bindPost, because its helpers and their click handlers
        // read them.
        this.post = post
        this.checked = checked
        this.socialMediaName = socialMediaName
        this.position = position
        this.onToggleDisplayMode = onToggleDisplayMode
        this.onSliderIndexChange = onSliderIndexChange
        this.onHashtagClick = onHashtagClick
        this.onCheckboxClick = onCheckboxClick

        bindPost()
    }

    fun getItemView(): View = itemView
}
