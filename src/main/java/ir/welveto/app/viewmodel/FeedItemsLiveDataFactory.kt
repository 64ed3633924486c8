package ir.welveto.app.viewmodel

import androidx.lifecycle.t
import ir.welveto.app.models.JFeedItem

/**
 * Builds a new holder for feedItemsLive; lazy calls it only once.
 */
internal object FeedItemsLiveDataFactory : () -> t<ArrayList<JFeedItem>?> {
    override fun invoke() = t<ArrayList<JFeedItem>?>()
}
