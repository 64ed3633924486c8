/*
 * Wraps a single optional JBusiness, which is null when none is set.
 */
package ir.welveto.app.models.response

import ir.welveto.app.models.JBusiness

data class JResBusiness(
    var business: JBusiness? = null
)
