/*
 * Stateless ViewModel that adds nothing to ViewModel and is open for extension.
 */
package ir.welveto.app.app.base

import androidx.lifecycle.ViewModel

open class EmptyViewModel : ViewModel() {



}
