/*
 * Wraps a mutable ArrayList of SeenFeed items in one field.
 */
package ir.welveto.app.models.body

import ir.welveto.app.models.view.SeenFeed

data class BSeenFeed(
    var items: ArrayList<SeenFeed>
)
