package ir.welveto.app.app.businessmap

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Watches the horizontal business list under the map. When the list comes to rest, the business
 * snapped into view is reported to the fragment so its marker is shown as selected.
 */
internal class BusinessScrollListener(
    private val layoutManager: LinearLayoutManager,
    private val fragment: BusinessesOnMapFragment
) : RecyclerView.OnScrollListener() {

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        if (newState != RecyclerView.SCROLL_STATE_IDLE) return
        // The snap helper leaves one card fully in view; while it is still settling none is, so
        // the first partly visible card is used instead.
        var position = layoutManager.findFirstCompletelyVisibleItemPosition()
        if (position == RecyclerView.NO_POSITION) {
            position = layoutManager.findFirstVisibleItemPosition()
        }
        if (position != RecyclerView.NO_POSITION) {
            fragment.onBusinessSnapped(position)
        }
    }
}
