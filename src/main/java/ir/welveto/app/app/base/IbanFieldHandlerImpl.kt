/*
 * Applies an IBAN entry's settings to an input field and writes IBAN text into it, with both steps
 * driven by the same symbol and freeze flag. When the symbol is frozen and not blank,
 * configureIbanField shows it in its own view. In that case updateIbanText leaves it out of the
 * field text. When it is not frozen, the field text carries the symbol as its prefix.
 */
package ir.welveto.app.app.base

import android.text.method.DigitsKeyListener
import android.view.Gravity
import android.widget.TextView
import androidx.fragment.app.Fragment
import ir.welveto.app.app.components.widgets.MyEditTextWithError
import ir.welveto.app.models.JIban
import ir.welveto.app.util.makeVisible

class IbanFieldHandlerImpl(fragment: Fragment) : IbanFieldHandler, org.koin.core.KoinComponent{

  override fun configureIbanField(ibanInfo: JIban, ibanView: MyEditTextWithError, ibanFreezedSymbolView: TextView) {
    //Char accept
    if (ibanInfo.ibanCharAccept == false) ibanView.editText.keyListener = DigitsKeyListener.getInstance("0123456789")

    // Freeze symbol
    if (ibanInfo.freezeSymbol == true) {
      if (!ibanInfo.ibanSymbol.isNullOrBlank()) {
        ibanFreezedSymbolView.text = ibanInfo.ibanSymbol
        ibanFreezedSymbolView.makeVisible()
        ibanView.editText.gravity = Gravity.LEFT
      }
    }
  }


  override fun updateIbanText(ibanInfo: JIban, iban: String, ibanView: MyEditTextWithError, ibanFreezedSymbolView: TextView) {
    // Prepare the symbol prefix based on freeze symbol flag
    val symbolPrefix = if (ibanInfo.freezeSymbol == true) "" else ibanInfo.ibanSymbol

    if (iban.isNotBlank()) {
      var ib = iban
      // Example: with symbol "XY" and iban "XY12", the symbol is stripped first. A frozen symbol
      // then gives "12", and an unfrozen one gives "XY12", with no doubled prefix.
      if (!ibanInfo.ibanSymbol.isNullOrBlank()) {
        ib = stripPrefix(ib, ibanInfo.ibanSymbol!!)
      }
      ibanView.editText.setText("${symbolPrefix ?: ""}$ib")
    } else {
      // Blank input still writes the prefix, so an unfrozen field starts with just the symbol.
      ibanView.editText.setText(symbolPrefix ?: "")
    }

  }

  /**
   * Removes the symbol only when it is the exact start of the text. For example, "XY12" becomes
   * "12", but "12XY" is returned unchanged.
   */
  private fun stripPrefix(ibanText: String, symbol: String): String {
    val len = symbol.length
    return if (symbol == ibanText.take(len)) {
      ibanText.removeRange(0, len)
    } else {
      ibanText
    }
  }

}
