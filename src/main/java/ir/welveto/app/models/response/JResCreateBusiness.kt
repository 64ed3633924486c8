/*
 * Holds an optional business and an untyped place value, both null by default.
 */
package ir.welveto.app.models.response

import ir.welveto.app.models.JBusiness

data class JResCreateBusiness(
    var business: JBusiness? = null,
    var place: Any? = null,
)
