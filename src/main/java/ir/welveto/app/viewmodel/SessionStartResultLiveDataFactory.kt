package ir.welveto.app.viewmodel

import androidx.lifecycle.t
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResSessionStart

/**
 * Builds a new holder for its lazy property; called only once.
 */
internal object SessionStartResultLiveDataFactory : () -> t<JResponse<JResSessionStart>> {
    override fun invoke() = t<JResponse<JResSessionStart>>()
}
