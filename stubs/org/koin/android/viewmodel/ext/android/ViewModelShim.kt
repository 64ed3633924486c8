// io.insert-koin:koin-android-viewmodel:2.1.6 is built on the pre-AndroidX android.arch.lifecycle
// classes (Gradle's Jetifier used to rewrite it). Instead of that artifact: the same entry point,
// delegating to koin-androidx-viewmodel.
package org.koin.android.viewmodel.ext.android

import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.ViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.androidx.viewmodel.ext.android.viewModel as androidxViewModel

inline fun <reified T : ViewModel> ViewModelStoreOwner.viewModel(
    qualifier: Qualifier? = null,
    noinline parameters: ParametersDefinition? = null
): Lazy<T> = androidxViewModel(qualifier, parameters)
