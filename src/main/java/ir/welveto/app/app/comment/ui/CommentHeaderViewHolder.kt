/*
 * Fills the single header row of the comment list from an ICommentHeader: avatar image, title,
 * post description with tappable hashtags, a comment count line and a verified badge. Hashtag taps
 * go to the onHashtagClick callback supplied by the adapter.
 */
package ir.welveto.app.app.comment.ui

import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.components.widgets.MyIconTextView
import ir.welveto.app.app.components.widgets.MyLightTextView
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.helpers.ImageLoader
import ir.welveto.app.models.ICommentHeader
import ir.welveto.app.util.getDynamicString
import ir.welveto.app.util.toClickableHashtag
import ir.welveto.app.util.toDynamicString
import ir.welveto.app.util.toMediaUrl
import ir.welveto.app.util.toPersianNum

class CommentHeaderViewHolder(view: View) :
    RecyclerView.ViewHolder(view) {


    private val context: Context = view.context

    fun bindHeader(
        commentHeader: ICommentHeader,
        commentCount: Int,
        onHashtagClick: (String, View) -> Unit
    ) {
        // A null avatarHash yields a null URL here; the placeholder drawable is passed alongside
        // it.
        val commentHeaderImageUrl =
            commentHeader.avatarHash?.run { toMediaUrl() }
        ImageLoader.buildRequest(
            context,
            commentHeaderImageUrl,
            placeHolder = R.drawable.img_business_avatar_ph
        )
            .into(itemView.findViewById<ImageView>(ResourceIds.business_avatar_image))
        // Only an explicit false shows postTitle; true and null both show name.
        itemView.findViewById<MyTextView>(ResourceIds.business_name_text).text =
            if (commentHeader.businessIsProv != false) commentHeader.name else commentHeader.postTitle

        val hashTagColor = ContextCompat.getColor(context, R.color.hash_tag)
        // A null postDescription sets the text to null, clearing whatever a previous bind showed.
        itemView.findViewById<MyLightTextView>(ResourceIds.business_description_text).text =
            commentHeader.postDescription?.toClickableHashtag(color = hashTagColor, onHashtagClick)
        itemView.findViewById<MyLightTextView>(ResourceIds.comment_count_text).apply {
            // The count is inserted into the localized format string first, and toPersianNum then
            // runs over the whole result, including the inserted number.
            var commentCountStr = String.format(
                context.getDynamicString(R.string.msg_comment_count).toDynamicString(context),
                commentCount
            )
            commentCountStr = commentCountStr.toPersianNum()
            text = commentCountStr
        }
        // A null isVerified is treated like false and hides the badge.
        itemView.findViewById<MyIconTextView>(ResourceIds.tv_ic_business_verified).visibility =
            if (commentHeader.businessIsVerified == true) View.VISIBLE else View.GONE
    }

}
