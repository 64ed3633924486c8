/*
 * Wraps a required, mutable ArrayList of JRegion that has no default value.
 */
package ir.welveto.app.models.response

import ir.welveto.app.models.JRegion

data class JResRegionArray(
        var data: ArrayList<JRegion>
)
