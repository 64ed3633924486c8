package ir.welveto.app.viewmodel

import androidx.lifecycle.t

/**
 * Makes a fresh holder for flagLive; lazy runs it only once.
 */
internal object FlagLiveDataFactory : () -> t<Boolean> {
    override fun invoke() = t<Boolean>()
}
