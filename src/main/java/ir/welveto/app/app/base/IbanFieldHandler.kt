/*
 * Contract for setting up an IBAN input field and filling it with text, with a separate view that
 * can show a fixed symbol.
 */
package ir.welveto.app.app.base

import android.widget.TextView
import ir.welveto.app.app.components.widgets.MyEditTextWithError
import ir.welveto.app.models.JIban

interface IbanFieldHandler {
  fun configureIbanField(ibanInfo: JIban, ibanView: MyEditTextWithError, ibanFreezedSymbolView: TextView)
  fun updateIbanText(ibanInfo: JIban, iban: String, ibanView: MyEditTextWithError, ibanFreezedSymbolView: TextView)
}
