package ir.welveto.app.viewmodel

import androidx.lifecycle.t
import ir.welveto.app.models.JKnock
import ir.welveto.app.models.JResponse

/**
 * Builds a new, empty holder on each call; lazy calls it only once.
 */
internal object KnockLiveDataFactory : () -> t<JResponse<JKnock>> {
    override fun invoke() = t<JResponse<JKnock>>()
}
