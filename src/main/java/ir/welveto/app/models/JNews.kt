/*
 * Models one news entry whose integer type decides both the image and the text shown for it.
 * getImageHash and getNewsText branch on the same type constants. The secondary business always
 * supplies the avatar or the display name. The attached post matters only for likes and comments.
 */
package ir.welveto.app.models

import android.content.Context
import com.google.gson.annotations.SerializedName
import ir.welveto.app.R
import ir.welveto.app.util.fillPlaceholders
import ir.welveto.app.util.getDynamicString
import java.util.Date

data class JNews(
    @SerializedName("_id") val id: String,
    val title: String? = null,
    val subtitle: String? = null,
    val secondary: JBusiness,
    val type: Int,
    var seen: Boolean,
    var deepLink: String? = null,
    val post: JPost? = null,
    val comment: JComment? = null,
    val createdAt: Date? = null,
    val media: JMedia? = null
) {
    /**
     * No constant has the value 2, so type 2 or any other unknown value falls through to the else
     * branches: no image hash, and the text comes from the title.
     */
    companion object {
        const val TYPE_FOLLOW = 0
        const val TYPE_LIKE = 1
        const val TYPE_COMMENT = 3
        const val TYPE_REVIEW = 4
    }
}

/**
 * returns image hash depending on the holding object
 */
fun JNews.getImageHash(): String? {
    return when (type) {
        JNews.TYPE_FOLLOW -> {
            secondary.avatar?.hash
        }
        JNews.TYPE_LIKE, JNews.TYPE_COMMENT -> {
            // Uses the first media item's hash; a null or empty media list gives null.
            if (post?.media != null && post.media.isNotEmpty()) post.media[0].hash
            else null
        }
        JNews.TYPE_REVIEW -> {
            secondary.avatar?.hash
        }
        else -> null
    }
}

/**
 * returns the text of the news item shown in the list
 */
fun JNews.getNewsText(context: Context): String {
    // Each known type fills the name placeholder of a resource string. The "%s" format returns
    // that string unchanged.
    return if (type == JNews.TYPE_FOLLOW) String.format(
        "%s",
        context.getDynamicString(R.string.news_msg_follow).fillPlaceholders(
            secondary.name
        )
    )
    else if (type == JNews.TYPE_LIKE) {
        // A like or comment with an attached post uses the post-specific message; without one it
        // uses the generic message.
        if (post != null)
            String.format(
                "%s",
                context.getDynamicString(R.string.news_msg_like_post).fillPlaceholders(
                    secondary.name
                )
            )
        else
            String.format(
                "%s",
                context.getDynamicString(R.string.news_msg_like).fillPlaceholders(
                    secondary.name
                )
            )
    } else if (type == JNews.TYPE_COMMENT) {
        if (post != null)
            String.format(
                "%s",
                context.getDynamicString(R.string.news_msg_comment_post).fillPlaceholders(
                    secondary.name
                )
            )
        else
            String.format(
                "%s",
                context.getDynamicString(R.string.news_msg_comment).fillPlaceholders(
                    secondary.name
                )
            )
    } else if (type == JNews.TYPE_REVIEW)
        String.format(
            "%s",
            context.getDynamicString(R.string.news_msg_review).fillPlaceholders(
                secondary.name
            )
        )
    else title?.let {
        // For unknown types, a null or blank title such as "  " yields an empty string.
        if (it.isNotBlank())
            it
        else ""
    } ?: ""
}
