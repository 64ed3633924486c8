package ir.welveto.app.viewmodel

import androidx.lifecycle.t
import ir.welveto.app.models.JResponse

/**
 * Makes a fresh holder for responseLive; lazy runs it only once.
 */
internal object ResponseLiveDataFactory : () -> t<JResponse<Any>> {
    override fun invoke() = t<JResponse<Any>>()
}
