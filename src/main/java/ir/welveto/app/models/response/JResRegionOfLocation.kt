/*
 * Plain class with one nullable JRegion; equality is by reference, not by content.
 */
package ir.welveto.app.models.response

import ir.welveto.app.models.JRegion

class JResRegionOfLocation (
        val region: JRegion?
)
