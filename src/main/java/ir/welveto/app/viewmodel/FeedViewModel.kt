/*
 * Loads pages of bookmarked feed items and sets bookmarks, posting outcomes to two LiveData
 * holders. Each call builds a fresh ApiContext, and its second callback always posts null.
 */
package ir.welveto.app.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import ir.welveto.app.models.JFeedItem
import ir.welveto.app.net.requests.bookmark
import ir.welveto.app.net.requests.bookmarkList
import ir.welveto.app.request.ApiContext

class FeedViewModel(application: Application) {
    private var application = application
    val feedItemsLive: MutableLiveData<ArrayList<JFeedItem>> by lazy(FeedItemsLiveDataFactory)
    val favoriteLive: MutableLiveData<Boolean> by lazy(FavoriteLiveDataFactory)

    fun loadFeedItems(pageIndex: Int) {
        val context = ApiContext(application)
        context.bookmarkList(
            pageIndex,
            { response ->
                val srcItems = response.result?.items
                // Copies the page into a new list. A null result or null items posts null, while
                // an empty page posts an empty list. Each page replaces the previous value rather
                // than being appended.
                val destList = if (srcItems != null) ArrayList<JFeedItem>().apply {
                    addAll(
                        srcItems
                    )
                } else null
                feedItemsLive.setValue(destList)
            },
            { feedItemsLive.setValue(null) }
        )
    }

    fun setFavorite(isFavorite: Boolean, itemId: String) {
        val context = ApiContext(application)
        // On the first callback this posts the requested isFavorite value, not a value read from
        // the response.
        context.bookmark(
            isFavorite,
            itemId,
            { favoriteLive.setValue(isFavorite) },
            { favoriteLive.setValue(null) }
        )
    }
}
