package ir.welveto.app.app.chat

import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.ViewModel
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier

/**
 * Factory lambda for lazy ChatViewModel initialization via Koin.
 *
 * Resolves the ChatViewModel for the given lifecycle owner.
 *
 * Parameters:
 * - owner: LifecycleOwner the ViewModel is resolved for
 * - qualifier: Koin qualifier for ChatViewModel
 * - parameters: Koin definition parameters for ChatViewModel
 */
class ViewModelFactory(
    private val owner: ViewModelStoreOwner,
    private val qualifier: Qualifier?,
    private val parameters: (() -> DefinitionParameters)?,
) : () -> ViewModel {
    /**
     * Each call resolves through Koin against the owner's ViewModel store, so repeated invocations
     * for one owner return the same ChatViewModel.
     */
    override fun invoke(): ViewModel = owner.getViewModel(ChatViewModel::class, qualifier, parameters)
}
