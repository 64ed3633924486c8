/*
 * Record of a seen post; startTime and endTime are JVM-transient fields, so field-based
 * serializers skip them.
 */
package ir.welveto.app.models.view

import java.util.Date

/**
 * Generated equals, hashCode and copy() still include the two transient properties.
 */
data class SeenPost(
    val id: String,
    val tp: Int,
    val dt: Date,
    var tm: Long? = null,
    @Transient
    val startTime: Long? = null,
    @Transient
    val endTime: Long? = null,
)
