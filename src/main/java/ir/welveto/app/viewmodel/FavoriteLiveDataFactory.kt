package ir.welveto.app.viewmodel

import androidx.lifecycle.t

/**
 * Builds a new holder for favoriteLive; lazy calls it only once.
 */
internal object FavoriteLiveDataFactory : () -> t<Boolean?> {
    override fun invoke() = t<Boolean?>()
}
