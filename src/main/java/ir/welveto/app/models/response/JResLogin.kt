/*
 * Wraps a required session, so it cannot be built without one.
 */
package ir.welveto.app.models.response

import ir.welveto.app.models.JSession

data class JResLogin(
    var session: JSession
)
