/*
 * Fills one list row with a MediaFile's image and forwards taps on it. Rows flagged for deletion
 * are hidden. An item with a hash loads from its media URL through ImageLoader; one without a hash
 * loads from its local path through Picasso, scaled to fit and center-cropped.
 */
package ir.welveto.app.app.createpost

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import io.github.florent37.shapeofview.shapes.RoundRectView
import com.squareup.picasso.Picasso
import ir.welveto.app.ResourceIds
import ir.welveto.app.helpers.ImageLoader
import ir.welveto.app.models.view.MediaFile
import ir.welveto.app.util.dpToPxInContext
import ir.welveto.app.util.toMediaUrl
import java.io.File

class MediaViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
    private val context = view.context

    init {
        val container = view.findViewById<RoundRectView>(ResourceIds.image_item_container)
        // Five dp is converted to pixels for the current screen density; it is set once per
        // holder, not on every bind.
        val elevation = dpToPxInContext(5, context)
        androidx.core.view.ViewCompat.setElevation(container, elevation.toFloat())
    }

    fun bind(mediaFile: MediaFile, onMediaTap: (MediaFile) -> Unit) {
        // The item stays in the adapter but takes no space.
        view.findViewById<FrameLayout>(ResourceIds.image_item_container).visibility = if (mediaFile.shouldBeDeleted) {
            View.GONE
        } else {
            View.VISIBLE
        }

        val imageView = view.findViewById<ImageView>(ResourceIds.imageView)
        if (mediaFile.hash.isNullOrEmpty()) {
            Picasso.get().load(File(mediaFile.path)).run {
                fit()
                centerCrop()
                into(imageView)
            }
        } else {
            ImageLoader.instance.buildRequest(context, mediaFile.hash?.toMediaUrl()).into(
                imageView
            )
        }

        // Set again on every bind, so a recycled row reports the item it now shows.
        view.findViewById<RoundRectView>(ResourceIds.image_item_container).setOnClickListener {
            onMediaTap(mediaFile)
        }
    }
}
