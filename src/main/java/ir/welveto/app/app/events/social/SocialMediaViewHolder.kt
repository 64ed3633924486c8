/*
 * Fills one list row with a social media's name and its icon. A tap on the row container hands
 * that media to onTap. The listener is replaced on each bind, so a recycled row reports its
 * current item.
 */
package ir.welveto.app.app.events.social

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import ir.welveto.app.ResourceIds
import ir.welveto.app.app.components.widgets.MyTextView
import ir.welveto.app.helpers.ImageLoader
import ir.welveto.app.models.social.JSocialMedia
import ir.welveto.app.util.toMediaUrl

class SocialMediaViewHolder(
    view: View
) : RecyclerView.ViewHolder(view) {

    private val context: Context = view.context

    fun bind(socialMedia: JSocialMedia, onTap: (JSocialMedia) -> Unit) {
        itemView.findViewById<MyTextView>(ResourceIds.social_media_name_text).setText(socialMedia.name)
        // Null when the media or its hash is missing. That null URL is passed unchanged to the
        // image request.
        val url = socialMedia.media?.hash?.toMediaUrl()

        ImageLoader.buildRequest(context, url, "").into(itemView.findViewById<ImageView>(
            ResourceIds.avatar_imageView))
        itemView.findViewById<LinearLayout>(ResourceIds.region_item_container).setOnClickListener(ClickListener(
            onTap,
            socialMedia
        ))
    }

    private class ClickListener(
        private val onTap: (JSocialMedia) -> Unit,
        private val media: JSocialMedia
    ) : View.OnClickListener {
        override fun onClick(view: View?) {
            onTap(media)
        }
    }

}
