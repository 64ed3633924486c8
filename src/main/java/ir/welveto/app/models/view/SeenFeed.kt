package ir.welveto.app.models.view

import java.util.Date

/**
 * startTime and endTime are JVM-transient fields, so serializers that honor transient skip them.
 */
data class SeenFeed(
    val id: String,//id of the feed
    val tp: Int,//type of the feed
    val dt: Date,//date of the view
    var tm: Long? = null,//timestamp of the view
    var source: Int? = null,
    @Transient
    val startTime: Long? = null,
    @Transient val endTime: Long? = null,
)
