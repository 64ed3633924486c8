/*
 * Shows one post as a grid tile with its first thumbnail, a selection checkbox and an imported
 * label. bind must run before anything that reads post, because post is set only there. The
 * checkbox reports the post id to a toggle callback whenever its state changes.
 */
package ir.welveto.app.app.events.social

import android.content.Context
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView
import io.github.florent37.shapeofview.shapes.RoundRectView
import androidx.core.view.ViewCompat
import ir.welveto.app.ResourceIds
import ir.welveto.app.helpers.ImageLoader
import ir.welveto.app.models.social.JSocialImageCollection
import ir.welveto.app.models.social.JSocialPost
import ir.welveto.app.util.dpToPxInContext
import ir.welveto.app.util.invisible
import ir.welveto.app.util.makeVisible

class SocialPostViewHolder(
    private val view: View
) : RecyclerView.ViewHolder(view) {

    private val context: Context = view.context

    /**
     * Set by bind. updateImportedLabel reads it, so calling that before the first bind would
     * throw.
     */
    private lateinit var post: JSocialPost

    init {
        // Set once per holder here, because the elevation does not depend on the bound post.
        ViewCompat.setElevation(view.findViewById<RoundRectView>(ResourceIds.small_post_container_roundView), 5.dpToPxInContext(context).toFloat())
    }

    private fun updateImportedLabel() {
        val v = view.findViewById<RoundRectView>(ResourceIds.imported_label_container)
        if (post.isImported) {
            v.makeVisible()
        } else {
            v.invisible()
        }
    }

    fun bind(post: JSocialPost, isChecked: Boolean, onCheckboxClick: (String) -> Unit) {

        this.post = post
        val media = post.media

        // With no media the image is cleared, so a recycled tile does not keep the previous post's
        // thumbnail.
        if (!media.isNullOrEmpty()) {
            val firstImage: JSocialImageCollection = post.media[0]
            ImageLoader.buildRequest(context, firstImage.thumbnail.url, "").into(view.findViewById<ImageView>(ResourceIds.image))
        } else {
            view.findViewById<ImageView>(ResourceIds.image).setImageDrawable(null)
        }

        // The old listener is detached first. Otherwise, setting isChecked for the new item would
        // fire the previous post's callback and toggle its selection.
        view.findViewById<AppCompatCheckBox>(ResourceIds.small_post_check_box).setOnCheckedChangeListener(null)
        view.findViewById<AppCompatCheckBox>(ResourceIds.small_post_check_box).isChecked = isChecked
        view.findViewById<AppCompatCheckBox>(ResourceIds.small_post_check_box).setOnCheckedChangeListener(CheckedChangeListener(onCheckboxClick, post))

        updateImportedLabel()
    }

    private class CheckedChangeListener(
        private val onCheckboxClick: (String) -> Unit,
        private val post: JSocialPost
    ) :
        CompoundButton.OnCheckedChangeListener {

        /**
         * The new checked value is not passed on, because the callback only toggles the post id.
         */
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            onCheckboxClick(post.id)
        }

    }

}
