/*
 * Holds a list of post analytic entries together with an integer total.
 */
package ir.welveto.app.models.response

import ir.welveto.app.models.JPostAnalytic

data class JResPostAnanlytic(
    val data: List<JPostAnalytic>,
    val total: Int
)
