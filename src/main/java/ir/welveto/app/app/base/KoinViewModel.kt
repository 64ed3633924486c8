/*
 * ViewModel that can get dependencies from Koin without needing an Application.
 */
package ir.welveto.app.app.base

import androidx.lifecycle.ViewModel
import org.koin.core.KoinComponent

open class KoinViewModel : ViewModel(), KoinComponent {

}
