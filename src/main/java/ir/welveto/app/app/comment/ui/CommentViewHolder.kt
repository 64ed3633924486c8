/*
 * Binds one comment row: avatar image or the author's first letter, tap handling for prov authors,
 * avatar corner radius, name, text, relative time and a verified badge. Because RecyclerView
 * reuses holders, each branch sets both views' visibility and either sets or clears the click
 * listeners, so nothing from a previously bound comment carries over. The onBusinessTap callback
 * comes from the adapter and is only wired up when the author is prov.
 */
package ir.welveto.app.app.comment.ui

import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import io.github.florent37.shapeofview.shapes.RoundRectView
import ir.welveto.app.R
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.components.widgets.MyIconTextView
import ir.welveto.app.app.components.widgets.MyLightTextView
import ir.welveto.app.app.components.widgets.MyMediumTextView
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.helpers.DateHelper
import ir.welveto.app.helpers.ImageLoader
import ir.welveto.app.models.JComment
import ir.welveto.app.util.toMediaUrl
import ir.welveto.app.util.toPersianNum
import ir.welveto.app.util.updateRadius

class CommentViewHolder(val view: View) :
    RecyclerView.ViewHolder(view) {

    private val context: Context = view.context

    fun bindComment(comment: JComment, onBusinessTap: () -> Unit) {
        // Without an avatar the row shows the first character of the author's name in place of the
        // image.
        if (comment.author.avatar == null) {
            itemView.findViewById<MyMediumTextView>(ResourceIds.author_name_character_text).text =
                comment.author.name[0].toString()
            itemView.findViewById<ImageView>(ResourceIds.avatar_image).visibility = View.GONE
            itemView.findViewById<MyMediumTextView>(ResourceIds.author_name_character_text).visibility =
                View.VISIBLE
        } else {
            // An avatar whose hash is null is requested with an empty-string URL, with the avatar
            // placeholder passed alongside it.
            ImageLoader.buildRequest(
                context,
                comment.author.avatar?.hash?.run { toMediaUrl() } ?: "",
                placeHolder = R.drawable.img_business_avatar_ph
            )
                .into(itemView.findViewById<ImageView>(ResourceIds.avatar_image))
            itemView.findViewById<ImageView>(ResourceIds.avatar_image).visibility = View.VISIBLE
            itemView.findViewById<MyMediumTextView>(ResourceIds.author_name_character_text).visibility =
                View.GONE
        }
        // Avatar and name are both tap targets, and only for prov authors; otherwise the listeners
        // are set to null so a reused holder does not keep navigating for a different author.
        if (comment.author.isProv) {
            itemView.findViewById<RoundRectView>(ResourceIds.avatar_container).setOnClickListener {
                onBusinessTap()
            }
            itemView.findViewById<MyTextView>(ResourceIds.user_name_text).setOnClickListener {
                onBusinessTap()
            }
        } else {
            itemView.findViewById<RoundRectView>(ResourceIds.avatar_container).setOnClickListener(
                null
            )
            itemView.findViewById<MyTextView>(ResourceIds.user_name_text).setOnClickListener(null)
        }
        // The radius update is queued with post rather than run immediately, and it looks the
        // container up again through view, which is this holder's itemView.
        itemView.findViewById<RoundRectView>(ResourceIds.avatar_container).post {
            view.findViewById<RoundRectView>(ResourceIds.avatar_container)
                .updateRadius(comment.author.isProv)
        }
        itemView.findViewById<MyTextView>(ResourceIds.user_name_text).text =
            comment.author.name.toPersianNum()

        // The comment text passes through toPersianNum just as the author name does.
        itemView.findViewById<MyLightTextView>(ResourceIds.comment_text).text =
            comment.text.toPersianNum()

        // The text is computed from createdAt only at bind time, so it stays fixed while the row
        // remains on screen.
        itemView.findViewById<MyLightTextView>(ResourceIds.comment_time_text).text =
            DateHelper.formatTimeDifference(comment.createdAt, context)


        // A null isVerified hides the badge, the same as false.
        itemView.findViewById<MyIconTextView>(ResourceIds.tv_ic_verified).visibility =
            if (comment.author.isVerified == true) View.VISIBLE else View.GONE
    }

}
