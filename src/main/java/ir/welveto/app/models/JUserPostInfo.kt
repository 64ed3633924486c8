/*
 * Three post counts by review state, each defaulting to zero.
 */
package ir.welveto.app.models

data class JUserPostInfo(
    val inReview:Int = 0,
    val rejected:Int = 0,
    val active:Int = 0
)
