/*
 * Holds remainBalance as a required Long with no null or default.
 */
package ir.welveto.app.models.response

data class JResCashOut(
    val remainBalance: Long
)
