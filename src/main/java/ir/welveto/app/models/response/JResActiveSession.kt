/*
 * Holds a single session and a session list, both nullable and defaulting to null.
 */
package ir.welveto.app.models.response

import ir.welveto.app.models.JActiveSession

data class JResActiveSession(
        val session: JActiveSession? = null,
        val sessions: List<JActiveSession>? = null
)
