package ir.welveto.app.app.cashout

import android.app.Application
import ir.welveto.app.app.base.BaseViewModel
import ir.welveto.app.viewmodel.BuyRepository
import org.koin.core.get

class CashOutViewModel(application: Application):BaseViewModel(application){
    /**
     * Resolved from Koin when the view model is built. The fragment observes this repository's
     * anyLive directly.
     */
    val repository: BuyRepository = get()
    fun requestCashOut(amount:String){
       repository.ipgCashOut(amount)
    }
}
