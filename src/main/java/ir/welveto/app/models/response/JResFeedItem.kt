/*
 * Groups feed items, sub-services and a nullable view flag, and each field is null by default.
 */
package ir.welveto.app.models.response

import ir.welveto.app.models.JFeedItem
import ir.welveto.app.models.JService

data class JResFeedItem(
    var items: ArrayList<JFeedItem>? = null,
    var subServices: ArrayList<JService>? = null,
    var serviceTagViewAvailable: Boolean? = null,
)
