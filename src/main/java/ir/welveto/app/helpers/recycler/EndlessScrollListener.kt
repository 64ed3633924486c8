/*
 * Scroll listener that asks for the next page when a downward scroll brings the last visible
 * position within visibleThreshold of the end. After each request, loading stays true until the
 * adapter reports more items than previousTotal. Callers can roll back a page, reset, pause or
 * force the loading flag.
 */
package ir.welveto.app.helpers.recycler

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

abstract class EndlessScrollListener(private val visibleThreshold: Int) : RecyclerView.OnScrollListener() {
    private var currentPage = 0

    // The total number of items in the dataset after the last load
    private var previousTotal = 0
    // True if we are still waiting for the last load to finish
    private var loading: Boolean = false
    /**
     * Captured from the first onScrolled call and kept from then on, so swapping the
     * RecyclerView's layout manager later is not noticed.
     */
    private var layoutManager: RecyclerView.LayoutManager? = null

    private var enabled = false

    init {
        enabled = true
        // resetState sets loading to true, so the first downward scroll only records the current
        // item count and does not request a page.
        resetState()
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        if (this.layoutManager == null) {
            this.layoutManager = recyclerView.layoutManager
        }


        // Only check when we're scrolling down & enabled
        if (dy > 0 && enabled) {


            if (loading) {
                // More items than at the last load means that load has finished; a load that adds
                // nothing keeps loading true until decrementPage, setLoading or resetState.
                if (previousTotal < layoutManager!!.itemCount) {
                    loading = false
                    previousTotal = layoutManager!!.itemCount
                }
            } else {
                val totalItemCount = layoutManager!!.itemCount

                // Any layout manager other than these two gives position 0, so loading then fires
                // only when totalItemCount - 1 <= visibleThreshold.
                val lastVisibleItemPosition = when (layoutManager) {
                    is LinearLayoutManager -> (layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                    is StaggeredGridLayoutManager -> {
                        val lastVisibleItemPositions = (layoutManager as StaggeredGridLayoutManager)
                            .findLastVisibleItemPositions(null)
                        if (lastVisibleItemPositions != null && lastVisibleItemPositions.isNotEmpty()) {
                            // Sorting puts the largest of the per-span positions last.
                            lastVisibleItemPositions.sort()
                            lastVisibleItemPositions[lastVisibleItemPositions.size - 1]
                        } else {
                            0
                        }
                    }
                    else -> 0
                }

                // With threshold 5, 20 items and the last visible position 14, 19 <= 19 holds, so
                // page 2 is requested right after a reset, since currentPage starts at 1.
                if (totalItemCount - 1 <= lastVisibleItemPosition + visibleThreshold) {
                    // End has been reached
                    loading = true
                    // Notify clients that we're loading, and now is time to load!
                    onLoadMore(++currentPage)
                }
            }
        }
    }

    /**
     * Undoes the last page increment and clears loading, so the next trigger asks for the same
     * page again; previousTotal is left as it was.
     */
    fun decrementPage() {
        currentPage--
        loading = false
    }

    fun resetState() {
        enabled = true
        loading = true
        currentPage = 1
        previousTotal = 0
    }

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }



    abstract fun onLoadMore(page: Int)
}
