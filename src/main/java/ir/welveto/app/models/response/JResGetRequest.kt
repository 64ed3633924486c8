/*
 * Pairs a required request with an optional hint that is null by default.
 */
package ir.welveto.app.models.response

import ir.welveto.app.models.JRequest
import ir.welveto.app.models.JRequestHint

data class JResGetRequest(
    var request: JRequest,
    var hint: JRequestHint? = null,
)
