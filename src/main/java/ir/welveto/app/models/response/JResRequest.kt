/*
 * Bundles an optional JRequest with sending and sent animation strings and counts, titles, a
 * description and next JAction entries; every field defaults to null.
 */
package ir.welveto.app.models.response

import ir.welveto.app.models.JAction
import ir.welveto.app.models.JRequest

data class JResRequest(
        var request:JRequest? = null,
        var animationSending: String? = null,
        var animationSent: String? = null,
        var animationSendingCount:Int?=null,
        var animationSentCount:Int?=null,
        var title: String? = null,
        var titleSent: String? = null,
        var description: String? = null,
        var nextActions: List<JAction>?=null
)
