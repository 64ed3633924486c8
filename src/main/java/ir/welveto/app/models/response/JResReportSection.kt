/*
 * Holds JReportSection items and defaults to an empty list, so a default instance can be iterated
 * without a null check.
 */
package ir.welveto.app.models.response

import ir.welveto.app.models.JReportSection

data class JResReportSection(
        var sections: List<JReportSection> = listOf()
)
