package ir.welveto.app.viewmodel

import androidx.lifecycle.t
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.response.JResLogin

/**
 * Makes a fresh holder for loginLive; lazy runs it only once.
 */
internal object LoginLiveDataFactory : () -> t<JResponse<JResLogin>> {
    override fun invoke() = t<JResponse<JResLogin>>()
}
