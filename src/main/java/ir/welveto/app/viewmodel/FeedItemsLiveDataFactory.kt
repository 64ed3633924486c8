/*
 * Creates an empty MutableLiveData for feed item lists, backing FeedViewModel.feedItemsLive
 * lazily.
 */
package ir.welveto.app.viewmodel

import androidx.lifecycle.MutableLiveData
import ir.welveto.app.models.JFeedItem

internal object FeedItemsLiveDataFactory : () -> MutableLiveData<ArrayList<JFeedItem>> {
    override fun invoke() = MutableLiveData<ArrayList<JFeedItem>>()
}
