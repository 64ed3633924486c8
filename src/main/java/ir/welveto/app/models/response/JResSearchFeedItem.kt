/*
 * Wraps a mutable, nullable list of feed items that stays null unless a value is set.
 */
package ir.welveto.app.models.response

import ir.welveto.app.models.JFeedItem

data class JResSearchFeedItem(
    var data: ArrayList<JFeedItem>? = null,
)
