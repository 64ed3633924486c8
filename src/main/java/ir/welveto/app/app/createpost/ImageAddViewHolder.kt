/*
 * Holds the add-image tile of a recycler list. It raises the tile's container by 5 dp when
 * constructed and forwards taps on it to a callback supplied later.
 */
package ir.welveto.app.app.createpost

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import io.github.florent37.shapeofview.shapes.RoundRectView
import androidx.core.view.ViewCompat
import ir.welveto.app.R
import ir.welveto.app.util.dpToPxInContext

class ImageAddViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {

    private val context = view.context

    init {
        // 5 dp is converted with this view's context, so the elevation in pixels follows the
        // screen density.
        ViewCompat.setElevation(view.findViewById<RoundRectView>(R.id.add_image_item_container), 5.dpToPxInContext(context).toFloat())
    }

    fun setOnAddImageTap(onAddImageTap: () -> Unit) {
        // A view keeps one click listener, so calling this again replaces the earlier callback.
        view.findViewById<RoundRectView>(R.id.add_image_item_container).setOnClickListener(TapListener(onAddImageTap))
    }

    private class TapListener(private val onAddImageTap: () -> Unit) : View.OnClickListener {
        override fun onClick(v: View?) {
            onAddImageTap()
        }
    }
}
