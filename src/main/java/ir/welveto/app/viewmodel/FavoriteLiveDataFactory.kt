/*
 * Creates an empty Boolean MutableLiveData, lazily backing FeedViewModel's favoriteLive.
 */
package ir.welveto.app.viewmodel

import androidx.lifecycle.MutableLiveData

internal object FavoriteLiveDataFactory : () -> MutableLiveData<Boolean> {
    override fun invoke() = MutableLiveData<Boolean>()
}
