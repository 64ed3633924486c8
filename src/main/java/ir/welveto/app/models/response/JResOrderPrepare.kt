/*
 * Carries the optional sent-type and reject-type lists returned when preparing an order.
 */
package ir.welveto.app.models.response

import ir.welveto.app.models.user.JRejectType
import ir.welveto.app.models.user.JSentType
import java.util.ArrayList

data class JResOrderPrepare(
    var sentTypes: ArrayList<JSentType>? = null,
    var rejectTypes: ArrayList<JRejectType>? = null
)
