/*
 * Measures how long each feed item stays on screen and emits finished viewings in batches through
 * seenLiveData. Scroll events pass through scrollListener to handleScroll, which acts only when
 * the visible range changes. Each change maps the range to item positions, closes the entries for
 * items that left the screen, and opens entries for newly visible items. Closed entries wait in
 * newlySeen until 40 have accumulated or finishTracking flushes them.
 */
package ir.welveto.app.helpers

import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ir.welveto.app.models.JFeedItem
import ir.welveto.app.models.JPost
import ir.welveto.app.models.view.SeenFeed
import java.util.Date

class SeenFeedTracker(items: ArrayList<JFeedItem> = arrayListOf()) {

    enum class SourceType(val code: Int) {
        SOURCE_TYPE_HOME(0),
        SOURCE_TYPE_SEARCH(1),
        SOURCE_TYPE_SINGLE_POST(2),
        SOURCE_TYPE_BUSINESS(3)
    }

    /**
     * Visible positions index this list directly, so every mapped position must be a valid index
     * here.
     */
    private var feedItems: ArrayList<JFeedItem> = items
    private var scrollCount: Int = 0
    /**
     * Holds open viewings keyed by mapped position; each entry's startTime marks when its item
     * appeared.
     */
    private var seenFeeds: MutableMap<Int, SeenFeed> = mutableMapOf()
    /**
     * Holds closed viewings, with tm already set, until they are published.
     */
    private val newlySeen = ArrayList<SeenFeed>()
    private val visiblePositions = ArrayList<Int>()
    /**
     * Both start at -1, so the first valid range always counts as a change.
     */
    private var firstPosition: Int = -1
    private var lastPosition: Int = -1
    private val seenToPublish = ArrayList<SeenFeed>()


    var sourceType: SourceType = SourceType.SOURCE_TYPE_HOME
    val seenLiveData by lazy { MutableLiveData<ArrayList<SeenFeed>>() }

    fun updateFeedItems(updatedFeedDataSet: ArrayList<JFeedItem>) {
        feedItems.clear()
        feedItems.addAll(updatedFeedDataSet)
    }

    fun setPosts(updatedPostDataSet: ArrayList<JPost>) {
        this.feedItems.clear()
        // Wraps each post as a post-type feed item, so the type checks in recordVisibleItems match
        // it.
        this.feedItems.addAll(arrayListOf<JFeedItem>().apply {
            addAll(updatedPostDataSet.map {
                JFeedItem(
                    JFeedItem.TYPE_POST,
                    post = it,
                )
            })
        })
    }

    fun handleScroll(lm: LinearLayoutManager) {
        val first = lm.findFirstVisibleItemPosition()
        val last = lm.findLastVisibleItemPosition()

        // The layout manager reports -1 when no item is visible. Such ranges are ignored and leave
        // the stored range unchanged.
        if (first < 0 || last < 0) return
        if (first != firstPosition || lastPosition != last) {
            firstPosition = first
            lastPosition = last
            scrollCount += 1
            handlePositionsChanged(first, last)
        }
    }

    private fun handlePositionsChanged(first: Int, last: Int) {
        if (feedItems.isEmpty()) return
        collectVisiblePositions(first, last)
        retireHiddenEntries()
        recordVisibleItems()
        if (newlySeen.size >= 40) {
            publishSeen()
        }
    }

    private fun collectVisiblePositions(first: Int, last: Int) {
        visiblePositions.clear()
        for (i in first..last) {
            // For a single post with first=0 and last=3, this yields 0, 1, 2: position 1 is
            // dropped, and positions 2 and 3 become 1 and 2.
            if (sourceType != SourceType.SOURCE_TYPE_SINGLE_POST) {
                visiblePositions.add(i)
            } else {
                // Single-post lists skip position 1 and shift later positions down by one
                if (i > 1) {
                    visiblePositions.add(i - 1)
                } else if (i == 0) {
                    visiblePositions.add(i)
                }
            }
        }
    }

    private fun retireHiddenEntries() {
        // The filter selects the entries that are still visible and, as a side effect, closes each
        // entry that scrolled away.
        val keep = seenFeeds.entries.filter { (position, seen) ->
            if (!visiblePositions.contains(position)) {
                if (seen.startTime != null) {
                    finishSeenFeed(seen)
                }
                false
            } else true
        }

        seenFeeds = keep.associate { it.key to it.value }.toMutableMap()
    }

    private fun recordVisibleItems() {
        for (position in visiblePositions) {
            // Items that are already open keep their original startTime. The checks run in the
            // order slider, post, button, banner, sort. An item with a null id, or whose type
            // matches none of these, gets no entry and is checked again on the next range change.
            if (!seenFeeds.containsKey(position)) {
                val slider = feedItems[position].slider
                val sliderId = slider?.id
                if (sliderId != null && feedItems[position].type == JFeedItem.TYPE_SLIDER) {
                    seenFeeds[position] = SeenFeed(
                        sliderId,
                        JFeedItem.TYPE_SLIDER,
                        Date(),
                        source = sourceType.code,
                        startTime = System.currentTimeMillis()
                    )
                    continue
                }

                val post = feedItems[position].post
                val postId = post?.id
                if (postId != null && feedItems[position].type == JFeedItem.TYPE_POST) {
                    seenFeeds[position] = SeenFeed(
                        postId,
                        JFeedItem.TYPE_POST,
                        Date(),
                        source = sourceType.code,
                        startTime = System.currentTimeMillis()
                    )
                    continue
                }

                val button = feedItems[position].button
                val buttonId = button?.id
                if (buttonId != null && feedItems[position].type == JFeedItem.TYPE_BUTTON) {
                    seenFeeds[position] = SeenFeed(
                        buttonId,
                        JFeedItem.TYPE_BUTTON,
                        Date(),
                        source = sourceType.code,
                        startTime = System.currentTimeMillis()
                    )
                    continue
                }
                val banner = feedItems[position].banner
                val bannerId = banner?.id
                if (bannerId != null && feedItems[position].type == JFeedItem.TYPE_BANNER) {
                    seenFeeds[position] = SeenFeed(
                        bannerId,
                        JFeedItem.TYPE_BANNER,
                        Date(),
                        source = sourceType.code,
                        startTime = System.currentTimeMillis()
                    )
                    continue
                }
                val sort = feedItems[position].sort
                val sortId = sort?.id
                if (sortId != null && feedItems[position].type == JFeedItem.TYPE_SORT) {
                    seenFeeds[position] = SeenFeed(
                        sortId,
                        JFeedItem.TYPE_SORT,
                        Date(),
                        source = sourceType.code,
                        startTime = System.currentTimeMillis()
                    )
                    continue
                }
            }
        }

    }

    private fun publishSeen() {
        seenToPublish.addAll(newlySeen)
        newlySeen.clear()

        if (seenToPublish.isNotEmpty()) {
            // Posts a copy, so clearing the buffer next does not empty the emitted list. postValue
            // may be called from any thread.
            seenLiveData.postValue(ArrayList(seenToPublish))
            seenToPublish.clear()
        }
    }

    fun finishTracking() {
        // Closes every open viewing whether or not it is visible, then publishes even when fewer
        // than 40 are waiting.
        for ((_, seen) in seenFeeds) {
            if (seen.startTime != null) {
                finishSeenFeed(seen)
            }
        }
        seenFeeds.clear()
        publishSeen()
    }

    fun clear() = finishTracking()

    private fun finishSeenFeed(seenFeed: SeenFeed) {
        // Time on screen in seconds
        seenFeed.tm = (System.currentTimeMillis() - seenFeed.startTime!!) / 1000
        newlySeen.add(seenFeed)
    }

    val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // The cast throws if the RecyclerView uses a layout manager that is not a
            // LinearLayoutManager.
            val lm = recyclerView.layoutManager as LinearLayoutManager
            handleScroll(lm)
        }
    }


}
