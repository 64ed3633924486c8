package ir.welveto.app.viewmodel

import android.app.Application
import androidx.lifecycle.t
import ir.welveto.app.models.JFeedItem
import ir.welveto.app.net.requests.Bookmark
import ir.welveto.app.net.requests.BookmarkList
import ir.welveto.app.request.ApiContext

class FeedViewModel(application: Application) {
    private var application = application
    val feedItemsLive: t<ArrayList<JFeedItem>?> by lazy(FeedItemsLiveDataFactory)
    val favoriteLive: t<Boolean?> by lazy(FavoriteLiveDataFactory)

    fun loadFeedItems(pageIndex: Int) {
        val context = ApiContext(application)
        BookmarkList.loadBookmarkList(
            context,
            pageIndex,
            { response ->
                val srcItems = response.result.items
                // Items are copied into a new ArrayList to match the holder's type. A null item
                // list stays null; an empty list gives an empty ArrayList.
                val destList = if (srcItems != null) ArrayList<JFeedItem>().apply {
                    addAll(
                        srcItems
                    )
                } else null
                feedItemsLive.o(destList)
            },
            { feedItemsLive.o(null) }
        )
    }

    fun setFavorite(isFavorite: Boolean, itemId: String) {
        val context = ApiContext(application)
        // On success the requested isFavorite is reported back, not a value read from the
        // response. A failure gives null.
        Bookmark.setBookmark(
            context,
            isFavorite,
            itemId,
            { favoriteLive.o(isFavorite) },
            { favoriteLive.o(null) }
        )
    }
}
